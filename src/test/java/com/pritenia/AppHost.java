package com.pritenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.lanrolor.permissions.PermissionsMethod;
import com.lanrolor.permissions.PermissionsResultUtil;
import com.lanrolor.permissions.PermissionsUtil;
import com.pritenia.rnmethod.WebViewMethod;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays React Native's host and the JS caller around the app: the module and view manager that
 * MainApplication's own package creates, a resumed MainActivity, and promises and events that
 * report to a sink.
 */
class AppHost {
    /**
     * Robolectric has already run MainApplication.onCreate on this app, so PreferenceUtil is
     * initialised.
     */
    final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    final ReactApplicationContext context = new ReactApplicationContext(app);
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final Consumer<String> sink;
    PermissionsMethod module;
    WebViewMethod manager;

    @SuppressWarnings("unchecked")
    AppHost(Consumer<String> sink) throws Exception {
        this.sink = sink;
        // Fresh singletons for each host, so a listener or pending promise from an earlier test
        // can't reach this one.
        PermissionsUtil.instance = new PermissionsUtil();
        PermissionsResultUtil.instance = new PermissionsResultUtil();
        // getPackages is protected, so it is called by reflection to get exactly the packages the
        // app registers.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
            // Every package but MainReactPackage is taken as MethodPackage, and the casts fail for
            // any other.
            if (!(reactPackage instanceof MainReactPackage)) {
                module = (PermissionsMethod) reactPackage.createNativeModules(context).get(0);
                manager = (WebViewMethod) reactPackage.createViewManagers(context).get(0);
            }
        }
        // Makes activity the context's current one, which requests need. After onHostDestroy,
        // every request is rejected.
        context.onHostResume(activity);
    }

    /** A promise as JS holds it: reports "resolved VALUE" or "rejected CODE MESSAGE". */
    Promise promise() {
        // PromiseImpl's other reject overloads all end in the one below, so each is reported with
        // just its code and message.
        return new PromiseImpl(args -> sink.accept("resolved " + args[0]), null) {
            @Override
            public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                sink.accept("rejected " + code + " " + message);
            }
        };
    }

    /** The context a view manager gets, whose RCTEventEmitter reports "NAME EVENT". */
    ThemedReactContext themedContext() {
        RCTEventEmitter emitter = new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                sink.accept(eventName + " " + event);
            }

            @Override
            public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
            }
        };
        return new ThemedReactContext(context, activity) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Every JS module asked for is served by the emitter. Asking for any other
                // interface fails the cast.
                return jsInterface.cast(emitter);
            }
        };
    }

    /** Runs what is posted to the main looper, then returns the dialog on screen. */
    AlertDialog dialog() {
        // Runs posted work first, so a dialog shown from a posted task is counted. Gives null if
        // no dialog was ever shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog on screen. */
    void press(int button) {
        dialog().getButton(button).performClick();
        // Idles again so what the click sets off, a prompt or the next dialog, has happened before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
