/*
 * Runnable tied to one Audio544529 and one AudioItem that shows the track dialog without fetched
 * metadata. It removes dialog 3 and then calls the owner's static helpers clearTrackInfoState and
 * prepareTrackInfoDialog. It fills the fields and calls updateTrackInfoViews, and only then shows
 * dialog 2.
 */
package com.miritix.rosemuhando;

final class Audio544529_ShowBasicTrackInfoTask implements Runnable {
    final Audio544529 owner;
    final AudioItem item;

    Audio544529_ShowBasicTrackInfoTask(Audio544529 audio544529, AudioItem audioItem) {
        owner = audio544529;
        item = audioItem;
    }

    /**
     * Shows the track dialog with only the item's title and description; all other fields are
     * cleared so earlier values do not remain.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio544529.clearTrackInfoState(owner);
        Audio544529.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio544529.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
