/*
 * Exposes BFWebView to React Native as a native view named "BFWebView". createViewInstance builds
 * each view and wires a listener that turns page callbacks and bridge calls from the page into
 * direct events on that view's React tag. The loadHtml and loadUrl props start loads. The
 * canGoBack prop drives back navigation and reports the result as an onCanGoBack event. Bridge
 * actions are packed by toEventData into one JSON string, and
 * getExportedCustomDirectEventTypeConstants registers every event name so that JS handlers of the
 * same name receive them.
 */
package com.pritenia.rnmethod;

import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.pritenia.view.BFWebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMethod extends SimpleViewManager<BFWebView> {

    /**
     * Each name is both the event passed to receiveEvent and, through the exported constants, the
     * JS prop that receives it.
     */
    public static final String EVENT_FINISH = "onFinish";
    public static final String EVENT_START = "onStart";
    public static final String EVENT_ERROR = "onError";
    public static final String EVENT_BF = "onRecvBF";
    public static final String EVENT_PAY = "onPayComplete";
    public static final String EVENT_ON_MESSAGE_ERROR = "onMessageError";

    public static final String EVENT_BACK = "onCanGoBack";


    @ReactMethod
    public void  canGoBack(Callback callback){

    }

    @Override
    public String getName() {
        return "BFWebView";
    }

    @Override
    public BFWebView createViewInstance(final ThemedReactContext reactContext) {
        final BFWebView bfWebView = new BFWebView(reactContext);
        // Each callback targets this view through getId, read when the event fires rather than
        // when the listener is built.
        bfWebView.setListener(new BFWebView.BFWebViewListener() {
            @Override
            public void onFinish() {
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        bfWebView.getId(),
                        EVENT_FINISH,
                        null
                );
            }

            @Override
            public void onStart() {
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        bfWebView.getId(),
                        EVENT_START,
                        null
                );
            }

            @Override
            public void onError() {
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        bfWebView.getId(),
                        EVENT_ERROR,
                        null
                );
            }

            @Override
            public void onBfEvent(String action, String message) {
                // All bridge actions share one event; toEventData packs the action name and
                // payload into a single jsonResult string.
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        bfWebView.getId(),
                        EVENT_BF,
                        toEventData(action, message)
                );
            }

            @Override
            public void onMessageError(String message) {
                WritableMap mapResult = new WritableNativeMap();
                mapResult.putString("message", message);
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        bfWebView.getId(),
                        EVENT_ON_MESSAGE_ERROR,
                        mapResult
                );
            }

            @Override
            public void payComplete(boolean isSuccess) {
                WritableMap mapResult = new WritableNativeMap();
                mapResult.putBoolean("status",isSuccess);
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        bfWebView.getId(),
                        EVENT_PAY,
                        mapResult
                );
            }
        });

        return bfWebView;
    }

    @ReactProp(name = "loadHtml")
    public void loadHtml(final BFWebView bfWebView ,String html){
        if(!TextUtils.isEmpty(html)){
            Log.e("WebViewMethod:loadHtml",html);
            bfWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bfWebView.loadDataWithBaseURL(null,html, "text/html", "utf-8",null);
        }
    }

    @ReactProp(name = "loadUrl")
    public void loadUrl(final BFWebView bfWebView,final String url){
        if(!TextUtils.isEmpty(url)){
            Log.e("WebViewMethod:loadUrl",url);
            bfWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Goes through BFWebView.loadUrl, which records this URL's origin as the only one
            // whose pages may call the bridge.
            bfWebView.loadUrl(url);
        }
    }


    @ReactProp(name = "canGoBack")
    public void canGoBack(final BFWebView bfWebView,int canGoBack){
        // Any value but 1 tries one step back: with history it goes back and reports canGoBack
        // true, otherwise it reports false; the value 1 does nothing.
        if(canGoBack!=1){
            boolean isCanGoBack = false;
            if(bfWebView!=null&&bfWebView.canGoBack()){
                bfWebView.goBack();
                isCanGoBack = true;
            }
            // The result is sent through the view's own context, which is the ThemedReactContext
            // passed to createViewInstance.
            WritableMap mapResult = new WritableNativeMap();
            mapResult.putBoolean("canGoBack",isCanGoBack);
            ((ThemedReactContext)bfWebView.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                    bfWebView.getId(),
                    EVENT_BACK,
                    mapResult
            );
        }
    }


    /**
     * Builds {jsonResult: "<json>"}; for action onTakeResult and data abc the string is
     * {"eventName":"onTakeResult","data":"abc"}. A null eventData drops the data key, since
     * JSONObject.put removes the mapping for a null value, and a JSONException keeps whatever was
     * put before it.
     */
    public final WritableMap toEventData(String eventName, String eventData) {
        WritableMap mapResult = new WritableNativeMap();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("eventName", eventName);
            jsonObject.put("data", eventData);
        }catch (JSONException e){
            e.printStackTrace();
        }
        mapResult.putString("jsonResult", jsonObject.toString());
        Log.e(eventName,jsonObject.toString());
        return mapResult;

    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Registers seven direct events, each under a registrationName equal to its event name, so
        // a JS prop such as onStart receives the events sent with EVENT_START.
        return MapBuilder.of(
                EVENT_START,MapBuilder.of("registrationName", EVENT_START),
                EVENT_BACK,MapBuilder.of("registrationName", EVENT_BACK),
                EVENT_FINISH,MapBuilder.of("registrationName", EVENT_FINISH),
                EVENT_ERROR,MapBuilder.of("registrationName",EVENT_ERROR),
                EVENT_PAY,MapBuilder.of("registrationName",EVENT_PAY),
                EVENT_ON_MESSAGE_ERROR,MapBuilder.of("registrationName",EVENT_ON_MESSAGE_ERROR),
                EVENT_BF,MapBuilder.of("registrationName",EVENT_BF));
    }

    public boolean isStartOpen = true;
}
