/*
 * Checks the app's start-up wiring under Robolectric. It confirms that MainApplication's package
 * registers the module and view manager under their JS names, and that start-up has set
 * PreferenceUtil's preferences. It also checks that PreferenceUtil.getInt reads a key or fails
 * with the given field name.
 */
package com.pritenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.JSApplicationCausedNativeException;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NoSuchKeyException;
import com.pritenia.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startRegistersTheModuleAndTheViewManager() throws Exception {
        AppHost host = new AppHost(event -> { });
        assertEquals("PermissionsMethod", host.module.getName());
        assertEquals("BFWebView", host.manager.getName());
    }

    @Test
    public void startSetsThePreferencesAndInitLoginTheWeChatApi() {
        // Robolectric has already run MainApplication.onCreate, so PreferenceUtil must hold the
        // very instance of the default preferences.
        Application app = RuntimeEnvironment.getApplication();
        assertSame(PreferenceManager.getDefaultSharedPreferences(app), PreferenceUtil.mSharedPreferences);
        PreferenceUtil.initLogin(app, "wx0123456789");
        // The test device has no app behind this API installed, so wx_api reports it absent once
        // initLogin has set it up.
        assertFalse(PreferenceUtil.wx_api.isWXAppInstalled());
    }

    @Test
    public void getIntReadsTheKeyOrNamesTheMissingField() {
        // The map throws NoSuchKeyException for an absent key, which drives getInt onto its
        // failure path.
        JavaOnlyMap map = new JavaOnlyMap() {
            @Override
            public int getInt(String name) {
                if (!hasKey(name)) {
                    throw new NoSuchKeyException(name);
                }
                return super.getInt(name);
            }
        };
        map.putInt("width", 320);
        assertEquals(320, PreferenceUtil.getInt(map, "width", "width"));
        try {
            // The exception's message is the third argument, not the key: "view height" for the
            // key "height".
            PreferenceUtil.getInt(map, "height", "view height");
            fail();
        } catch (JSApplicationCausedNativeException e) {
            assertEquals("view height", e.getMessage());
        }
    }
}
