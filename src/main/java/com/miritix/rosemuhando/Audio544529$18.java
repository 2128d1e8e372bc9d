package com.miritix.rosemuhando;

final class Audio544529$18 implements Runnable {
    final Audio544529 owner;
    final AudioItem item;

    Audio544529$18(Audio544529 audio544529, AudioItem item2) {
        owner = audio544529;
        item = item2;
    }

    /**
     * Shows the track dialog with only the item's title and description; all other fields are
     * cleared so earlier values do not remain.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio544529.access$5300(owner);
        Audio544529.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio544529.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
