/*
 * Answers a JavaScript dialog button press by closing the dialog and then confirming or cancelling
 * its JsResult, with the choice set by the task type given at construction.
 */
package com.quavitor.vpn;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int taskType;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int taskType) {
        this.taskType = taskType;
        this.result = result;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Types 0 and 1 confirm and type 2 cancels. Any other type cancels as a prompt, which
        // needs the result to be a JsPromptResult or the cast throws; the dialog is always
        // dismissed before the result is answered.
        switch (this.taskType) {
            case 0:
                dialogInterface.dismiss();
                this.result.confirm();
                break;
            case 1:
                dialogInterface.dismiss();
                this.result.confirm();
                break;
            case 2:
                dialogInterface.dismiss();
                this.result.cancel();
                break;
            default:
                JsPromptResult promptResult = (JsPromptResult) this.result;
                dialogInterface.dismiss();
                promptResult.cancel();
                break;
        }
    }
}
