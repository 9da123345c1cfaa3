/*
 * Drives PermissionsMethod's requests the way JS would and checks each path through explanation
 * dialog, system prompt, settings page and promise. A request shows a DialogEnum dialog, and allow
 * opens the system prompt with code 100. MainActivity then forwards the answer, which settles the
 * promise. Settings pages open for result with 102 (app details, all-files access) or 104
 * (location sources). Each settled promise lands in settled as text, which each step checks and
 * clears, so one test can chain several requests on one AppHost.
 */
package com.pritenia;

import static android.Manifest.permission.*;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.Promise;
import com.lanrolor.permissions.DialogEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Promise outcomes in settle order, as "resolved VALUE" or "rejected CODE MESSAGE".
     */
    private final List<String> settled = new ArrayList<>();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A fresh AppHost per test replaces the shared PermissionsUtil and PermissionsResultUtil
        // instances, so no listener or pending request carries over between tests.
        host = new AppHost(settled::add);
    }

    /** Checks the dialog on screen is the type's, presses allow and checks the prompt it opens. */
    private void allowAndExpectPrompt(DialogEnum type, String... permissions) {
        // dialog() first runs the main looper's queue, so a dialog the request posted is on screen
        // before its title is compared.
        assertEquals(type.title, shadowOf(host.dialog()).getTitle());
        host.press(BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity).getLastRequestedPermission();
        // 100 is the prompt's request code; answer() returns results under the same code.
        assertEquals(100, prompt.requestCode);
        assertArrayEquals(permissions, prompt.requestedPermissions);
    }

    /** Answers the system prompt through MainActivity, granting or denying every permission. */
    private void answer(boolean granted, String... permissions) {
        if (granted) {
            // The shadow grant comes before the callback, so the app's permission state agrees
            // with the result array.
            shadowOf(host.app).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PERMISSION_GRANTED : PERMISSION_DENIED);
        // Going through MainActivity also tests the forwarding to PermissionsResultUtil's
        // listener.
        host.activity.onRequestPermissionsResult(100, permissions, results);
    }

    /**
     * Runs one whole path (request, dialog, allow, prompt, grant), expects exactly one resolution
     * with null, and clears it for the next call.
     */
    private void explainAskResolve(Consumer<Promise> request, DialogEnum type, String... permissions) {
        request.accept(host.promise());
        allowAndExpectPrompt(type, permissions);
        answer(true, permissions);
        assertEquals(List.of("resolved null"), settled);
        settled.clear();
    }

    /** Checks this app's page of the given settings was opened for 102, with the promise pending. */
    private void assertOpenedForThisApp(String action) {
        // getNextStartedActivityForResult takes the intent off the shadow's queue, so each call
        // sees only activities started since the last one.
        ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(102, settings.requestCode);
        assertEquals(action, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        // An empty list shows the promise waits for the return from settings and does not settle
        // when the page opens.
        assertTrue(settled.isEmpty());
    }

    @Test
    public void cameraContactsAndGalleryExplainAskAndResolve() {
        host.module.requestCameraPermissions(host.promise());
        assertEquals(DialogEnum.CAMERA.title, shadowOf(host.dialog()).getTitle());
        // Cancel on the explanation dialog rejects with code and message both "cancel".
        host.press(BUTTON_NEGATIVE);
        assertEquals(List.of("rejected cancel cancel"), settled);
        settled.clear();

        // Contacts ask for three permissions and the gallery for two; assertArrayEquals checks the
        // prompt's order as well as its contents.
        explainAskResolve(host.module::requestCameraPermissions, DialogEnum.CAMERA, CAMERA);
        explainAskResolve(host.module::requestContactPermissions, DialogEnum.CONTACT, READ_CONTACTS, WRITE_CONTACTS, GET_ACCOUNTS);
        explainAskResolve(host.module::requestGalleryPermissions, DialogEnum.Gallery, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);

        // Camera is granted by now, so a new camera request shows no dialog and resolves at once;
        // the count of shown dialogs stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        host.module.requestCameraPermissions(host.promise());
        // Called only to run posted work, so a dialog queued by the request would show up in the
        // count.
        host.dialog();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(List.of("resolved null"), settled);
    }

    private void allFilesAccess(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                host.app.getApplicationInfo().uid, host.app.getPackageName(), mode);
    }

    @Test
    public void filesNeedAllFilesAccessOnNewerAndroid() {
        ShadowEnvironment.addExternalDir("external");
        // MODE_IGNORED means all-files access is not granted, so once storage is granted the flow
        // still goes on to NEW_READ_FILE.
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        host.module.requestFilePermissions(host.promise());
        // The file request asks only for READ_EXTERNAL_STORAGE; requestSaveFilePermissions below
        // asks for WRITE as well.
        allowAndExpectPrompt(DialogEnum.READ_FILE, READ_EXTERNAL_STORAGE);
        answer(true, READ_EXTERNAL_STORAGE);
        // The granted prompt does not resolve the promise; a second dialog asks for all-files
        // access first.
        assertEquals(DialogEnum.NEW_READ_FILE.title, shadowOf(host.dialog()).getTitle());
        host.press(BUTTON_NEGATIVE);
        assertEquals(List.of("rejected cancel cancel"), settled);
        settled.clear();

        host.module.requestFilePermissions(host.promise());
        // Storage is already granted, so the allow pressed here opens the all-files access page.
        host.press(BUTTON_POSITIVE);
        assertOpenedForThisApp(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The outcome depends on the access mode when the result arrives, not on its result code:
        // RESULT_CANCELED still resolves once the mode is MODE_ALLOWED.
        host.activity.onActivityResult(102, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("resolved null"), settled);
        settled.clear();
        // Save asks for READ and WRITE together and shows READ_FILE's dialog again, even though
        // READ was granted above.
        explainAskResolve(host.module::requestSaveFilePermissions, DialogEnum.READ_FILE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void locationAsksForLocationSettingsWhenEveryProviderIsOff() {
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers off, the GPS dialog comes before any permission
        // dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.module.requestLocationPermissions(host.promise());
        assertEquals(DialogEnum.GPS.title, shadowOf(host.dialog()).getTitle());
        host.press(BUTTON_NEGATIVE);
        assertEquals(List.of("rejected cancel cancel"), settled);
        settled.clear();

        host.module.requestLocationPermissions(host.promise());
        host.press(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // 104, not 102, marks the return from location-source settings.
        assertEquals(104, settings.requestCode);

        // Location on with only the network provider enabled is enough; on return the flow moves
        // on to the LOCATION dialog.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        host.activity.onActivityResult(104, Activity.RESULT_CANCELED, null);
        // Along with the two location permissions, location also asks for READ_PHONE_STATE.
        allowAndExpectPrompt(DialogEnum.LOCATION, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_PHONE_STATE);
        answer(true, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_PHONE_STATE);
        assertEquals(List.of("resolved null"), settled);
    }

    @Test
    public void givenAndPhonePermissionsGoStraightToThePrompt() {
        // A given list skips the explanation dialog, so dialog() finds none and the prompt carries
        // the list as given.
        host.module.requestPermissions(JavaOnlyArray.of(CAMERA), host.promise());
        assertNull(host.dialog());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        answer(true, CAMERA);
        // Phone permissions also go straight to the prompt without any button press.
        host.module.requestPhonePermissions(host.promise());
        String[] phone = {PROCESS_OUTGOING_CALLS, READ_PHONE_STATE, READ_CALL_LOG};
        assertArrayEquals(phone, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        answer(true, phone);
        // An empty list resolves at once, which is the third resolution.
        host.module.requestPermissions(new JavaOnlyArray(), host.promise());
        assertEquals(List.of("resolved null", "resolved null", "resolved null"), settled);
    }

    @Test
    public void withoutALiveActivityEveryRequestIsRejected() {
        // Destroying the host leaves the context with no current activity, so every request, named
        // or given, rejects with cancel and shows no dialog.
        host.context.onHostDestroy();
        for (Consumer<Promise> request : List.<Consumer<Promise>>of(host.module::requestCameraPermissions,
                host.module::requestContactPermissions, host.module::requestFilePermissions, host.module::requestGalleryPermissions,
                host.module::requestLocationPermissions, host.module::requestPhonePermissions, host.module::requestSaveFilePermissions)) {
            request.accept(host.promise());
        }
        host.module.requestPermissions(new JavaOnlyArray(), host.promise());
        assertNull(host.dialog());
        // Eight rejections: the seven named requests plus the empty list, which here rejects
        // although it resolved with an activity present.
        assertEquals(Collections.nCopies(8, "rejected cancel cancel"), settled);
    }

    @Test
    public void refusalAsksAgainOrSendsToTheSettingsPage() {
        host.module.requestCameraPermissions(host.promise());
        host.dialog();
        // A second request while the camera dialog is up is rejected at once, and the first
        // request keeps the dialog.
        host.module.requestContactPermissions(host.promise());
        assertEquals(List.of("rejected cancel cancel"), settled);
        settled.clear();

        allowAndExpectPrompt(DialogEnum.CAMERA, CAMERA);
        // With a rationale to show, a denial brings the CAMERA dialog back and allow asks again.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answer(false, CAMERA);
        allowAndExpectPrompt(DialogEnum.CAMERA, CAMERA);

        // Without a rationale, a denial leads to the REFUSE dialog, and its allow opens this app's
        // settings page.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        answer(false, CAMERA);
        assertEquals(DialogEnum.REFUSE.title, shadowOf(host.dialog()).getTitle());
        assertEquals(DialogEnum.CAMERA.icon, shadowOf(host.dialog()).getIconId());
        host.press(BUTTON_POSITIVE);
        assertOpenedForThisApp(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // Another denied answer brings up a dialog again; cancelling it rejects the request, which
        // is the only settlement since the list was cleared.
        answer(false, CAMERA);
        host.press(BUTTON_NEGATIVE);
        assertEquals(List.of("rejected cancel cancel"), settled);
    }
}
