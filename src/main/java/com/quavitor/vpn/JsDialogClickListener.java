package com.quavitor.vpn;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int taskType;
    public final JsResult result;

    public JsDialogClickListener(JsResult jsResult, int i10) {
        this.taskType = i10;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i10) {
        int i11 = this.taskType;
        JsResult jsResult = this.result;
        switch (i11) {
            case 0:
                dialogInterface.dismiss();
                jsResult.confirm();
                break;
            case 1:
                dialogInterface.dismiss();
                jsResult.confirm();
                break;
            case 2:
                dialogInterface.dismiss();
                jsResult.cancel();
                break;
            default:
                JsPromptResult promptResult = (JsPromptResult) jsResult;
                dialogInterface.dismiss();
                promptResult.cancel();
                break;
        }
    }
}
