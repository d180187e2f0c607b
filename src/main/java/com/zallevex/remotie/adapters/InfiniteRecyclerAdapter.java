/*
 * Presents a short list of store features as a seemingly endless carousel. The adapter reports a
 * fixed count and maps each position back onto the real list with a modulo. Its view holder
 * inflates the item layout and fills the title, description and image from a StoreFeatureModel's
 * resource ids.
 */
package com.zallevex.remotie.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevex.remotie.R;

import java.util.List;

public class InfiniteRecyclerAdapter extends RecyclerView.Adapter<InfiniteRecyclerAdapter.InfiniteRecyclerViewHolder> {

    // fixed large item count; positions wrap around the real list so it appears endless
    public static int FAKE_FEATURES_SIZE = 600;

    public final List<StoreFeatureModel> listOfFeatures;

    public InfiniteRecyclerAdapter(List<StoreFeatureModel> list) {
        this.listOfFeatures = list;
    }

    @Override
    public void onBindViewHolder(InfiniteRecyclerViewHolder holder, int position) {
        // Wraps the position into the list: with 4 features, position 9 shows 9 % 4 = 1, the
        // second feature. The list must not be empty, since the modulo would divide by zero.
        holder.bind(listOfFeatures.get(position % listOfFeatures.size()));
    }

    @Override
    public InfiniteRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return InfiniteRecyclerViewHolder.from(parent);
    }

    @Override
    public int getItemCount() {
        // This count does not depend on the real list size, so scrolling stops after this many
        // positions.
        return FAKE_FEATURES_SIZE;
    }

    public static class InfiniteRecyclerViewHolder extends RecyclerView.ViewHolder {

        public TextView tvTitle, tvDescription;
        public ImageView ivImage;

        public InfiniteRecyclerViewHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_feature);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
        }

        public static InfiniteRecyclerViewHolder from(ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_feature, parent, false);
            return new InfiniteRecyclerViewHolder(view);
        }

        public void bind(StoreFeatureModel storeFeatureModel) {
            tvTitle.setText(storeFeatureModel.getTitle());
            tvDescription.setText(storeFeatureModel.getDescription());
            // The image id is a drawable resource, resolved through the view's own context.
            ivImage.setImageDrawable(ContextCompat.getDrawable(ivImage.getContext(), storeFeatureModel.getImageId()));
        }
    }

}
