package com.pelbevo.bzbt;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The app's own Application; WXEntryActivity saves the WeChat login answer in its preferences.
 */
public class BaseApplication extends Application {

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }
}
