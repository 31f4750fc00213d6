/*
 * Lazily created singleton that wraps the app's private SharedPreferences file, named after the
 * package.
 */
package com.valnevia.zmersainuo.utils.sputils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的SharedPreferences，全局一个实例
 */
public class SharedPreferencesUtil {

    private static SharedPreferencesUtil mSharedPreferencesUtil;
    private final SharedPreferences mPreferences;

    private SharedPreferencesUtil(Context context) {
        mPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        if (mSharedPreferencesUtil == null) {
            // The context only matters on the first call, which builds the instance. Later calls
            // ignore their context argument and return the same object.
            mSharedPreferencesUtil = new SharedPreferencesUtil(context.getApplicationContext());
        }
        return mSharedPreferencesUtil;
    }
}
