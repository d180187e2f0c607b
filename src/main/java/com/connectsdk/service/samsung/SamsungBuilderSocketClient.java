package com.connectsdk.service.samsung;

import com.connectsdk.service.SamsungService;

/**
 * Process-wide singleton. Obtain it through getInstance().
 */
public class SamsungBuilderSocketClient {

    private static final SamsungBuilderSocketClient ourInstance = new SamsungBuilderSocketClient();

    private SamsungBuilderSocketClient() {
    }

    // Since we now can have several connection types
    // we use this builder to define which method to use for
    // the current device
    public SamsungSocketClient makeTransport(SamsungService service) {
        SamsungDeviceSeries deviceSeries =
                SamsungDeviceSeries.series(service.getServiceDescription().getModelName());
        // Order matters: the pairing check is made before the legacy check. A model matching both
        // gets the Socket.IO client, and one matching neither gets the WebSocket client.
        return SamsungDeviceSeries.requiresPairing(deviceSeries) ? new SocketIoSamsungClient(service) :
            SamsungDeviceSeries.isLegacy(deviceSeries) ? new SamsungLegacySocketClient(service) : new WebSocketSamsungClient(service);
    }

    public static SamsungBuilderSocketClient getInstance() {
        return ourInstance;
    }
}
