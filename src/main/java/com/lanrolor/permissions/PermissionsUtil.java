/*
 * Runs Android runtime permission requests through one shared instance that keeps the activity,
 * permissions, dialog type and callback in fields between steps. requestPermissions stores itself
 * in PermissionsResultUtil.permissionsResult, checks which permissions are missing, and may show
 * an explanatory dialog first. It then calls ActivityCompat.requestPermissions with code 100.
 * onRequestPermissionsResult reports success, restarts the round when a rationale may be shown, or
 * offers a dialog that leads to the settings page. onActivityResult reruns the stored request
 * after the settings screens, using code 102 for permissions or storage and code 104 for location.
 * Because this state lives in fields, a later request overwrites the callback of an earlier one.
 */
package com.lanrolor.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsUtil implements PermissionsResult {
    /**
     * The single shared instance: the fields below hold the request in progress and are read back
     * by the dialog and result callbacks.
     */
    public static PermissionsUtil instance = new PermissionsUtil();

    /** 拒绝授权弹框 -- 类型 **/
    public DialogEnum mRefuseDialogType = DialogEnum.REFUSE;
    /** 请求授权弹框 -- 类型 **/
    public DialogEnum mDialogType;
    /** 权限回调 **/
    public PermissionsCall mCall;
    /**
     * Explanatory dialog shown before the system prompt; while it is showing, new requests are
     * cancelled.
     */
    public CommonDialog mRequestDialog;
    /**
     * Dialog shown after a denial that may no longer be re-asked; an earlier one is closed before
     * a new one is built.
     */
    public CommonDialog mRefuseDialog;
    /**
     * Kept so the settings return and the rationale re-request can send the same list again.
     */
    public String[] mPermissions;
    public Activity mActivity;

    /**
     * isJurisdiction means every checked permission is held; cancel means the user declined a
     * dialog or the flow could not go on.
     */
    public interface PermissionsCall {
        void isJurisdiction();
        void cancel();
    }

    /** 相机权限 */
    public void requestCameraPermissions(Activity activity, PermissionsCall call) {
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        requestPermissions(activity, DialogEnum.CAMERA, permissions, call);
    }
    /** 通讯录权限 */
    public void requestContactPermissions(Activity activity, PermissionsCall call) {
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS};
        requestPermissions(activity, DialogEnum.CONTACT, permissions, call);
    }
    /** 相册权限 */
    public void requestGalleryPermissions(Activity activity, PermissionsCall call) {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(activity, DialogEnum.Gallery, permissions, call);
    }
    /** 定位权限 */
    public void requestLocationPermissions(Activity activity, PermissionsCall call) {
        LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        // A request goes ahead if either provider is enabled. For example, with GPS off and
        // network on, the permission request is made.
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            // READ_PHONE_STATE is ignored by the grant check, so it only reaches the system prompt
            // when a location permission is also missing.
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
            requestPermissions(activity, DialogEnum.LOCATION, permissions, call);
        } else {
            // State is saved before leaving for settings, because the code 104 branch of
            // onActivityResult restarts with mActivity and mCall.
            PermissionsResultUtil.instance.permissionsResult = this;
            this.mCall = call;
            this.mActivity = activity;
            CommonDialog gpsDialog = new CommonDialog(activity, DialogEnum.GPS);
            gpsDialog.show(new CommonDialog.DialogListener() {
                @Override public void allow() {
                    gpsDialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Request code 104 is matched in onActivityResult, which restarts the location
                    // request whatever the settings screen reports.
                    activity.startActivityForResult(intent, 104);
                }

                @Override public void cancel() {
                    gpsDialog.dismiss();
                    // A null call is allowed here; the dialog just closes.
                    if (call != null) {
                        call.cancel();
                    }
                }
            });
        }
    }
    /** 请求权限 */
    public void requestPermissions(Activity activity, DialogEnum dialogType, String[] permissions, PermissionsCall call) {
        // Below M, permissions are granted at install time, so the callback succeeds without any
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsResultUtil.instance.permissionsResult = this;
            // A second request while the explanatory dialog is up is cancelled at once, which
            // leaves the first request's stored state untouched.
            if (mRequestDialog != null && mRequestDialog.isShowing()) {
                call.cancel();
                return;
            }
            // This overwrites any earlier request's state; later callbacks then serve only this
            // request.
            this.mCall = call;
            this.mActivity = activity;
            this.mDialogType = dialogType;
            this.mPermissions = permissions;
            /** 是否需要授权 */
            boolean needsAuthorization = false;
            if (this.mPermissions != null && this.mPermissions.length > 0) {
                for (int i = 0; i < this.mPermissions.length; i++) {
                    // The loop stops at the first missing permission. For example, with [COARSE,
                    // FINE, READ_PHONE_STATE] and both location permissions granted, nothing is
                    // missing even if phone state is not granted.
                    if (!this.mPermissions[i].equals(Manifest.permission.READ_PHONE_STATE) && ContextCompat.checkSelfPermission(this.mActivity, this.mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        needsAuthorization = true;
                        break;
                    }
                }
            }
            if (needsAuthorization) {
                if (this.mDialogType != DialogEnum.NONE) {
                    // The dialog is created and shown on the main thread, whatever thread the
                    // request came from.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            mRequestDialog = new CommonDialog(activity, mDialogType);
                            mRequestDialog.show(new CommonDialog.DialogListener() {
                                @Override public void allow() {
                                    mRequestDialog.cancel();
                                    mRequestDialog.dismiss();
                                    // This asks again for the whole list, including permissions
                                    // already granted; code 100 is matched in
                                    // onRequestPermissionsResult.
                                    requestPermissions(mActivity, permissions, 100);
                                }

                                @Override public void cancel() {
                                    mRequestDialog.cancel();
                                    mRequestDialog.dismiss();
                                    if (mCall != null) {
                                        mCall.cancel();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    requestPermissions(mActivity, permissions, 100);
                }
            } else if (call != null) {
                // Nothing is missing, including the case of a null or empty list.
                call.isJurisdiction();
            }
        } else if (call != null) {
            call.isJurisdiction();
        }
    }
    /**
     * If the activity is gone, this returns without prompting, and the stored callback is then
     * never called for this round.
     */
    public final void requestPermissions(final Activity activity, String[] permissions, int requestCode) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public interface StorageCall {
        void isStorage();
    }

    public void isStorage(StorageCall call) {
        // From R on, all-files access (Environment.isExternalStorageManager) is also required;
        // below R, or once that access is granted, the call continues directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // This relies on mActivity and mCall, which an earlier requestPermissions call
                // set.
                CommonDialog storageDialog = new CommonDialog(mActivity, DialogEnum.NEW_READ_FILE);
                storageDialog.show(new CommonDialog.DialogListener() {
                    @Override public void allow() {
                        storageDialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                        // Returning from settings (code 102) reruns the saved request, which comes
                        // back here.
                        mActivity.startActivityForResult(intent, 102);
                    }

                    // Declining reports to the stored PermissionsCall, not to the StorageCall
                    // passed in.
                    @Override public void cancel() {
                        storageDialog.dismiss();
                        if (mCall != null) {
                            mCall.cancel();
                        }
                    }
                });
            } else if (call != null) {
                call.isStorage();
            }
        } else if (call != null) {
            call.isStorage();
        }
    }

    // 跳转之后的回调
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 102 reruns the saved request; 104 rechecks location after the settings screen.
        // Settings screens usually report RESULT_CANCELED, so resultCode is not checked.
        if (requestCode == 102) {
            // These fields are whatever was last stored, so if another request ran in between,
            // that later request is the one rerun.
            requestPermissions(mActivity, mDialogType, mPermissions, mCall);
        } else if (requestCode == 104) {
            // If both providers are still off, the GPS dialog simply shows again.
            requestLocationPermissions(mActivity, mCall);
        }
    }
    // 请求时的回调
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            /** 是否授权失败 */
            boolean isAuthDenied = false;
            // An empty grantResults counts as not granted, so an interrupted prompt falls through
            // to the rationale check instead of succeeding.
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAuthDenied = true;
                        break;
                    }
                }
            }
            if (grantResults.length > 0 && !isAuthDenied) {
                if (mCall != null) {
                    mCall.isJurisdiction();
                }
                return;
            }
            /** 是否显示提示 */
            boolean isAlert = false;
            // True when any permission was denied but may still be asked again.
            if (this.mPermissions != null && this.mPermissions.length > 0) {
                for (int i = 0; i < this.mPermissions.length; i++) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, this.mPermissions[i])) {
                        isAlert = true;
                        break;
                    }
                }
            }
            if (isAlert) {
                // A denial that can still be re-asked starts the round again, explanatory dialog
                // included, instead of cancelling.
                requestPermissions(mActivity, mDialogType, this.mPermissions, mCall);
            } else {
                if (mRefuseDialog != null) {
                    mRefuseDialog.cancel();
                    mRefuseDialog.dismiss();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        // Nothing is shown if the activity is finishing or a refusal dialog is
                        // still up.
                        if (mActivity.isFinishing() || (mRefuseDialog != null && mRefuseDialog.isShowing())) {
                            return;
                        }
                        // mRefuseDialogType is a shared enum constant, so this icon stays set on
                        // it until the next denial overwrites it.
                        mRefuseDialogType.icon = mDialogType.icon;
                        mRefuseDialog = new CommonDialog(mActivity, mRefuseDialogType);
                        mRefuseDialog.show(new CommonDialog.DialogListener() {
                            @Override public void allow() {
                                mRefuseDialog.dismiss();
                                if (mActivity != null && !mActivity.isFinishing()) {
                                    try {
                                        PermissionPageUtils permissionPageUtils = new PermissionPageUtils(mActivity);
                                        // Opens the app's permission settings; returning (code
                                        // 102) reruns the saved request.
                                        permissionPageUtils.jumpPermissionPage();
                                    } catch (Exception e) {
                                        // If opening the permission page throws, the request is
                                        // cancelled so the caller still gets an answer.
                                        if (mCall != null) {
                                            mCall.cancel();
                                        }
                                    }
                                }
                            }

                            // Declining the refusal dialog ends the request as a cancel.
                            @Override public void cancel() {
                                mRefuseDialog.dismiss();
                                if (mCall != null) {
                                    mCall.cancel();
                                }
                            }
                        });
                    }
                });
            }
        }
    }
}
