/*
 * Callback for a MetadataFetchTask started for one AudioItem on an Audio544529. A successful fetch
 * forwards the ShoutcastInfo and the item to the static Audio544529.showTrackInfo. A failure never
 * reaches the screen from here and can only leave the page in owner.lastBadHtml.
 */
package com.miritix.rosemuhando;

final class Audio544529_TrackInfoFetchCallback implements MetadataFetchTask.PlaylistCallback {
    final Audio544529 owner;
    final AudioItem item;

    Audio544529_TrackInfoFetchCallback(Audio544529 audio544529, AudioItem audioItem) {
        owner = audio544529;
        item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Audio544529.showTrackInfo(owner, item, info);
    }

    /**
     * Only an HTTP error status and a page that is no status page keep the returned HTML in
     * lastBadHtml; all other codes are ignored.
     */
    @Override
    public final void onError(String html, int errCode) {
        switch(errCode) {
        case MetadataFetchTask.ERROR_HTTP_STATUS:
        case MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE:
            break;
        default:
            return;
        }
        owner.lastBadHtml = html;
    }
}
