package com.miritix.rosemuhando;

import android.widget.Toast;

final class Audio544520$19 implements Runnable {
    final Audio544520 this$0;

    Audio544520$19(Audio544520 audio544520) {
        this.this$0 = audio544520;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
