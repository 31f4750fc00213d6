/*
 * Sends a HEAD for one path and turns the status into a success flag. The flag can be inverted so
 * that the check passes when the path is missing, for example before a rename.
 */
package com.valnevia.zmersainuo.webdav.resources.files;

import com.valnevia.zmersainuo.webdav.common.OwnCloudClient;
import com.valnevia.zmersainuo.webdav.common.operations.RemoteOperation;
import com.valnevia.zmersainuo.webdav.common.operations.RemoteOperationResult;

import okhttp3.Response;

/**
 * 检查路径是否存在（HEAD）：存在时成功，successIfAbsent为true时不存在才成功
 */
public class ExistenceCheckRemoteOperation extends RemoteOperation {

    private final String mRemotePath;
    private final boolean mSuccessIfAbsent;

    public ExistenceCheckRemoteOperation(String remotePath, boolean successIfAbsent) {
        mRemotePath = remotePath;
        mSuccessIfAbsent = successIfAbsent;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        try (Response response = client.execute("HEAD", mRemotePath, null)) {
            boolean exists = response.isSuccessful();
            // Any 2xx reply counts as existing. With successIfAbsent true, a 404 gives success and
            // a 200 gives failure. An exception such as a refused connection fails in both modes,
            // through RemoteOperation.execute.
            return new RemoteOperationResult(exists != mSuccessIfAbsent, response.code());
        }
    }
}
