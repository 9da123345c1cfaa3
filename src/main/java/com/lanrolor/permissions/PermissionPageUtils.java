package com.lanrolor.permissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's page in the system settings, where its permissions can be granted; the return
 * comes to onActivityResult with request code 102.
 */
public class PermissionPageUtils {
    public Activity mActivity;

    public PermissionPageUtils(Activity activity) {
        this.mActivity = activity;
    }

    public void jumpPermissionPage() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
        // The settings page gives no grant result, and the return with 102 comes whatever the user
        // did there, so permissions must be checked again.
        mActivity.startActivityForResult(intent, 102);
    }
}
