/*
 * Builds WebDAV URLs under the device's /dav root and sends one request per execute call. It adds
 * optional header pairs and any stored credentials, then runs the request synchronously on the
 * caller's thread. The caller must close the returned Response.
 */
package com.valnevia.zmersainuo.webdav.common;

import android.net.Uri;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 设备的WebDAV服务 http://<IP地址>/dav，远程路径相对于/dav，可以带或不带开头的"/"
 */
public class OwnCloudClient {

    private final Uri mBaseUri;
    private final OkHttpClient mHttpClient;
    private OwnCloudCredentials mCredentials;

    OwnCloudClient(Uri baseUri, OkHttpClient httpClient) {
        mBaseUri = baseUri;
        mHttpClient = httpClient;
    }

    public void setCredentials(OwnCloudCredentials credentials) {
        mCredentials = credentials;
    }

    public String getWebdavUri(String remotePath) {
        String path = remotePath.startsWith("/") ? remotePath : "/" + remotePath;
        // Uri.encode leaves '/' alone and percent-encodes the rest, so "video/my clip.mp4" becomes
        // <base>/dav/video/my%20clip.mp4.
        return mBaseUri + "/dav" + Uri.encode(path, "/");
    }

    // 执行一个WebDAV请求，调用者负责关闭返回值
    public Response execute(String method, String remotePath, RequestBody body, String... headers) throws IOException {
        Request.Builder request = new Request.Builder().url(getWebdavUri(remotePath)).method(method, body);
        // Headers come as name-value pairs. A trailing name without a value is ignored, and
        // header() replaces an earlier value of the same name.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // Credentials are applied after the caller's headers, so they replace any Authorization
        // header passed in.
        if (mCredentials != null) {
            mCredentials.applyTo(request);
        }
        return mHttpClient.newCall(request.build()).execute();
    }
}
