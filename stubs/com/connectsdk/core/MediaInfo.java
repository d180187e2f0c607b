// Stands in for Connect SDK's MediaInfo (com.connectsdk core library, not served by any
// registry): what is playing (title, description, times in seconds, images). Written from its
// callers (AirPlay services).
package com.connectsdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MediaInfo {
    private String title;
    private String description;
    private double elapsedTime;
    private double duration;
    private List<ImageInfo> images = new ArrayList<>();

    public MediaInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public List<ImageInfo> getImages() {
        return images;
    }

    public void setImages(List<ImageInfo> images) {
        this.images = images == null ? new ArrayList<>() : new ArrayList<>(images);
    }

    public void addImages(ImageInfo... newImages) {
        for (ImageInfo image : newImages) {
            images.add(image);
        }
    }

    /** Equal when title, description, elapsed time and duration are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaInfo)) return false;
        MediaInfo other = (MediaInfo) o;
        return Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Double.compare(elapsedTime, other.elapsedTime) == 0
                && Double.compare(duration, other.duration) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, elapsedTime, duration);
    }

    /**
     * Connect SDK's MediaInfo.Builder takes the media URL and MIME type, and its build() makes a
     * new MediaInfo; this stub has neither, and build() returns the one instance it fills, so
     * later setters on the builder change that object too.
     */
    public static class Builder {
        private final MediaInfo info = new MediaInfo();

        public Builder setTitle(String title) {
            info.setTitle(title);
            return this;
        }

        public Builder setDescription(String description) {
            info.setDescription(description);
            return this;
        }

        public Builder setElapsedTime(double elapsedTime) {
            info.setElapsedTime(elapsedTime);
            return this;
        }

        public Builder setDuration(double duration) {
            info.setDuration(duration);
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
