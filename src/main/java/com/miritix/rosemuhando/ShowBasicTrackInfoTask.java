/*
 * Fills the activity's track-info fields from the item's title and description alone, with artist,
 * album, year and stream fields left blank, then shows dialog 2.
 */
package com.miritix.rosemuhando;

final class ShowBasicTrackInfoTask
	  implements Runnable
{
	final Audio544524 activity;
	final AudioItem item;

	ShowBasicTrackInfoTask(Audio544524 audio544524,
		  AudioItem audioItem)
	{
		activity = audio544524;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio544524.clearTrackInfoState(activity);
		// State is cleared and the dialog prepared before the fields are set, and the views are
		// refreshed before the dialog is shown.
		Audio544524.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio544524.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
