/*
 * Wraps the system input method service to show or hide the soft keyboard; each call to get makes
 * a new wrapper.
 */
package com.melnedor;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Shows or hides the soft keyboard for one input view. */
public class KeyboardHelper {

    /**
     * May be null, and then show and hide do nothing.
     */
    private final InputMethodManager _imm;

    private KeyboardHelper(Context context) {
        _imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static KeyboardHelper get(Context context) {
        return new KeyboardHelper(context);
    }

    public void show(View view) {
        if (view == null || _imm == null) {
            return;
        }
        // The view takes focus first, since the keyboard is shown for the focused view.
        view.requestFocus();
        _imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hide(View view) {
        if (view == null || _imm == null) {
            return;
        }
        _imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
