/*
 * Runnable that ends a failed track-info lookup on the activity by removing dialog 3 and showing a
 * long unable_to_get_track_info toast.
 */
package com.miritix.rosemuhando;

import android.widget.Toast;

final class Audio544521_ShowTrackInfoErrorTask implements Runnable {
    final Audio544521 activity;

    Audio544521_ShowTrackInfoErrorTask(Audio544521 audio544521) {
        this.activity = audio544521;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
