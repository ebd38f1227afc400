/*
 * Runs one task on a new thread, then calls the listener either on that thread or, when asked,
 * through a post to the main looper. start(boolean) sets the mode before starting; the plain
 * start() inherited from Thread leaves it false.
 */
package com.cybetec.util.thread;

import android.os.Handler;
import android.os.Looper;

import com.cybetec.util.CompleteListener;

/**
 * Runs a task off the main thread, then tells the listener, on the main thread when asked to.
 */
public class BackgroundThread extends Thread
{
    private final Runnable mTask;
    private final CompleteListener mListener;
    private boolean mCompleteOnMainThread;

    public BackgroundThread(Runnable task, CompleteListener listener)
    {
        mTask = task;
        mListener = listener;
    }

    public void start(boolean completeOnMainThread)
    {
        // Set before start() so that the new thread sees the value; Thread.start guarantees that
        // ordering.
        mCompleteOnMainThread = completeOnMainThread;
        start();
    }

    @Override
    public void run()
    {
        mTask.run();

        if (mListener == null) {
            return;
        }
        if (mCompleteOnMainThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    mListener.complete();
                }
            });
        }
        else {
            mListener.complete();
        }
    }
}
