/*
 * Answers a JavaScript dialog that the user cancels instead of answering: the dialog is closed and
 * its JsResult is cancelled, so the waiting script call gets a cancel answer.
 */
package com.quavitor.vpn;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int taskType;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int taskType) {
        this.taskType = taskType;
        this.result = result;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.taskType) {
            case 0:
                dialogInterface.dismiss();
                this.result.cancel();
                break;
            case 1:
                dialogInterface.dismiss();
                this.result.cancel();
                break;
            // Any task type other than 0 or 1 is taken as a prompt, so the result passed in must
            // be a JsPromptResult or the cast throws ClassCastException; every branch does the
            // same dismiss then cancel.
            default:
                JsPromptResult promptResult = (JsPromptResult) this.result;
                dialogInterface.dismiss();
                promptResult.cancel();
                break;
        }
    }
}
