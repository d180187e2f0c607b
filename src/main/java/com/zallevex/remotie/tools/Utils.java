/*
 * Static helpers shared across screens: view animations, intents for email, store, browser and app
 * launch, unit conversion, swipe-direction classification and a model check against a
 * remote-config list. The animation helpers share the public step timings and scale.
 * movingLeftRightAnimation chains addStep calls in a loop that ends only when the caller sets the
 * view's tag to ANIMATION_STOP. openAppOrPlayStore falls back to openPlayStore. setCurrentItem
 * scrolls a ViewPager2 by hand, then lets it settle on the target page.
 */
package com.zallevex.remotie.tools;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.connectsdk.device.ConnectableDevice;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zallevex.remotie.Constants;
import com.zallevex.remotie.R;

public class Utils {

    public static String ANIMATION_RUNNING    = "animation_running";
    public static String ANIMATION_STOP       = "animation_stop";
    /**
     * Each loop step waits STEP_DELAY and then animates for STEP_DURATION_LONG, so one step takes
     * 900 ms and a four-step cycle takes 3600 ms.
     */
    public static long   STEP_DELAY           = 200; //ms
    public static long   STEP_DURATION_LONG   = 700; //ms
    public static float  minScaleSize         = 0.67f;

    /**
     * Scale and translationX go to absolute targets, so repeated calls do not add up. The runnable
     * is the end action, which is skipped on cancel; a null view returns without running it, which
     * ends any chain.
     */
    public static void addStep(final View view, final float value, final float scale, final long startDelay, Runnable runnable) {
        if (view == null) {
            return;
        }
        view.animate()
            .setStartDelay(startDelay)
            .scaleX(scale)
            .scaleY(scale)
            .translationX(value).setDuration(STEP_DURATION_LONG).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(runnable);
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits handlers to email apps. Nothing starts when
     * none resolves, so startActivity never gets an intent that nothing can handle.
     */
    public static void composeEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, Constants.FEEDBACK_EMAILS);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject, "1.4.7"));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * The result is truncated: 10 dp at system density 2.625 gives 26.25, returned as 26.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public enum Direction {UP, DOWN, LEFT, RIGHT, UNKNOWN}

    public static Direction getSlope(float x1, float y1, float x2, float y2) {
        // y1 - y2 flips the downward screen y axis, so upward moves give positive degrees: (0,100)
        // to (0,0) gives 90, hence UP, and equal points give 0, hence RIGHT. Exactly 135 returns
        // UP before the LEFT test runs.
        double angle = (Math.toDegrees(Math.atan2(y1 - y2, x2 - x1)));
        if (angle > 45 && angle <= 135) {
            // top
            return Direction.UP;
        }
        if (angle >= 135 && angle <= 180 || angle < -135 && angle >= -180) {
            // left
            return Direction.LEFT;
        }
        if (angle <= -45 && angle >= -135) {
            // down
            return Direction.DOWN;
        }
        if (angle > -45 && angle <= 45) {
            // right
            return Direction.RIGHT;
        }
        // The ranges cover every angle from -180 to 180, so UNKNOWN comes only from NaN input.
        return Direction.UNKNOWN;
    }

    public static long convertHoursToMilliseconds(long hour) {
        return hour * 60 * 60 * 1000;
    }

    /**
     * Check if current connected device is invalid
     *
     * @return true if the device is invalid or does not contain a model name, false if it is valid
     */
    public static boolean invalidDevice(ConnectableDevice device, FirebaseRemoteConfig remoteConfig) {
        if (device == null) {
            return true;
        }
        String deviceName = device.getModelName();
        if (deviceName == null || deviceName.length() == 0) return true;
        deviceName = deviceName.toUpperCase();
        String invalidModelsList = remoteConfig.getString("prod_tv_validate_model_list");
        if (invalidModelsList.length() == 0) return false;
        // Spaces are removed and both sides are upper-cased, so matching is a case-insensitive
        // substring test: the list "ab, CD" and the model "xcd-1" give true via "CD". An entry
        // left empty, as in ",A", matches any name.
        String[] invalidModels = invalidModelsList.replaceAll(" ", "").split(",");
        for (String compareString: invalidModels) {
            if (deviceName.contains(compareString.toUpperCase())) {
                return true;
            }
        }
        return false;
    }


    public static void movingLeftRightAnimation(View childView, int fragmentWidth, int logoSize) {
        if (childView == null) {
            return;
        }
        // With fragmentWidth 1000 and logoSize 200, step is 400: the view moves 400 px right, back
        // to 0, 400 px left, back to 0, then restarts.
        float step = fragmentWidth / 2f - logoSize / 2f;
        // Each end action reads the tag, so the tag must be set before the first call, and a stop
        // takes effect at the next step boundary. The restart runs from an end action, so the
        // stack does not grow.
        addStep(childView, step, minScaleSize, STEP_DELAY, () -> {
            // check if the animation was stopped
            if (childView.getTag().equals(ANIMATION_STOP)) {
                return;
            }

            addStep(childView, 0f, 1f, STEP_DELAY, () -> {
                // check if the animation was stopped
                if (childView.getTag().equals(ANIMATION_STOP)) {
                    return;
                }

                addStep(childView, -step, minScaleSize, STEP_DELAY, () -> {
                    // check if the animation was stopped
                    if (childView.getTag().equals(ANIMATION_STOP)) {
                        return;
                    }

                    addStep(childView, 0f, 1f, STEP_DELAY, () -> {
                        // check if the animation was stopped
                        if (childView.getTag().equals(ANIMATION_STOP)) {
                            return;
                        }

                        movingLeftRightAnimation(childView, fragmentWidth, logoSize);
                    });
                });
            });
        });
    }



    public static void openAppOrPlayStore(Context context, String packageName) {
        Intent intent = null;
        try {
            // A null result, for a package that is not installed or has no launch entry, leads to
            // the store, as does any exception.
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {

        }
        if (intent == null) {
            openPlayStore(context, packageName);
        } else {
            context.startActivity(intent);
        }
    }

    public static void openPlayStore(Context context, String applicationPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationPackageName));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void openPrivacyPolicy(Context context) {
        Uri webpage = Uri.parse("https://remote-app.example/privacy/");

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void openUrl(Context context, String url) {
        if (context == null) return;
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://" + url;
        }
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void setCurrentItem(final ViewPager2 viewPager, int item, long duration,int sliderWidth) {
        // Pixels to drag are the page width times the page distance: from page 1 to page 3 with
        // sliderWidth 500 the animator runs 0 to 1000. Moving backwards gives a negative total.
        ValueAnimator pxToDrag = ValueAnimator.ofInt(0, sliderWidth * (item - viewPager.getCurrentItem()));
        final int[] previousValue = new int[1];
        previousValue[0] = 0;
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        pxToDrag.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int currentValue = (int) animator.getAnimatedValue();
                // Only the delta since the last frame is scrolled, so all scrolls together equal
                // the animator's end value.
                recyclerView.scrollBy(currentValue - previousValue[0], 0);
                previousValue[0] = currentValue;
            }
        });
        pxToDrag.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // The pager is then told the target item so its state matches the screen, and the
                // page transformer reruns after layout. Cancelling the animator also reaches this
                // method.
                viewPager.setCurrentItem(item, true);
                viewPager.post(viewPager::requestTransform);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        pxToDrag.setInterpolator(new PathInterpolator(0.8f,0,0.35f,1));
        pxToDrag.setDuration(duration);
        pxToDrag.start();

    }
}
