package com.connectsdk.service.samsung;

import android.graphics.Point;

/**
 * Builds the messages of one transport. A message the transport does not support is null.
 */
public interface SamsungMessageBuilder {

    Object authenticationData();

    Object registerRemoteControlData();

    Object keepAliveData();

    Object remoteKeyCodeData(String keyCode);

    Object releaseKeyCodeData(String keyCode);

    Object moveKeyCodeData(String keyCode);

    Object touchMoveData(Point from, Point to);

    Object touchReleaseData(Point point);

    Object sendStringData(String data);

    Object endInputData();

    Object appListData();
}
