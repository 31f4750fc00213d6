/*
 * Outcome of a remote operation: either a success flag with an HTTP code, or an exception with
 * code -1. It also carries a list of result objects that stays empty unless an operation sets it.
 */
package com.valnevia.zmersainuo.webdav.common.operations;

import java.util.ArrayList;

public class RemoteOperationResult {

    private final boolean mSuccess;
    private final int mHttpCode;
    private final Exception mException;
    /**
     * Starts as an empty list, so getData returns null only after setData(null).
     */
    private ArrayList<Object> mData = new ArrayList<>();

    public RemoteOperationResult(boolean success, int httpCode) {
        mSuccess = success;
        mHttpCode = httpCode;
        mException = null;
    }

    public RemoteOperationResult(Exception e) {
        mSuccess = false;
        mHttpCode = -1;
        mException = e;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Exception getException() {
        return mException;
    }

    public ArrayList<Object> getData() {
        return mData;
    }

    public void setData(ArrayList<Object> data) {
        mData = data;
    }

    public String getLogMessage() {
        if (mException != null) {
            return "Operation failed: " + mException;
        }
        // A failed HEAD that got 404 reads "Operation finished with HTTP status code 404
        // (failed)".
        return "Operation finished with HTTP status code " + mHttpCode + (mSuccess ? "" : " (failed)");
    }
}
