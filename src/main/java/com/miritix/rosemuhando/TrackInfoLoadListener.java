/*
 * Fills the activity's track-info fields from a TrackInfo result and the item, then refreshes the
 * views and shows dialog 2.
 */
package com.miritix.rosemuhando;

final class TrackInfoLoadListener
	  implements TrackInfoListener
{
	final Audio544524 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio544524 audio544524,
		  AudioItem audioItem)
	{
		activity = audio544524;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio544524.clearTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, so the dialog still opens with the
		// item's title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio544524.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// Unlike ShowBasicTrackInfoTask, the dialog is prepared after the views are updated.
		Audio544524.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
