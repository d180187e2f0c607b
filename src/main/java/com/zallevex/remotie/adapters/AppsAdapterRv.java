/*
 * Shows a list of apps by name in a RecyclerView and reports a tapped row's position and AppInfo
 * to an ItemListener. The list is stored as the caller passed it, so the caller's later changes
 * appear only after the adapter is notified.
 */
package com.zallevex.remotie.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.core.AppInfo;
import com.zallevex.remotie.R;

import java.util.List;

public class AppsAdapterRv extends RecyclerView.Adapter<AppsAdapterRv.ViewHolder> {

    private final List<AppInfo> appInfoList;
    protected ItemListener itemListener;

    public AppsAdapterRv(List<AppInfo> appInfoList,
                         ItemListener itemListener) {
        this.appInfoList = appInfoList;
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        return appInfoList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppInfo app = appInfoList.get(position);
        holder.tvAppName.setText(app.getName());
        // The lambda captures the position and AppInfo at bind time. With a null listener, taps do
        // nothing.
        holder.itemView.setOnClickListener(v -> {
            if (itemListener != null) itemListener.onItemClick(position, app);
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(v);

    }

    public interface ItemListener {
        void onItemClick(int position, AppInfo appInfo);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder, so binding reuses it instead of searching the view tree
         * again.
         */
        TextView tvAppName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvAppName = itemView.findViewById(R.id.tv_app_name);
        }

    }
}
