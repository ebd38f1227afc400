package com.cybetec.services.data;

/**
 * How a fetch ended: with new data (update), with an error, or canceled.
 */
public class FetchResult
{
    public boolean update;
    public boolean error;
    public boolean cancel;

    public static FetchResult createUpdate(boolean update)
    {
        FetchResult result = new FetchResult();
        result.update = update;
        return result;
    }

    public static FetchResult createError()
    {
        FetchResult result = new FetchResult();
        result.error = true;
        return result;
    }

    public static FetchResult createCancel()
    {
        FetchResult result = new FetchResult();
        result.cancel = true;
        return result;
    }
}
