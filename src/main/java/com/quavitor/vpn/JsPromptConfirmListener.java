package com.quavitor.vpn;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult promptResult;

    public JsPromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.input = editText;
        this.promptResult = jsPromptResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i10) {
        dialogInterface.dismiss();
        String string = this.input.getText().toString();
        // trims characters up to and including the space from both ends
        int length = string.length() - 1;
        int i12 = 0;
        boolean z2 = false;
        while (i12 <= length) {
            boolean z10 = string.charAt(!z2 ? i12 : length) <= ' ';
            if (z2) {
                if (!z10) {
                    break;
                } else {
                    length--;
                }
            } else if (z10) {
                i12++;
            } else {
                z2 = true;
            }
        }
        String string2 = string.subSequence(i12, length + 1).toString();
        this.promptResult.confirm(string2);
    }
}
