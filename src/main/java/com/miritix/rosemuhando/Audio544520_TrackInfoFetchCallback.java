/*
 * Receives the outcome of a MetadataFetchTask for one item. A ShoutcastInfo is passed on with the
 * item to Audio544520.deliverTrackInfo, and some errors leave the returned page in the activity's
 * lastBadHtml.
 */
package com.miritix.rosemuhando;

final class Audio544520_TrackInfoFetchCallback implements MetadataFetchTask.PlaylistCallback {
    final Audio544520 activity;
    final AudioItem item;

    Audio544520_TrackInfoFetchCallback(Audio544520 audio544520, AudioItem audioItem) {
        this.activity = audio544520;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Audio544520.deliverTrackInfo(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only an HTTP error status and a page that is no status page store the message. Any
        // other error is dropped.
        if (errorCode == MetadataFetchTask.ERROR_HTTP_STATUS || errorCode == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE) {
            this.activity.lastBadHtml = html;
        }
    }
}
