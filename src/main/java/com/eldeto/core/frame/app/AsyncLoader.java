package com.eldeto.core.frame.app;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Keeps the last delivered data: a restart delivers it again at once, and a load runs only when
 * there is none yet or the content has changed.
 */
public abstract class AsyncLoader<T> extends AsyncTaskLoader<T> {
    private T mData;

    public AsyncLoader(Context context) {
        super(context);
    }

    public T getData() {
        return mData;
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
