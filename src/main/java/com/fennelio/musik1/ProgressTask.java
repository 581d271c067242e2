package com.fennelio.musik1;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. The screens keep the running task in a raw field and stop it with
 * cancel(true); AsyncTask then runs onCancelled instead of onPostExecute, so no callback follows a
 * cancel.
 */
public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
