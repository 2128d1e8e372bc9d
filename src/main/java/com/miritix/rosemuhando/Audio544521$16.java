package com.miritix.rosemuhando;

final class Audio544521$16 implements MetadataFetchTask.PlaylistCallback {
    final Audio544521 this$0;
    final AudioItem item;

    Audio544521$16(Audio544521 audio544521, AudioItem audioItem) {
        this.this$0 = audio544521;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Audio544521.deliverTrackInfo(this.this$0, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message. Any other error is dropped.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
