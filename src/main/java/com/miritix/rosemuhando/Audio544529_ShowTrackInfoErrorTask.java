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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
