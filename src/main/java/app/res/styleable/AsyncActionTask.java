package app.res.styleable;

import android.os.AsyncTask;

/**
 * The background action of a screen (load a profile, save a call setting): an {@link AsyncTask} whose
 * subclasses prepare on the main thread, do the XSI or database work in the background and show the result.
 */
public abstract class AsyncActionTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
