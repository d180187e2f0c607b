/*
 * Full-screen subscription store dialog that offers a weekly plan and a yearly plan. On view
 * creation it registers a billing product-update listener, fills in prices and the discount from
 * the billing singleton, builds an auto-scrolling feature carousel, and shows a purchased panel if
 * premium is already owned. Each later product update repeats the price and purchase-state
 * refresh. A Timer advances the carousel every 3000 ms on the UI thread; touching the pager
 * cancels it, and releasing restarts it after 3000 ms. The listener and the timer are released in
 * onDestroyView, and onDismiss notifies the DismissListener before calling super.
 */
package com.zallevex.remotie.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zallevex.billing.K9Billing;
import com.zallevex.remotie.BaseDialogFragment;
import com.zallevex.remotie.R;
import com.zallevex.remotie.adapters.InfiniteRecyclerAdapter;
import com.zallevex.remotie.adapters.StoreFeatureModel;
import com.zallevex.remotie.tools.CustomTypefaceSpan;
import com.zallevex.remotie.tools.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StoreFragment extends BaseDialogFragment {
    /**
     * Fallback per-month text, used whenever either product's price or formatted price is missing.
     */
    public static final String DEFAULT_PER_MONTH = "$1,7";
    /**
     * Fallback discount percentage, used in the same missing-price case as DEFAULT_PER_MONTH.
     */
    public static final int DEFAULT_DISCOUNT = 80;
    public static String TAG = "StoreFragment";
    /**
     * Set by newInstance; onDismiss skips the call when it is null.
     */
    DismissListener dismissListener;
    /**
     * At most one live timer is kept, because scheduleFeaturesTimer always calls resetTimer before
     * creating a new one.
     */
    private Timer featuresTimer;
    public boolean isDiscoverMode = false;
    public boolean isWelcomeMode = false;
    private View btnWeekSelector;
    private View btnYearSelector;
    /**
     * Chooses which product id the continue button buys; the default true matches btnWeekSelector
     * being preselected in initViews.
     */
    private boolean isMultiStoreSubWeeklySelected = true;
    /**
     * Read by getTheme to pick between the two dialog styles.
     */
    private boolean withRightToLeftAnimation= false;
    /**
     * Created once and reused when the view is rebuilt, so the same adapter instance is set on
     * each new pager.
     */
    private InfiniteRecyclerAdapter storeFeaturesAdapter;

    /**
     * The listener may fire while no view exists; setPrices returns on a null view and
     * setPurchaseState skips its lookups, so a null getView() is tolerated.
     */
    private void initBillingController() {
        K9Billing.getInstance().addOnProductUpdateListener(() -> {
            // The refresh is skipped only when the fragment is both detached and being removed.
            if (isDetached() && isRemoving()) return;
            setPrices(getView());
            setPurchaseState(getView());
        });
    }




    /**
     * Builds the six feature cards, attaches them to the pager through the shared adapter, and
     * adds one dot tab per real card for the indicator.
     */
    private void initFeaturesViewPager(View view) {
        ViewPager2 pager = view.findViewById(R.id.features_viewpager);
        pager.setOffscreenPageLimit(4);
        TabLayout dotsIndicator = view.findViewById(R.id.dots_indicator);
        List<StoreFeatureModel> list = new ArrayList<>();
        list.add(new StoreFeatureModel(R.string.K9_STORE_TOUCHPAD, R.string.K9_STORE_USE_TOUCHPAD_SENSITIVITY, R.drawable.ic_feature_touchpad));
        list.add(new StoreFeatureModel(R.string.K9_STORE_KEYBOARD, R.string.K9_STORE_QUICK_TYPING_TV_BROWSER, R.drawable.ic_feature_keyboard));
        list.add(new StoreFeatureModel(R.string.K9_STORE_LAUNCH_APPS, R.string.K9_STORE_OPEN_LIST_OF_APPS, R.drawable.ic_feature_apps));
        list.add(new StoreFeatureModel(R.string.K9_STORE_PLAYBACK_CONTROL, R.string.K9_STORE_PLAY_PAUSE_REWIND, R.drawable.ic_feature_playback));
        list.add(new StoreFeatureModel(R.string.K9_STORE_COLORED_BUTTONS, R.string.K9_STORE_USE_COLORED_BUTTONS, R.drawable.ic_feature_colored));
        list.add(new StoreFeatureModel(R.string.K9_STORE_REMOVE_ADS, R.string.K9_STORE_YOUR_SUPPORT_ALLOW_US, R.drawable.ic_feature_remove_ads));

        if(storeFeaturesAdapter == null) {
            storeFeaturesAdapter = new InfiniteRecyclerAdapter(list);
        }
        pager.setAdapter(storeFeaturesAdapter);
        // Jumps without animation to the middle of InfiniteRecyclerAdapter.FAKE_FEATURES_SIZE,
        // which leaves positions on both sides of the start page.
        pager.setCurrentItem(InfiniteRecyclerAdapter.FAKE_FEATURES_SIZE / 2, false);

        // One tab per real feature, so the page-change callback can map any adapter position to a
        // dot with position % list.size().
        for (int i = 0; i < list.size(); i++) {
            dotsIndicator.addTab(dotsIndicator.newTab());
        }
        onInfinitePageChangeCallback(pager, dotsIndicator, list.size());
    }

    private void initViews(View view) {
        // Prices are set here from cached billing data and refreshed again by the product-update
        // listener.
        setPrices(view);
        initFeaturesViewPager(view);
        btnWeekSelector = view.findViewById(R.id.btn_week_selector);
        btnYearSelector = view.findViewById(R.id.btn_year_selector);

        // Buys the weekly or the yearly product according to the current flag; the dialog is
        // dismissed in the callback whether or not the purchase succeeded.
        view.findViewById(R.id.btn_continue).setOnClickListener(v -> {
            if (isMultiStoreSubWeeklySelected) {
                K9Billing.getInstance().makePurchase(getActivity(), "com.zallevex.remotie.subs.weekly", (success, message) -> {
                    dismiss();
                });
            }else{
                K9Billing.getInstance().makePurchase(getActivity(), "com.zallevex.remotie.subs.year", (success, message) -> {
                    dismiss();
                });
            }
        });


        btnWeekSelector.setSelected(true);

        view.findViewById(R.id.btn_close).setOnClickListener(v -> {
            if (getActivity() == null) return;
            dismiss();

        });

        // The two containers update the flag and both selectors together, so exactly one plan
        // appears selected at any time.
        view.findViewById(R.id.week_container).setOnClickListener(v -> {
            isMultiStoreSubWeeklySelected = true;
            btnWeekSelector.setSelected(true);
            btnYearSelector.setSelected(false);
        });
        view.findViewById(R.id.year_container).setOnClickListener(v -> {
            isMultiStoreSubWeeklySelected = false;
            btnWeekSelector.setSelected(false);
            btnYearSelector.setSelected(true);
        });

        view.findViewById(R.id.tv_policy).setOnClickListener(v -> {
            Utils.openUrl(getContext(), "https://vendor.example/privacy/");
        });
        view.findViewById(R.id.tv_terms).setOnClickListener(v -> {
            Utils.openUrl(getContext(), "https://vendor.example/terms");
        });
    }


    /**
     * Fields are assigned directly on the new instance before it is returned.
     */
    public static StoreFragment newInstance(boolean isDiscoverMode, boolean isWelcomeMode, boolean withRightToLeftAnimation, DismissListener dismissListener) {
        StoreFragment storeFragment = new StoreFragment();
        storeFragment.dismissListener = dismissListener;
        storeFragment.isDiscoverMode = isDiscoverMode;
        storeFragment.isWelcomeMode = isWelcomeMode;
        storeFragment.withRightToLeftAnimation = withRightToLeftAnimation;
        return storeFragment;
    }

    /**
     * Keeps the dots in step with the pager; for example, with six items, position 15 selects tab
     * 15 % 6 = 3. It also pauses auto-scroll while the user is touching the pager.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void onInfinitePageChangeCallback(ViewPager2 viewPager, TabLayout indicator, int itemsSize) {
        if (viewPager == null) return;
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                indicator.selectTab(indicator.getTabAt(position % itemsSize));
            }
        });
        // If the pager has no first child yet, only dot syncing is installed and touches do not
        // pause the timer.
        if (viewPager.getChildAt(0) == null) return;

        // The listener goes on ViewPager2's first child, its internal RecyclerView, and returns
        // false so that swipes are still handled normally.
        viewPager.getChildAt(0).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // user let go of view
                scheduleFeaturesTimer(getView(), 3000);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // user pressed
                resetTimer();
            }
            return false;
        });
    }

    /**
     * Cancel stops future runs, purge drops the cancelled task, and setting the field to null lets
     * the next schedule start fresh.
     */
    private void resetTimer() {
        if (featuresTimer != null) {
            featuresTimer.cancel();
            featuresTimer.purge();
            featuresTimer = null;
        }
    }

    /**
     * The first advance runs after delay ms and then repeats every 3000 ms. The view must be
     * non-null because findViewById is called on it.
     */
    private void scheduleFeaturesTimer(View view, long delay) {
        final ViewPager2 pager = view.findViewById(R.id.features_viewpager);
        resetTimer();
        featuresTimer = new Timer();
        TimerTask timerTask = new TimerTask() {


            private static void scrollViewPager(ViewPager2 viewpager) {
                // Moves to the next position (current + 1), passing 1000 and the pager width to
                // Utils.setCurrentItem.
                Utils.setCurrentItem(viewpager, (viewpager.getCurrentItem() + 1), 1000, viewpager.getWidth());
            }

            @Override
            public void run() {

                // Runs on the Timer thread and only acts while the fragment is visible; the page
                // change is posted to the UI thread because views may only be touched there.
                if (pager != null && isVisible()) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> scrollViewPager(pager));
                }
            }
        };
        featuresTimer.scheduleAtFixedRate(timerTask, delay, 3000);
    }

    /**
     * Uses formatted price strings, which fall back to default resources, for the labels, and raw
     * micros for the arithmetic. If any value is missing, the fixed fallback discount and
     * per-month text are shown instead.
     */
    private void setPrices(View view) {
        if (view == null) return;
        TextView price = view.findViewById(R.id.tv_price_weekly);
        TextView priceYear = view.findViewById(R.id.tv_price_year);
        TextView pricePerMonth = view.findViewById(R.id.tv_description_year);
        TextView discount = view.findViewById(R.id.tv_discount);


        String weeklyPriceString = K9Billing.getInstance().getPrettyPrice("com.zallevex.remotie.subs.weekly" ,
                getString(R.string.default_week_price));
        String yearPriceString = K9Billing.getInstance().getPrettyPrice("com.zallevex.remotie.subs.year",
                getString(R.string.default_year_price));

        if (weeklyPriceString != null)
            setShopPriceHighlightMultiStore(price, weeklyPriceString, getString(R.string.K9_STORE_PER_WEEK));
        if (yearPriceString != null)
            setShopPriceHighlightMultiStore(priceYear, yearPriceString, getString(R.string.K9_STORE_PER_YEAR));

        Long weeklyPrice = K9Billing.getInstance().getPriceMicros("com.zallevex.remotie.subs.weekly");
        Long yearPrice = K9Billing.getInstance().getPriceMicros("com.zallevex.remotie.subs.year");

        if (weeklyPrice == null || yearPrice == null || yearPriceString == null || weeklyPriceString == null) {
            String discountPercent = getString(R.string.K9_STORE_DISCOUNT_PERCENTAGES_S, Integer.toString(DEFAULT_DISCOUNT));
            pricePerMonth.setText(getString(R.string.K9_STORE_ONLY_S_MONTH, DEFAULT_PER_MONTH));
            discount.setText(discountPercent);
            return;
        }

        // The yearly price is compared with 52 weekly payments. For example, weekly 2,990,000 and
        // yearly 29,990,000 micros give 29.99 / 155.48 = 0.193, then 1 − 0.193 = 0.807, which
        // rounds to 81.
        int discountPercent = Math.round((1 - yearPrice / ((float) weeklyPrice * 52)) * 100);
        discount.setText(getString(R.string.K9_STORE_DISCOUNT_PERCENTAGES_S, Integer.toString(discountPercent)));

        // Micros are divided by 1,000,000 and then by 12; for example, 29,990,000 gives 2.499,
        // which "#.#" formats as "2.5", so the text reads "$ 2.5" when the yearly string is
        // "$29.99".
        float perMonthPrice = (((float) yearPrice) / 1000000) / 12;
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        pricePerMonth.setText(getString(R.string.K9_STORE_ONLY_S_MONTH, getCurrency(yearPriceString) + " " + decimalFormat.format(perMonthPrice)));
    }

    /**
     * Does nothing unless premium is owned; otherwise it shows the purchased container and wires
     * its close button. A null view leaves both lookups null, so nothing further happens.
     */
    private void setPurchaseState(View view) {
        boolean isPurchased = K9Billing.getInstance().isPremiumPurchased();
        if(!isPurchased) return;

        View premiumCloseButton = null;
        View containerPremiumPurchased = null;
        if (view != null) {
            premiumCloseButton = view.findViewById(R.id.btn_close_purchased);
            containerPremiumPurchased = view.findViewById(R.id.container_premium_purchased);
        }

        if (premiumCloseButton != null)
            premiumCloseButton.setOnClickListener(view1 -> {
                if (getActivity() == null) return;
                dismiss();
            });

        if (containerPremiumPurchased != null)
            containerPremiumPurchased.setVisibility(View.VISIBLE);


    }

    /**
     * Strips digits, dots, commas and whitespace, leaving only the symbol part; for example, "US$
     * 29.99" becomes "US$".
     */
    public String getCurrency(String price) {
        return price.replaceAll("[\\d.,\\s]", "");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the update listener and stops the timer so neither runs against a destroyed
        // view.
        K9Billing.getInstance().removeProductUpdateListener();
        resetTimer();
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The listener is notified before super.onDismiss runs.
        if (dismissListener != null) dismissListener.onDismissed();
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The update listener is registered before the views are filled, so later product updates
        // refresh them.
        initBillingController();
        initViews(view);
        setPurchaseState(view);
        // schedule pager swipes
        scheduleFeaturesTimer(view, 0);
    }

    /**
     * Writes "price per-text", styles the whole string bold and white, then lays a normal-weight
     * grey pair of spans over the suffix. For example, "$2.99 per week" gives startFrom 6, which
     * covers "per week".
     */
    public void setShopPriceHighlightMultiStore(TextView priceTextView, String weekPrice, String perMsg) {
        priceTextView.setText(weekPrice + " " + perMsg);
        int startFrom = weekPrice.length() + 1;


        Spannable spannable = new SpannableString(priceTextView.getText());
        Typeface font = Typeface.create("sans-serif", Typeface.BOLD);

        spannable.setSpan(new CustomTypefaceSpan(font), 0, priceTextView.getText().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(priceTextView.getContext(), R.color.white)),
                0, priceTextView.getText().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Typeface font2 = Typeface.create("sans-serif", Typeface.NORMAL);
        spannable.setSpan(new CustomTypefaceSpan(font2), startFrom, priceTextView.getText().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(priceTextView.getContext(), R.color.grey_1)),
                startFrom, priceTextView.getText().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        priceTextView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    @Override
    public int getTheme() {
        // Chooses the right-to-left style when the flag passed to newInstance is true, and the
        // full-screen style otherwise.
        if(withRightToLeftAnimation)
        return R.style.RightToLeftDialogWithAnimation;
        else return R.style.FullScreenDialogWithAnimation;
    }

}
