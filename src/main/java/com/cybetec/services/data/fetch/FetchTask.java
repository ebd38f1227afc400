/*
 * Coalesces fetches. fetchData queues the listener and starts doFetchData only when none is
 * running, and the subclass must then call onFetchFinished, which stores the result and notifies
 * the queue. The stored result stays until clear.
 */
package com.cybetec.services.data.fetch;

import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs doFetchData once for all the callers that come while it runs; a null result is an error.
 */
public abstract class FetchTask
{
    private Object mResult;
    private boolean mIsFetching;
    private final List<FetchListener> mListeners = new ArrayList<FetchListener>();

    protected abstract void doFetchData();

    public void fetchData(FetchListener listener)
    {
        if (listener != null) {
            mListeners.add(listener);
        }
        if (!mIsFetching) {
            // Set before doFetchData so a subclass that finishes synchronously resets it inside
            // onFetchFinished; a null listener still starts a fetch.
            mIsFetching = true;
            doFetchData();
        }
    }

    protected void onFetchFinished(Object result)
    {
        mResult = result;
        mIsFetching = false;

        // Copied and emptied first so a listener that calls fetchData again starts a fresh fetch
        // with its own queue without disturbing this loop.
        List<FetchListener> listeners = new ArrayList<FetchListener>(mListeners);
        mListeners.clear();

        for (FetchListener listener : listeners) {
            listener.onFetchFinished(result != null ? FetchResult.createUpdate(true) : FetchResult.createError());
        }
    }

    protected Object getResult()
    {
        return mResult;
    }

    public void clear()
    {
        mResult = null;
    }
}
