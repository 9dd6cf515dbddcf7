package com.welrorel.home.activities.account;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Toast as on a device, where a null text shows an empty toast (Robolectric's shadow throws). */
@Implements(Toast.class)
public class NullTextToast extends ShadowToast {
    /**
     * Substitutes "" for a null text so the shadow records an empty toast instead of throwing.
     */
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
