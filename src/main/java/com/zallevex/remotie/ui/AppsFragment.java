/*
 * Shows the connected device's launcher apps in a RecyclerView. The list is requested once the
 * view exists. Tapping an entry launches that app on the device for premium users, or opens the
 * store screen for others. Nothing is requested when no launcher is available, and request errors
 * are ignored.
 */
package com.zallevex.remotie.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.zallevex.billing.K9Billing;
import com.zallevex.remotie.BaseFragment;
import com.zallevex.remotie.R;
import com.zallevex.remotie.adapters.AppsAdapterRv;
import com.zallevex.remotie.tools.FirebaseEventsHelper;

import java.util.List;

public class AppsFragment extends BaseFragment {

    private RecyclerView    appsRecyclerView;
    private AppsAdapterRv   appsAdapterRv;

    private void initContent(View view) {

        appsRecyclerView = view.findViewById(R.id.rv_apps);

        // Without a launcher no request is made and the list stays empty.
        if (getLauncher() != null) {

            getLauncher().getAppList(new Launcher.AppListListener() {
                @Override
                public void onSuccess(List<AppInfo> appInfoList) {
                    // The reply can arrive after the fragment was removed, hidden or detached; it
                    // is dropped then, so no view is touched.
                    if (isRemoving() || isHidden() || getContext() == null) {
                        return;
                    }

                    // The adapter is built from the list received for each new view. A later
                    // success for the same view does not pass its list on; it only triggers a redraw.
                    if (appsAdapterRv == null || appsRecyclerView.getAdapter() == null) {
                        appsAdapterRv = new AppsAdapterRv(appInfoList, (pos, mInfo) -> {
                            selectApp(pos, mInfo);
                        });
                    }

                    if (appsRecyclerView.getAdapter() == null) {
                        appsRecyclerView.setAdapter(appsAdapterRv);
                    } else {
                        appsAdapterRv.notifyDataSetChanged();
                    }

                }

                @Override
                public void onError(ServiceCommandError err) {}
            });

        }

    }

    // launch the app by info
    private void launchApp(AppInfo mInfo) {
        // With null parameters and a null listener, the launch result is not reported back.
        getLauncher().launchAppWithInfo(mInfo, null, null);
    }
    private void selectApp(int pos, AppInfo mInfo) {
        // Non-premium users are sent to the store screen instead of launching anything.
        if (!K9Billing.getInstance().isPremiumPurchased()) {
            getNavigationActivity().showStoreFragment();
            return;
        }

        launchApp(mInfo);
    }

    public static AppsFragment newInstance() {
        return new AppsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // send analytics
        FirebaseEventsHelper.sendApplicationsScreenEvent(getFirebaseAnalytics());

        // Runs after the analytics event and before the toolbar title is set; the list fills in
        // later, when the launcher replies.
        initContent(view);

        setToolbarTitle(getString(R.string.K9_GLOBAL_APPLICATIONS));
    }
}
