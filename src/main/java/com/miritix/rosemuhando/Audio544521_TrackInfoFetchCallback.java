/*
 * Receives the outcome of a MetadataFetchTask started for one AudioItem. A successful fetch hands
 * the ShoutcastInfo and the item to the static Audio544521.deliverTrackInfo. A failure never shows
 * anything from here and at most stores the returned page in the activity's lastBadHtml.
 */
package com.miritix.rosemuhando;

final class Audio544521_TrackInfoFetchCallback implements MetadataFetchTask.PlaylistCallback {
    final Audio544521 activity;
    final AudioItem item;

    Audio544521_TrackInfoFetchCallback(Audio544521 audio544521, AudioItem audioItem) {
        this.activity = audio544521;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Audio544521.deliverTrackInfo(this.activity, this.item, shoutcastInfo);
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
