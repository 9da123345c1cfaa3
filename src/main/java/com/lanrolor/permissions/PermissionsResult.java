package com.lanrolor.permissions;

import android.content.Intent;

/**
 * Receives the activity's results; MainActivity hands them to PermissionsResultUtil's listener.
 */
public interface PermissionsResult {
    /**
     * MainActivity forwards every result here, whatever its request code.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
