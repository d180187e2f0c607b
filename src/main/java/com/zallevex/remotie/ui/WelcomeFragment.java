/*
 * Welcome screen that runs a left-right moving circle as a loading animation until
 * revealContinueButton is called. That call stops and hides the circle, then uses a circular
 * reveal centred on the circle's last position to show the continue button. Tapping the button
 * notifies the DismissListener.
 */
package com.zallevex.remotie.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.zallevex.remotie.BaseFragment;
import com.zallevex.remotie.R;
import com.zallevex.remotie.tools.LogUtils;
import com.zallevex.remotie.tools.Utils;

public class WelcomeFragment extends BaseFragment {
    public static String TAG = "WelcomeFragment";
    DismissListener dismissListener;

    public static WelcomeFragment newInstance(DismissListener dismissListener) {
        WelcomeFragment welcomeFragment = new WelcomeFragment();
        welcomeFragment.dismissListener = dismissListener;
        return welcomeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startLoadingAnimation(view);

    }


    /**
     * Marks the circle with the ANIMATION_STOP tag, wires the continue button, and runs the reveal
     * from the Utils.addStep callback. It returns early when the fragment is detached or the view
     * or button is missing.
     */
    public void revealContinueButton() {
        if (isDetached()) return;

        if (getView() == null) return;
        View viewEllipseImage = getView().findViewById(R.id.view_circle);
        viewEllipseImage.clearAnimation();
        viewEllipseImage.setTag(Utils.ANIMATION_STOP);


        View viewActionReveal = getView().findViewById(R.id.btn_continue);
        if (viewActionReveal == null) return;
        viewActionReveal.setOnClickListener(v -> {
            if (dismissListener != null) dismissListener.onDismissed();
        });

        // start the reveal animation and hide the circle
        Utils.addStep(viewEllipseImage, 0f, 1f, 0, () -> {
                    startAnimationSafely(viewActionReveal, viewEllipseImage);
                }
        );
    }

    /**
     * The centre is read after GONE is set but before any new layout pass, so it still reflects
     * the circle's last position. For example, x = 100 and width = 40 give cx = 120.
     */
    public void startAnimationSafely(View viewActionReveal, View viewEllipseImage) {
        try {
            if (isDetached()) return;
            viewEllipseImage.setVisibility(View.GONE);
            int cx = (int) viewEllipseImage.getX() + viewEllipseImage.getWidth() / 2;
            int cy = (int) viewEllipseImage.getY() + viewEllipseImage.getHeight() / 2;

            // The circular reveal is only created for views that are attached to the window;
            // otherwise the method returns without animating.
            if (!ViewCompat.isAttachedToWindow(viewActionReveal) || !ViewCompat.isAttachedToWindow(viewEllipseImage)) return;

            // get the final radius for the clipping circle
            int finalRadius = Math.max(viewActionReveal.getWidth(), viewActionReveal.getHeight()) / 2;

            // create the animator for this view (the start radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(viewActionReveal, cx, cy, 0, finalRadius);

            // The reveal waits 100 ms and then runs for 500 ms.
            anim.setStartDelay(100);
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The button becomes visible only when the reveal starts, so it does not
                    // appear before the animation.
                    viewActionReveal.setVisibility(View.VISIBLE);
                }
            });
            // make the view visible and start the animation
            anim.start();
        } catch (Exception e) {
            // Any exception from the animation setup is logged and swallowed.
            LogUtils.LOGV("View is detached");
        }
    }

    //animate the loading
    public void startLoadingAnimation(View view) {
        // Tags the circle with ANIMATION_RUNNING before starting the movement, and does nothing
        // when the fragment is detached.
        if (isDetached()) return;
        View ellipseImageView = view.findViewById(R.id.view_circle);
        ellipseImageView.setTag(Utils.ANIMATION_RUNNING);
        Utils.movingLeftRightAnimation(ellipseImageView, Utils.dpToPx(320), Utils.dpToPx(32));
    }

}
