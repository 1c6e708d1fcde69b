package com.eldeto.core.frame.app;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncLoader for the support library's LoaderManager: keeps the last delivered data, delivers it
 * again on a restart and loads only when there is none yet or the content has changed.
 */
public abstract class AsyncLoaderCompati<T> extends AsyncTaskLoader<T> {
    private T mData;

    public AsyncLoaderCompati(Context context) {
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
