/*
 * Runnable that reports a failed track-info lookup on its Audio544529 owner by removing dialog 3
 * and showing a long unable_to_get_track_info toast.
 */
package com.miritix.rosemuhando;

import android.widget.Toast;

final class Audio544529_ShowTrackInfoErrorTask implements Runnable {
    final Audio544529 owner;

    Audio544529_ShowTrackInfoErrorTask(Audio544529 audio544529) {
        owner = audio544529;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
