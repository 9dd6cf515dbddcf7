/*
 * Runs a dismissable tutorial overlay: the phone image bobs 40 px up and the handle image 20 px
 * down, each reversing every second. Touching the handle pauses both loops, and dragging it
 * stretches the line image while lifting the host frame. A release below the start point slides
 * the frame away, removes the fragment and calls SampleVM.get().start(); any other release resumes
 * the loops. onCreateView injects the views, and onActivityCreated builds the animators that every
 * later callback uses.
 */
package com.welrorel.login.activity.entry;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class TutorialFragment extends Fragment {

    /**
     * Host container that the drag lifts and hide() slides away; setFrameLayout must supply it
     * before the handle is touched, since the move handler dereferences it.
     */
    private FrameLayout _frameLayout;

    public void setFrameLayout(FrameLayout value) {
        _frameLayout = value;
    }

    /**
     * Line image height and raw screen Y captured at touch-down; every move event measures from
     * these, not from the previous event.
     */
    private float _lineHeight;
    private float _startY;
    private ObjectAnimator _phoneAnim;
    private ObjectAnimator _handleAnim;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_tutorial, container, false);
        x.view().inject(this, content);
        return content;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _phoneAnim = ObjectAnimator.ofFloat(_phoneView, "translationY", 0, -40);
        _phoneAnim.setRepeatMode(ObjectAnimator.REVERSE);
        _phoneAnim.setRepeatCount(ObjectAnimator.INFINITE);
        _phoneAnim.setDuration(1000);
        _phoneAnim.start();

        _handleAnim = ObjectAnimator.ofFloat(_handlerView, "translationY", 0, 20);
        _handleAnim.setRepeatMode(ObjectAnimator.REVERSE);
        _handleAnim.setRepeatCount(ObjectAnimator.INFINITE);
        _handleAnim.setDuration(1000);
        _handleAnim.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        _phoneAnim.start();
        _handleAnim.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        _phoneAnim.end();
        _handleAnim.end();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _handleAnim.end();
        _phoneAnim.end();
    }

    @Event(value = R.id.tutorial_handler, type = View.OnTouchListener.class)
    private boolean onTouchHandler(View view, MotionEvent event) {
        // Returning true for every action keeps the later MOVE and UP events of the gesture coming
        // to this handler.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                MyFacade.get().sendUINotification("LoginUiLoadSample");
                _startY = event.getRawY();
                _lineHeight = _lineView.getHeight();
                _handleAnim.pause();
                _phoneAnim.pause();
                break;
            case MotionEvent.ACTION_UP: {
                float y = event.getRawY();
                // Any net downward travel, even a single pixel, dismisses; releasing at or above
                // the start resumes the loops and lets the line return to its content height.
                if (y > _startY) {
                    _handleAnim.end();
                    _phoneAnim.end();
                    hide();
                } else {
                    _handleAnim.resume();
                    _phoneAnim.resume();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _lineView.getLayoutParams();
                    lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    _lineView.setLayoutParams(lp);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getRawY();
                float absa = y - _startY;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _lineView.getLayoutParams();
                // Worked example: with a 200 px line, a first move 100 px down gives height 300
                // and sets the frame to -50. A next move at 120 px down reads the frame's prior
                // -50, so the height becomes 370 and the frame moves to -60.
                lp.height = (int) (_lineHeight + absa + Math.abs(_frameLayout.getY()));
                _lineView.setLayoutParams(lp);
                float yy = -(absa / 2);
                // Dragging above the start gives a positive value, clamped to 0 so the frame never
                // moves below its resting position.
                if (yy > 0)
                    yy = 0;
                _frameLayout.setY(yy);
            }
            break;
        }
        return true;
    }

    private void hide() {
        float ph = _frameLayout.getHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(_frameLayout, "translationY", _frameLayout.getY(), -ph);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FragmentManager fm = getFragmentManager();
                // The fragment may already be detached when the animation ends, leaving no
                // manager; commitAllowingStateLoss lets the removal run even after the activity
                // saved its state.
                if (fm != null) {
                    fm.beginTransaction().remove(TutorialFragment.this).commitAllowingStateLoss();
                }
                SampleVM.get().start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    @ViewInject(R.id.tutorial_page_3)
    private ImageView _lineView;

    @ViewInject(R.id.tutorial_page_4)
    private ImageView _phoneView;

    @ViewInject(R.id.tutorial_page_5)
    private ImageView _handlerView;
}
