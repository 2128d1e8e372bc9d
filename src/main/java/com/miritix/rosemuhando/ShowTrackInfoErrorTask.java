/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.miritix.rosemuhando;

import android.widget.Toast;

final class ShowTrackInfoErrorTask
	  implements Runnable
{
	final Audio544524 activity;

	ShowTrackInfoErrorTask(Audio544524 audio544524)
	{
		activity = audio544524;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
	}
}
