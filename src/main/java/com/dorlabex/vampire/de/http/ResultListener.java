package com.dorlabex.vampire.de.http;

/**
 * Told by UrlFetchTask why a request failed to reach its server, then that the task is done.
 */
public interface ResultListener {

    /**
     * THM_OK is the only value that names no failure.
     */
    enum TransferStatus {
        THM_OK,
        THM_HostVerification_Error,
        THM_HostNotFound_Error,
        THM_NetworkTimeout_Error,
        THM_Connection_Error
    }

    void onStatus(TransferStatus status);

    void onFinished();
}
