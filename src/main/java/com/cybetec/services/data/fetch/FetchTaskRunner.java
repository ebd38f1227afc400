/*
 * Counts the requests down as their managers answer, ORing each answer's flags into one shared
 * FetchResult, and shows one waiting dialog while any non-background request runs. All work starts
 * in the constructor, so the object needs no further calls; a manager that answers synchronously
 * can finish the whole run before the constructor returns.
 */
package com.cybetec.services.data.fetch;

import com.cybetec.NewManager;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.util.TaskRunMode;

import java.util.List;

/**
 * Runs each request on its manager and tells the listener once, when all have finished: an update
 * when any updated, an error when any failed.
 */
public class FetchTaskRunner implements FetchListener
{
    private final FetchListener mListener;
    private final FetchResult mResult = new FetchResult();
    private int mCounter;
    private boolean mWaiting;

    public FetchTaskRunner(List<FetchRequest> requests, FetchListener listener)
    {
        mListener = listener;
        // Set before any dispatch because a missing or synchronous manager calls back at once;
        // with an empty list it starts at 0 and the listener is never called.
        mCounter = requests.size();

        for (FetchRequest request : requests) {
            if (request.mode != TaskRunMode.BG && !mWaiting) {
                mWaiting = true;
                // Shown once, in the mode of the first request that is not BG; later requests
                // don't change it.
                NewManager.getInstance().showWaitingDialog(request.mode);
            }
        }
        for (FetchRequest request : requests) {
            BaseDataManager manager = ExternalManagers.get(request.managerType);
            if (manager == null) {
                onFetchFinished(FetchResult.createError());
            }
            else {
                manager.fetchData(request, this);
            }
        }
    }

    @Override
    public void onFetchFinished(FetchResult result)
    {
        // Example: answers of update, error and update leave update and error true and cancel
        // false.
        mResult.update |= result.update;
        mResult.error |= result.error;
        mResult.cancel |= result.cancel;

        if (--mCounter == 0) {
            if (mWaiting) {
                NewManager.getInstance().closeWaitingDialog();
            }
            if (mListener != null) {
                mListener.onFetchFinished(mResult);
            }
        }
    }
}
