/*
 * Confirms a JavaScript prompt with the text typed into its input field, after closing the dialog
 * and trimming the text.
 */
package com.quavitor.vpn;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult promptResult;

    public JsPromptConfirmListener(EditText input, JsPromptResult promptResult) {
        this.input = input;
        this.promptResult = promptResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        String text = this.input.getText().toString();
        // trims characters up to and including the space from both ends
        int end = text.length() - 1;
        int start = 0;
        boolean startFound = false;
        // start moves past leading characters until one above the space is found, and then end
        // moves back past trailing ones. For "  ab \n", start becomes 2 and end becomes 3, giving
        // "ab". An empty or all-space text leaves start at end + 1, so the prompt is confirmed
        // with an empty string.
        while (start <= end) {
            boolean isSpace = text.charAt(!startFound ? start : end) <= ' ';
            if (startFound) {
                if (!isSpace) {
                    break;
                } else {
                    end--;
                }
            } else if (isSpace) {
                start++;
            } else {
                startFound = true;
            }
        }
        String trimmed = text.subSequence(start, end + 1).toString();
        this.promptResult.confirm(trimmed);
    }
}
