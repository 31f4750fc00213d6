/*
 * Renames a file by sending MOVE to a sibling path in the same folder. It sets Overwrite to F so
 * that an existing target is not replaced.
 */
package com.valnevia.zmersainuo.webdav.resources.files;

import com.valnevia.zmersainuo.webdav.common.OwnCloudClient;
import com.valnevia.zmersainuo.webdav.common.operations.RemoteOperation;
import com.valnevia.zmersainuo.webdav.common.operations.RemoteOperationResult;

import okhttp3.Response;

/**
 * 在同一个文件夹中重命名（MOVE），不覆盖已存在的文件
 */
public class RenameRemoteFileOperation extends RemoteOperation {

    private final String mOldRemotePath;
    private final String mNewRemotePath;

    public RenameRemoteFileOperation(String oldName, String oldRemotePath, String newName, boolean isFolder) {
        mOldRemotePath = oldRemotePath;
        // Keeps everything up to and including the last '/': "/video/a.mp4" with "b.mp4" gives
        // "/video/b.mp4". A path without '/' gives just the new name.
        mNewRemotePath = oldRemotePath.substring(0, oldRemotePath.lastIndexOf('/') + 1) + newName;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        try (Response response = client.execute("MOVE", mOldRemotePath, null,
                "Destination", client.getWebdavUri(mNewRemotePath), "Overwrite", "F")) {
            // 201 and 204 are the success codes for MOVE. Any other status, including a refusal
            // because the target exists, gives a failed result.
            return new RemoteOperationResult(response.code() == 201 || response.code() == 204, response.code());
        }
    }
}
