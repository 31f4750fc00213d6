/*
 * Public way to build Basic credentials, because the constructor is package-private.
 */
package com.valnevia.zmersainuo.webdav.common;

public class OwnCloudCredentialsFactory {

    public static OwnCloudCredentials newBasicCredentials(String username, String password) {
        return new OwnCloudCredentials(username, password);
    }
}
