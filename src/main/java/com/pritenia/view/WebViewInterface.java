package com.pritenia.view;

/**
 * What the page calls through BFWebView's androidYZH bridge.
 */
public interface WebViewInterface {
    void takeResult(String result);

    void bfRechargeSuccess();

    void bfWithdrawSuccess();

    void bfCloseH5();

    void onMessageError(String error);

    /**
     * isSuccess reaches JS as the status of the onPayComplete event.
     */
    void bfPayH5ToAoYouNativePage(boolean isSuccess);
}
