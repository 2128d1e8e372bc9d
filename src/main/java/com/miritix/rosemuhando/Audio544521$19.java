package com.miritix.rosemuhando;

import android.widget.Toast;

final class Audio544521$19 implements Runnable {
    final Audio544521 this$0;

    Audio544521$19(Audio544521 audio544521) {
        this.this$0 = audio544521;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
