package com.miritix.rosemuhando;

final class Audio544520$18 implements Runnable {
    final Audio544520 this$0;
    final AudioItem item;

    Audio544520$18(Audio544520 audio544520, AudioItem audioItem) {
        this.this$0 = audio544520;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.refreshTrackInfoDisplay();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.retrieveAlbumArt();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
