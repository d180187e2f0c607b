/*
 * Holds one feature card as three Android resource ids: two string ids and a drawable id, which
 * InfiniteRecyclerAdapter's holder resolves when binding. Setters change the object in place, so a
 * change shows once the row is bound again.
 */
package com.zallevex.remotie.adapters;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

public class StoreFeatureModel {

    @StringRes
    int title;

    @StringRes
    int description;

    @DrawableRes
    int imageId;

    public StoreFeatureModel(int title, int description, int imageId) {
        this.title = title;
        this.description = description;
        this.imageId = imageId;
    }

    public int getDescription() {
        return description;
    }

    public int getImageId() {
        return imageId;
    }

    public int getTitle() {
        return title;
    }

    public void setDescription(int description) {
        this.description = description;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setTitle(int title) {
        this.title = title;
    }

}
