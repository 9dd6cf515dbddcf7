package com.welrorel.home.activities;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrorel.host.AppDriver;

import org.robolectric.shadows.ShadowDialog;

/** Steps the people job tests share: find and tap a view by its text, read the top dialog. */
final class PeopleSteps {
    /**
     * Static helpers only.
     */
    private PeopleSteps() {
    }

    /** Taps a view as a user does: xUtils drops a click that comes within 300 ms of the one before. */
    static void tap(View view) {
        // 350 ms clears the 300 ms window after any earlier tap in the test.
        AppDriver.idle(350);
        // performClick returns false when no click listener is set, so a tap on a dead view fails
        // here and not at a later wait.
        if (!view.performClick()) throw new AssertionError("nothing handles the tap");
        // Lets the work the click posts run before the next step.
        AppDriver.idle(50);
    }

    /** The visible view under root whose text is text, or null. */
    static TextView withText(View root, String text) {
        // A hidden subtree is skipped whole, so a copy of the text on a page that is not shown is
        // never returned.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The views under root with the given id, in tree order (pages of a pager hold the same ids). */
    static java.util.List<View> allById(View root, int id) {
        java.util.List<View> found = new java.util.ArrayList<>();
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(allById(((ViewGroup) root).getChildAt(i), id));
        return found;
    }

    /** The view with the given id under root that is shown on screen, or null. */
    static View shown(View root, int id) {
        // The first copy on screen wins; null when every copy is hidden.
        for (View v : allById(root, id)) if (v.isShown()) return v;
        return null;
    }

    /** Taps the view showing text in the latest dialog. */
    static void tapInDialog(String text) {
        // A dialog must have been shown earlier in the test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = withText(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError(text + " not in the dialog");
        tap(view);
    }
}
