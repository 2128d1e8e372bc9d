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
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        this.this$0.retrieveAlbumArt();
        this.this$0.trackInfoAvailable = true;
        this.this$0.showDialog(2);
    }
}
