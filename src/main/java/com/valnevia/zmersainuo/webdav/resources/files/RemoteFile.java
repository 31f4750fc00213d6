/*
 * Immutable wrapper around a path relative to /dav, as produced by folder listings.
 */
package com.valnevia.zmersainuo.webdav.resources.files;

/**
 * 设备上的一个文件或文件夹，路径相对于/dav
 */
public class RemoteFile {

    private final String mRemotePath;

    public RemoteFile(String remotePath) {
        mRemotePath = remotePath;
    }

    public String getRemotePath() {
        return mRemotePath;
    }
}
