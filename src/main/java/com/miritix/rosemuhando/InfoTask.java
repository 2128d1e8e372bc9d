package com.miritix.rosemuhando;

import android.os.AsyncTask;

/**
 * A background fetch of what is known about a track; the screens keep the running one so they can
 * cancel it. A cancelled task calls no callback.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, Object> {
}
