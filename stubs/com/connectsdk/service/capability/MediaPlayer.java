// Stands in for Connect SDK's MediaPlayer capability (com.connectsdk core library, not served by any
// registry). Written from the services that implement it and the screens that call it.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

public interface MediaPlayer extends CapabilityMethods {
    interface MediaInfoListener extends ResponseListener<MediaInfo> {
    }

    /** Reports the session of the media launched. */
    interface LaunchListener extends ResponseListener<MediaLaunchObject> {
    }

    /** Used only as a type argument: no service reports a launched media. */
    class MediaLaunchObject {
    }

    MediaPlayer getMediaPlayer();

    CapabilityPriorityLevel getMediaPlayerCapabilityLevel();

    void getMediaInfo(MediaInfoListener listener);

    ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener);

    void displayImage(String url, String mimeType, String title, String description, String iconSrc,
                      LaunchListener listener);

    void displayImage(MediaInfo mediaInfo, LaunchListener listener);

    void playMedia(String url, String mimeType, String title, String description, String iconSrc,
                   boolean shouldLoop, LaunchListener listener);

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener);
}
