// Stands in for Connect SDK's ImageInfo (com.connectsdk core library, not served by any
// registry): artwork of the media playing. Written from its callers (AirPlay services).
package com.connectsdk.core;

import android.graphics.Bitmap;

public class ImageInfo {
    public enum ImageType {
        Thumb, Video_Poster, Album_Art, Unknown
    }

    private Bitmap bitmap;
    private ImageType type = ImageType.Unknown;
    private int width;
    private int height;

    public ImageInfo(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }
    }

    public ImageInfo(Bitmap bitmap, ImageType type, int width, int height) {
        this.bitmap = bitmap;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ImageType getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
