package com.miritix.rosemuhando;

final class Audio544520$16 implements MetadataFetchTask.PlaylistCallback {
    final Audio544520 this$0;
    final AudioItem item;

    Audio544520$16(Audio544520 audio544520, AudioItem audioItem) {
        this.this$0 = audio544520;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Audio544520.deliverTrackInfo(this.this$0, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message. Any other error is dropped.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
