package app.async;

import io.reactivex.observers.DisposableObserver;

import app.log.Logger2;

/**
 * An Rx observer that delivers each item to {@link #onResult} and an error to {@link #onFailure};
 * subclasses may also take onNext/onError themselves. It can be disposed like any DisposableObserver.
 */
public abstract class ResultObserver<T> extends DisposableObserver<T> {

    private static final String TAG = "ResultObserver";

    @Override
    public void onNext(T value) {
        onResult(value);
    }

    @Override
    public void onError(Throwable e) {
        onFailure(e);
    }

    public void onResult(T value) {
        Logger2.debug(TAG, "result " + value);
    }

    public void onFailure(Throwable e) {
        Logger2.errorWithCause(TAG, e.getMessage(), e);
    }
}
