/*
 * Told once per fetch whether it updated, failed or was canceled.
 */
package com.cybetec.services.data;

public interface FetchListener
{
    void onFetchFinished(FetchResult result);
}
