/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.miritix.rosemuhando;

import android.widget.Toast;

final class Audio544520_ShowTrackInfoErrorTask implements Runnable {
    final Audio544520 activity;

    Audio544520_ShowTrackInfoErrorTask(Audio544520 audio544520) {
        this.activity = audio544520;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
