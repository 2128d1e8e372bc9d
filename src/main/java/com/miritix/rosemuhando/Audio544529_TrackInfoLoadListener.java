/*
 * Listener that fills an Audio544529's track dialog from a TrackInfo result for one AudioItem,
 * working through the owner's static helpers. Title and description come from the item, and
 * artist, album and year come from the result. The Shoutcast field is always emptied.
 */
package com.miritix.rosemuhando;

final class Audio544529_TrackInfoLoadListener implements TrackInfoListener {
    final Audio544529 owner;
    final AudioItem item;

    Audio544529_TrackInfoLoadListener(Audio544529 audio544529, AudioItem audioItem) {
        owner = audio544529;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info clears artist, album and year,
        // so values from the previous item do not remain.
        owner.removeDialog(3);
        Audio544529.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio544529.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after the views are updated, directly before
        // showDialog(2).
        Audio544529.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
