/*
 * Hands fetched stream info to the activity's showTrackInfo together with the item, and on an
 * error only records the bad HTML.
 */
package com.miritix.rosemuhando;

final class TrackInfoFetchCallback
	  implements MetadataFetchTask.PlaylistCallback
{
	final Audio544524 activity;
	final AudioItem item;

	TrackInfoFetchCallback(Audio544524 audio544524,
		  AudioItem audioItem)
	{
		activity = audio544524;
		item = audioItem;
	}

	@Override
	public final void onInfo(ShoutcastInfo shoutcastInfo) {
		Audio544524.showTrackInfo(activity, item, shoutcastInfo);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only HTTP status and not-a-status-page errors keep the HTML; any other error code is
		// dropped with no UI change.
		if ((errorCode == MetadataFetchTask.ERROR_HTTP_STATUS) || (errorCode == MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE)) {
			activity.lastBadHtml = badHtml;
		}
	}
}
