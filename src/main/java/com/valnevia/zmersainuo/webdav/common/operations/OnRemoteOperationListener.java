/*
 * Receives each finished operation together with its result, whether success or failure.
 */
package com.valnevia.zmersainuo.webdav.common.operations;

public interface OnRemoteOperationListener {

    void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result);
}
