/*
 * Builds a chain of animations as ordered groups: animators within a group run together, and
 * groups run one after another. Builder calls add to the last group. start wraps each non-empty
 * group in an AnimatorSet with the shared duration and interpolator, plays those sets in sequence,
 * and calls the end listener when all finish. Each static helper creates a fresh instance for one
 * common effect, and startShaking and endShaking keep one endless rotation per view in a weak map.
 */
package com.welrorel.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Builds an AnimatorSet in groups: play/playWith add to the current group (run together),
 * playWithAfterTheLast starts a new group that runs after the previous one.
 */
public class MyAnimatorSetHelper {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Applied to every group at start, so each group lasts this long plus any start delays of its
     * animators.
     */
    private long _duration = 300;
    private TimeInterpolator _interpolator;
    /**
     * New animators join the last list.
     */
    private List<List<Animator>> _groups = new ArrayList<>();
    private AnimatorSet _set;
    private OnAnimationEndListener _listener;
    private boolean _running = false;

    /**
     * Cancels a running set and clears the groups and listener; duration and interpolator are
     * kept, so a reused helper keeps its last settings.
     */
    public MyAnimatorSetHelper refresh() {
        if (_set != null && _set.isRunning()) {
            _set.cancel();
        }
        _set = null;
        _listener = null;
        _groups = new ArrayList<>();
        _groups.add(new ArrayList<Animator>());
        return this;
    }

    public MyAnimatorSetHelper setDuration(long duration) {
        _duration = duration;
        return this;
    }

    public MyAnimatorSetHelper setTimeInterpolator(TimeInterpolator interpolator) {
        _interpolator = interpolator;
        return this;
    }

    private List<Animator> current() {
        // Adds the first group lazily, so builder calls work even without refresh.
        if (_groups.isEmpty()) {
            _groups.add(new ArrayList<Animator>());
        }
        return _groups.get(_groups.size() - 1);
    }

    public MyAnimatorSetHelper play(Animator animator) {
        current().add(animator);
        return this;
    }

    public MyAnimatorSetHelper playWith(Animator... animators) {
        for (Animator a : animators) {
            current().add(a);
        }
        return this;
    }

    public MyAnimatorSetHelper playWithAfterTheLast(Animator... animators) {
        // An empty last group is reused rather than followed by another, so leading or repeated
        // calls add no empty step.
        if (!current().isEmpty()) {
            _groups.add(new ArrayList<Animator>());
        }
        return playWith(animators);
    }

    public MyAnimatorSetHelper playWith3AfterTheLast(Animator a1, Animator a2, Animator a3) {
        return playWithAfterTheLast(a1, a2, a3);
    }

    public MyAnimatorSetHelper setOnAnimationEndListener(OnAnimationEndListener listener) {
        _listener = listener;
        return this;
    }

    public void start() {
        List<Animator> sequence = new ArrayList<>();
        for (List<Animator> group : _groups) {
            // Empty groups are skipped, so no zero-length step sits in the sequence.
            if (group.isEmpty()) continue;
            AnimatorSet together = new AnimatorSet();
            together.playTogether(group);
            together.setDuration(_duration);
            if (_interpolator != null) together.setInterpolator(_interpolator);
            sequence.add(together);
        }
        _set = new AnimatorSet();
        _set.playSequentially(sequence);
        // The listener is captured now, so a later refresh or setOnAnimationEndListener does not
        // change who this run notifies.
        final OnAnimationEndListener listener = _listener;
        _set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // AnimatorSet also calls onAnimationEnd after cancel, so _running is cleared and
                // the listener fires then too.
                _running = false;
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        _running = true;
        _set.start();
    }

    public void end() {
        if (_set != null) _set.end();
    }

    public void cancel() {
        if (_set != null) _set.cancel();
    }

    public boolean isRunning() {
        return _running;
    }

    /** Scales the view to big, then to small, then back to 1, each step a third of the duration. */
    public static void shake(View view, float big, float small, long duration, OnAnimationEndListener listener) {
        // Three groups of duration/3 each: for example, 300 ms gives 100 ms to grow, 100 to shrink
        // and 100 to settle. Each single-value ofFloat animates from the current scale.
        new MyAnimatorSetHelper().refresh().setDuration(duration / 3)
                .playWith(ObjectAnimator.ofFloat(view, "scaleX", big), ObjectAnimator.ofFloat(view, "scaleY", big))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(view, "scaleX", small), ObjectAnimator.ofFloat(view, "scaleY", small))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(view, "scaleX", 1f), ObjectAnimator.ofFloat(view, "scaleY", 1f))
                .setOnAnimationEndListener(listener)
                .start();
    }

    /** Lifts both views by height and drops them back. */
    public static void jump(View view, View label, int height, long duration, OnAnimationEndListener listener) {
        // Two halves: the first moves up by height from 0, the second moves from wherever the view
        // is back to 0.
        new MyAnimatorSetHelper().refresh().setDuration(duration / 2)
                .playWith(ObjectAnimator.ofFloat(view, "translationY", 0, -height),
                        ObjectAnimator.ofFloat(label, "translationY", 0, -height))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(view, "translationY", 0),
                        ObjectAnimator.ofFloat(label, "translationY", 0))
                .setOnAnimationEndListener(listener)
                .start();
    }

    public static void alphaShow(View view, long duration) {
        // Made visible first so the fade-in can be seen; alpha starts at 0 whatever its current
        // value.
        view.setVisibility(View.VISIBLE);
        new MyAnimatorSetHelper().refresh().setDuration(duration)
                .play(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)).start();
    }

    public static void alphaHide(final View view, long duration) {
        new MyAnimatorSetHelper().refresh().setDuration(duration)
                .play(ObjectAnimator.ofFloat(view, "alpha", 1f, 0f))
                .setOnAnimationEndListener(new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        // Set to GONE only after the fade completes or is cancelled.
                        view.setVisibility(View.GONE);
                    }
                }).start();
    }

    public static void alphaDismiss(final View view, long duration, long delay) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        // The fade waits for this delay before it starts, on top of its duration.
        animator.setStartDelay(delay);
        new MyAnimatorSetHelper().refresh().setDuration(duration).play(animator)
                .setOnAnimationEndListener(new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        view.setVisibility(View.GONE);
                        // Alpha is reset to 1 so a later plain VISIBLE shows the view fully.
                        view.setAlpha(1f);
                    }
                }).start();
    }

    /** Fades the text view out, swaps its text and fades it back in. */
    public static void alphaChangeText(final TextView view, final CharSequence text, final long duration) {
        new MyAnimatorSetHelper().refresh().setDuration(duration / 2)
                .play(ObjectAnimator.ofFloat(view, "alpha", 0f))
                .setOnAnimationEndListener(new OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        // The text swaps at zero alpha, then a second helper fades it back in over
                        // the other half of the duration.
                        view.setText(text);
                        new MyAnimatorSetHelper().refresh().setDuration(duration / 2)
                                .play(ObjectAnimator.ofFloat(view, "alpha", 1f)).start();
                    }
                }).start();
    }

    /**
     * Weak keys let views that are gone be released along with their entries.
     */
    private static final WeakHashMap<View, Animator> _shaking = new WeakHashMap<>();

    /** Rocks the view left and right until endShaking. */
    public static void startShaking(View view) {
        // Stops any earlier shake first, so only one animator runs per view.
        endShaking(view);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", -2f, 2f);
        // 120 ms per swing between -2 and 2 degrees, reversing forever.
        animator.setDuration(120);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        _shaking.put(view, animator);
        animator.start();
    }

    public static void endShaking(View view) {
        Animator animator = _shaking.remove(view);
        if (animator != null) {
            animator.cancel();
        }
        // Rotation is reset even when the view was not shaking.
        view.setRotation(0f);
    }
}
