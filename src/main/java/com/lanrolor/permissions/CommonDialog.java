/*
 * Builds a non-cancelable alert from one DialogEnum's icon, title and message. Its positive button
 * calls DialogListener.allow and its negative button calls cancel. Content and buttons are set
 * only when show(listener) runs.
 */
package com.lanrolor.permissions;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows a DialogEnum's icon, title and message; its two buttons call the listener.
 */
public class CommonDialog extends AlertDialog {
    public DialogEnum mType;

    public interface DialogListener {
        void allow();
        void cancel();
    }

    public CommonDialog(Activity activity, DialogEnum type) {
        super(activity);
        this.mType = type;
        // Back presses and outside taps cannot dismiss it, so the user leaves only through one of
        // the two buttons.
        setCancelable(false);
    }

    public void show(DialogListener listener) {
        setIcon(mType.icon);
        setTitle(mType.title);
        setMessage(mType.message);
        setButton(BUTTON_POSITIVE, "确定", (dialog, which) -> listener.allow());
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> listener.cancel());
        show();
    }
}
