// Stands in for Connect SDK's MouseControl capability (com.connectsdk core library, not served by any
// registry). Written from the services that implement it and the screens that call it.
package com.connectsdk.service.capability;

import android.graphics.PointF;

public interface MouseControl extends CapabilityMethods {
    MouseControl getMouseControl();

    CapabilityPriorityLevel getMouseControlCapabilityLevel();

    void connectMouse();

    void disconnectMouse();

    void click();

    void move(double dx, double dy);

    void move(PointF distance);

    void move(KeyCode keyCode);

    void press(KeyCode keyCode);

    void release(KeyCode keyCode);

    void release(double dx, double dy);

    void scroll(double dx, double dy);

    void scroll(PointF distance);

    boolean touchEnabled();
}
