package com.welrorel.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Opens a screen as the app opens it and checks that its key views are shown. */
public final class Screens {
    private Screens() {
    }

    /** The intent the app builds with new Intent(context, cls), extras given as name, value pairs. */
    public static Intent intent(Class<? extends Activity> cls, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Extras come as name, value pairs. Any value that is not Boolean, Integer or Double is
        // cast to String, so other types throw.
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            String k = (String) extras[i];
            if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
            else if (v instanceof Integer) intent.putExtra(k, (Integer) v);
            else if (v instanceof Double) intent.putExtra(k, (Double) v);
            else intent.putExtra(k, (String) v);
        }
        return intent;
    }

    /** Creates, starts and resumes the screen, lets it settle, and checks the given views are shown. */
    public static <T extends Activity> T open(Intent intent, int... shownIds) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets posted work and short requests finish before the views are checked.
        AppDriver.idle(200);
        assertShown(activity.getWindow().getDecorView(), shownIds);
        return activity;
    }

    /** Taps the view as a user does and opens the screen the app starts, checking its views are shown. */
    public static Activity tap(Activity from, int id, int... shownIds) throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The drain above makes follow return the screen this tap starts, not an earlier one.
        Thread.sleep(350); // xUtils drops a click that comes within 300 ms of the one before
        // performClick is true only if a click listener ran.
        assertTrue(from.findViewById(id).performClick());
        Activity next = AppDriver.follow(5000);
        AppDriver.idle(200);
        assertShown(next.getWindow().getDecorView(), shownIds);
        return next;
    }

    /** Each given fragment class is in the screen, with its view shown. */
    @SafeVarargs
    public static void assertFragmentsShown(Activity activity, Class<? extends Fragment>... classes) {
        for (Class<? extends Fragment> cls : classes) {
            assertTrue(cls.getSimpleName() + " not in " + activity,
                    shownIn(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), cls));
        }
    }

    /** Whether a fragment of cls, or one nested in a fragment's child manager, is shown. */
    private static boolean shownIn(List<Fragment> fragments, Class<? extends Fragment> cls) {
        boolean found = false;
        for (Fragment f : fragments) {
            // A fragment whose view is not yet created does not count as shown.
            if (cls.isInstance(f) && f.getView() != null) {
                assertShown(f.getView());
                found = true;
            }
            // The search goes on after a match, so every matching fragment is checked, nested ones
            // too.
            if (f.isAdded() && shownIn(f.getChildFragmentManager().getFragments(), cls)) {
                found = true;
            }
        }
        return found;
    }

    public static void assertShown(View root, int... ids) {
        // The root must itself be shown, even when no ids are given.
        assertTrue(root.isShown());
        for (int id : ids) {
            View v = root.findViewById(id);
            assertNotNull(root.getResources().getResourceEntryName(id), v);
            assertTrue(root.getResources().getResourceEntryName(id) + " not shown", v.isShown());
        }
    }

    public static void assertShown(Dialog dialog, int... ids) {
        assertTrue(dialog.isShowing());
        assertShown(dialog.getWindow().getDecorView(), ids);
    }
}
