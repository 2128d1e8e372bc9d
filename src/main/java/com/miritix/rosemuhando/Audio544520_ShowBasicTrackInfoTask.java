/*
 * A Runnable, meant to be posted, that drops dialog 3, fills the activity's track info fields from
 * the item alone and shows dialog 2.
 */
package com.miritix.rosemuhando;

final class Audio544520_ShowBasicTrackInfoTask implements Runnable {
    final Audio544520 activity;
    final AudioItem item;

    Audio544520_ShowBasicTrackInfoTask(Audio544520 audio544520, AudioItem audioItem) {
        this.activity = audio544520;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and the stream section are blanked, so only the item's title and
        // description are left to show.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
