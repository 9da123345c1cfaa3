/*
 * Hosts the React Native component named "pritenia". It also passes both system-prompt answers and
 * activity results, after the framework's own handling, to whatever PermissionsResult listener
 * PermissionsResultUtil.instance holds at that moment.
 */
package com.pritenia;

import android.content.Intent;

import com.facebook.react.ReactActivity;
import com.lanrolor.permissions.PermissionsResultUtil;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "pritenia";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // With no listener set, the answer is dropped after the framework's handling and no
        // request hears it.
        if (PermissionsResultUtil.instance.permissionsResult != null) {
            PermissionsResultUtil.instance.permissionsResult.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PermissionsResultUtil.instance.permissionsResult != null) {
            PermissionsResultUtil.instance.permissionsResult.onActivityResult(requestCode, resultCode, data);
        }
    }
}
