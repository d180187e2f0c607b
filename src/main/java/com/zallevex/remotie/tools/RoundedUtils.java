/*
 * Clips a view to a rounded outline, on all corners or on one chosen corner.
 */
package com.zallevex.remotie.tools;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public class RoundedUtils {

    /**
     * Clips the view to an outline with rounded corners
     *
     */
    public static void setCorners(final View target, int radiusPx, final RoundedType type) {
        target.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int width = view.getWidth();
                int height = view.getHeight();
                // To round a single corner, the outline rectangle is pushed past the view by r =
                // Utils.dpToPx(radiusPx) on the sides away from that corner. The other three
                // rounded corners then fall outside the view and are clipped off. For
                // TOP_LEFT_CORNER the rect spans 0,0 to width+r,height+r, leaving only its
                // top-left arc inside.
                switch (type) {
                    case BOTTOM_LEFT_CORNER:
                        outline.setRoundRect(0, 0 - Utils.dpToPx(radiusPx), width + Utils.dpToPx(radiusPx), height, Utils.dpToPx(radiusPx));
                        break;
                    case ALL_CORNERS:
                        outline.setRoundRect(0, 0, width, height, Utils.dpToPx(radiusPx));
                        break;
                    case TOP_LEFT_CORNER:
                        outline.setRoundRect(0, 0, width + Utils.dpToPx(radiusPx), height + Utils.dpToPx(radiusPx), Utils.dpToPx(radiusPx));
                        break;
                    case TOP_RIGHT_CORNER:
                        outline.setRoundRect(0 - Utils.dpToPx(radiusPx), 0, width, height + Utils.dpToPx(radiusPx), Utils.dpToPx(radiusPx));
                        break;
                    case BOTTOM_RIGHT_CORNER:
                        outline.setRoundRect(0 - Utils.dpToPx(radiusPx), 0 - Utils.dpToPx(radiusPx), width, height, Utils.dpToPx(radiusPx));
                        break;
                }
            }
        });
        // Without this the outline only shapes shadows; clipping is what hides the corners.
        target.setClipToOutline(true);
    }

    public enum RoundedType {
        ALL_CORNERS,
        BOTTOM_LEFT_CORNER,
        TOP_LEFT_CORNER,
        BOTTOM_RIGHT_CORNER,
        TOP_RIGHT_CORNER,
    }

}
