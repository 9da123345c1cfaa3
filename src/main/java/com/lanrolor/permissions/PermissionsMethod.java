/*
 * A React Native bridge module, registered under the name "PermissionsMethod", that gives
 * JavaScript promise-based permission requests. Each method first checks for a live activity, then
 * hands a fixed permission set to the shared PermissionsUtil instance along with a callback. That
 * callback resolves the promise with null when access is held and rejects it with code "cancel"
 * otherwise. File and save-file requests also pass through PermissionsUtil.isStorage before
 * resolving. PermissionsUtil stores only one pending callback, so a request made while its
 * explanatory dialog is showing is rejected at once.
 */
package com.lanrolor.permissions;

import android.Manifest;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

public class PermissionsMethod extends ReactContextBaseJavaModule {
    /**
     * Used as both the code and the message for every rejection, so JavaScript cannot tell a
     * refusal from a missing activity.
     */
    public static final String ERROR_CANCEL = "cancel";

    public PermissionsMethod(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this string, so changing it breaks every caller on the
        // JavaScript side.
        return "PermissionsMethod";
    }

    /**
     * Returns false when no activity is attached or the activity is finishing, because the dialogs
     * and system prompts further on need one.
     */
    public boolean isSafeContext() {
        if (getCurrentActivity() == null || getCurrentActivity().isFinishing()) {
            return false;
        }
        return true;
    }

    /**
     * Every request rejects at once when no live activity exists.
     */
    @ReactMethod public void requestCameraPermissions(Promise promise) {
        if (!isSafeContext()) {
            promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            return;
        }
        // Asks for CAMERA behind the CAMERA explanatory dialog.
        PermissionsUtil.instance.requestCameraPermissions(getCurrentActivity(), new PermissionsUtil.PermissionsCall() {
            @Override
            public void isJurisdiction() {
                promise.resolve(null);
            }

            @Override
            public void cancel() {
                promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            }
        });
    }

    @ReactMethod public void requestContactPermissions(Promise promise) {
        if (!isSafeContext()) {
            promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            return;
        }
        // Asks for three contact and account permissions behind the CONTACT dialog.
        PermissionsUtil.instance.requestContactPermissions(getCurrentActivity(), new PermissionsUtil.PermissionsCall() {
            @Override
            public void isJurisdiction() {
                promise.resolve(null);
            }

            @Override
            public void cancel() {
                promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            }
        });
    }

    @ReactMethod public void requestFilePermissions(Promise promise) {
        if (!isSafeContext()) {
            promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            return;
        }
        // Asks for READ_EXTERNAL_STORAGE only; the READ_FILE dialog explains it before the system
        // prompt.
        PermissionsUtil.instance.requestPermissions(getCurrentActivity(), DialogEnum.READ_FILE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsUtil.PermissionsCall() {
            @Override
            public void isJurisdiction() {
                // If all-files access is missing, isStorage asks for it: cancelling rejects through
                // this call, and returning from the settings reruns the request.
                PermissionsUtil.instance.isStorage(() -> {
                    promise.resolve(null);
                });
            }

            @Override
            public void cancel() {
                promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            }
        });
    }

    @ReactMethod public void requestGalleryPermissions(Promise promise) {
        if (!isSafeContext()) {
            promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            return;
        }
        // Asks for read and write external storage behind the Gallery dialog, without the
        // all-files step used by the file requests.
        PermissionsUtil.instance.requestGalleryPermissions(getCurrentActivity(), new PermissionsUtil.PermissionsCall() {
            @Override
            public void isJurisdiction() {
                promise.resolve(null);
            }

            @Override
            public void cancel() {
                promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            }
        });
    }

    @ReactMethod public void requestLocationPermissions(Promise promise) {
        if (!isSafeContext()) {
            promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            return;
        }
        // If both GPS and network location are off, the user is first offered the location
        // settings, and the request restarts on return.
        PermissionsUtil.instance.requestLocationPermissions(getCurrentActivity(), new PermissionsUtil.PermissionsCall() {
            @Override
            public void isJurisdiction() {
                promise.resolve(null);
            }

            @Override
            public void cancel() {
                promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            }
        });
    }

    @ReactMethod public void requestPermissions(ReadableArray permissions, Promise promise) {
        if (!isSafeContext()) {
            promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            return;
        }
        // A null array stays null; PermissionsUtil then finds nothing missing and resolves at
        // once.
        String[] names = permissions == null ? null : permissions.toArrayList().toArray(new String[0]);
        // NONE skips the explanatory dialog and goes straight to the system prompt.
        PermissionsUtil.instance.requestPermissions(getCurrentActivity(), DialogEnum.NONE, names, new PermissionsUtil.PermissionsCall() {
            @Override
            public void isJurisdiction() {
                promise.resolve(null);
            }

            @Override
            public void cancel() {
                promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            }
        });
    }

    @ReactMethod public void requestPhonePermissions(Promise promise) {
        if (!isSafeContext()) {
            promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            return;
        }
        // READ_PHONE_STATE is skipped by PermissionsUtil's grant check, so once the other two are
        // granted this resolves without asking for it.
        PermissionsUtil.instance.requestPermissions(getCurrentActivity(), DialogEnum.NONE, new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG}, new PermissionsUtil.PermissionsCall() {
            @Override
            public void isJurisdiction() {
                promise.resolve(null);
            }

            @Override
            public void cancel() {
                promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            }
        });
    }

    @ReactMethod public void requestSaveFilePermissions(Promise promise) {
        if (!isSafeContext()) {
            promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            return;
        }
        // Same path as requestFilePermissions, but the system prompt also includes
        // WRITE_EXTERNAL_STORAGE.
        PermissionsUtil.instance.requestPermissions(getCurrentActivity(), DialogEnum.READ_FILE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsUtil.PermissionsCall() {
            @Override
            public void isJurisdiction() {
                PermissionsUtil.instance.isStorage(() -> {
                    promise.resolve(null);
                });
            }

            @Override
            public void cancel() {
                promise.reject(ERROR_CANCEL, ERROR_CANCEL);
            }
        });
    }
}
