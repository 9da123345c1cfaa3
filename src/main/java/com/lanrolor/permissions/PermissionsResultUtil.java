package com.lanrolor.permissions;

/**
 * Shared holder for the current PermissionsResult listener.
 */
public class PermissionsResultUtil {
    public static PermissionsResultUtil instance = new PermissionsResultUtil();

    /**
     * Set by PermissionsUtil.requestPermissions on each request on M and later, and before the
     * location settings are opened.
     */
    public PermissionsResult permissionsResult;
}
