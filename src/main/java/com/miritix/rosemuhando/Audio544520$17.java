package com.miritix.rosemuhando;

final class Audio544520$17 implements TrackInfoListener {
    final Audio544520 this$0;
    final AudioItem item;

    Audio544520$17(Audio544520 audio544520, AudioItem audioItem) {
        this.this$0 = audio544520;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown last.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null trackInfo still produces a display. Artist, album and year become empty, while
        // title and description come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.retrieveAlbumArt();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoDisplay();
        this.this$0.showDialog(2);
    }
}
