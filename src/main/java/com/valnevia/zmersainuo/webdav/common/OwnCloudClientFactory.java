/*
 * Creates an OwnCloudClient backed by a fresh OkHttpClient. That client follows redirects only
 * when followRedirects is true, so each client gets its own connection pool.
 */
package com.valnevia.zmersainuo.webdav.common;

import android.content.Context;
import android.net.Uri;

import okhttp3.OkHttpClient;

public class OwnCloudClientFactory {

    public static OwnCloudClient createOwnCloudClient(Uri uri, Context context, boolean followRedirects) {
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(followRedirects).build();
        return new OwnCloudClient(uri, client);
    }
}
