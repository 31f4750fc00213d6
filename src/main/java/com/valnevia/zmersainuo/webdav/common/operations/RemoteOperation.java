/*
 * Base class for WebDAV operations. Subclasses implement run, and execute calls it on a new
 * thread. Any thrown exception becomes a failed result, and the listener is called exactly once,
 * through the handler when one is given.
 */
package com.valnevia.zmersainuo.webdav.common.operations;

import android.os.Handler;

import com.valnevia.zmersainuo.webdav.common.OwnCloudClient;

/**
 * 在后台线程执行的WebDAV操作，结果通过handler回调给listener
 */
public abstract class RemoteOperation {

    protected abstract RemoteOperationResult run(OwnCloudClient client) throws Exception;

    /**
     * Each call starts a new, unpooled thread. With a null handler the listener runs on that
     * background thread rather than on a looper thread.
     */
    public void execute(final OwnCloudClient client, final OnRemoteOperationListener listener, final Handler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteOperationResult result;
                try {
                    result = RemoteOperation.this.run(client);
                } catch (Exception e) {
                    // Exceptions from the subclass, network IOExceptions included, become a result
                    // with HTTP code -1 and never escape the thread.
                    result = new RemoteOperationResult(e);
                }
                final RemoteOperationResult finalResult = result;
                Runnable finish = new Runnable() {
                    @Override
                    public void run() {
                        listener.onRemoteOperationFinish(RemoteOperation.this, finalResult);
                    }
                };
                if (handler != null) {
                    handler.post(finish);
                } else {
                    finish.run();
                }
            }
        });
        thread.start();
    }
}
