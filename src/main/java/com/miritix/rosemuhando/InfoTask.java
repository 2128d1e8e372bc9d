package com.miritix.rosemuhando;

import android.os.AsyncTask;

/**
 * A background fetch of what is known about a track; the screens keep the running one so they can
 * cancel it. A cancelled task calls no callback.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Object> {

    /**
     * The callback shape that reports the item with everything fetched about it.
     */
    public interface Callback {
        void onComplete(AudioItem item, ShoutcastInfo info, String server, String name, String size, String time, String description, String headerHtml, String bioHtml);

        void onError(AudioItem item, String errorMessage, String titleHtml, String headerHtml, String bioHtml);
    }
}
