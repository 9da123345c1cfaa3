/*
 * Holds process-wide static state: the default SharedPreferences once init runs, and an IWXAPI
 * that initLogin creates and registers with an app id. getInt reads an int from a bridge map and
 * turns a missing key into a JSApplicationCausedNativeException.
 */
package com.pritenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.JSApplicationCausedNativeException;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import javax.annotation.Nonnull;

public class PreferenceUtil {

    public static SharedPreferences mSharedPreferences;

    public static SharedPreferences.Editor mEditor;

    public static IWXAPI wx_api;

    public static int getInt(ReadableMap map, @Nonnull String name, String fieldName) {
        try {
            // fieldName, not name, becomes the exception message, so it can name the field for the
            // JS side.
            return map.getInt(name);
        }catch (NoSuchKeyException e) {
            throw new JSApplicationCausedNativeException(fieldName);
        }
    }

    public static void init(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void initLogin(Context context,String wx_id) {
        // Each call replaces the shared instance, so the last app id and context passed in win.
        wx_api = WXAPIFactory.createWXAPI(context, wx_id, true);
        wx_api.registerApp(wx_id);
    }
}
