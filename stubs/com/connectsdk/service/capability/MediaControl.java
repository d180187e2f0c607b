// Stands in for Connect SDK's MediaControl capability (com.connectsdk core library, not served by any
// registry). Written from the services that implement it and the screens that call it.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaControl extends CapabilityMethods {
    enum PlayStateStatus {
        Unknown, Idle, Playing, Paused, Buffering, Seeking, Finished
    }

    interface PlayStateListener extends ResponseListener<PlayStateStatus> {
    }

    /** Duration in seconds. */
    interface DurationListener extends ResponseListener<Long> {
    }

    /** Position in seconds. */
    interface PositionListener extends ResponseListener<Long> {
    }

    MediaControl getMediaControl();

    CapabilityPriorityLevel getMediaControlCapabilityLevel();

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void rewind(ResponseListener<Object> listener);

    void fastForward(ResponseListener<Object> listener);

    void next(ResponseListener<Object> listener);

    void previous(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);

    void addDurationListener(DurationListener listener);

    void removeDurationListener(DurationListener listener);

    void addPositionListener(PositionListener listener);

    void removePositionListener(PositionListener listener);

    void addPlayStateListener(PlayStateListener listener);

    void removePlayStateListener(PlayStateListener listener);

    ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener);
}
