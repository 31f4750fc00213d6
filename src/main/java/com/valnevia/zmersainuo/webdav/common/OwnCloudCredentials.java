/*
 * Holds a username and password and writes them as a Basic Authorization header onto a request
 * while it is being built.
 */
package com.valnevia.zmersainuo.webdav.common;

import okhttp3.Credentials;
import okhttp3.Request;

/**
 * Basic认证的用户名和密码，用户名为null时请求不带认证
 */
public class OwnCloudCredentials {

    private final String mUsername;
    private final String mPassword;

    OwnCloudCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    void applyTo(Request.Builder request) {
        if (mUsername != null) {
            // A null password is sent as empty. A null username means no header is added at all.
            request.header("Authorization", Credentials.basic(mUsername, mPassword == null ? "" : mPassword));
        }
    }
}
