/*
 * Listener that turns a TrackInfo result for one AudioItem into the activity's track dialog. Title
 * and description always come from the item. Artist, album and year come from the TrackInfo when
 * there is one. The Shoutcast field is always emptied on this path.
 */
package com.miritix.rosemuhando;

final class Audio544521_TrackInfoLoadListener implements TrackInfoListener {
    final Audio544521 activity;
    final AudioItem item;

    Audio544521_TrackInfoLoadListener(Audio544521 audio544521, AudioItem audioItem) {
        this.activity = audio544521;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown last.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still produces a display. Artist, album and year become empty, while
        // title and description come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are filled and the views updated,
        // directly before showDialog(2); the basic task calls it before filling them.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
