/*
 * Device stand-in: a Roku TV on loopback (stands in for a real Roku player). It answers SSDP
 * searches for "roku:ecp" (through SsdpResponder) with a device description carrying its friendly
 * name, model name and model number. The app only recognises Roku devices and sends the user to
 * another app, so nothing else is spoken.
 *
 * API:
 *   new RokuStandIn(friendlyName, modelName, modelNumber)
 *   start() / stop()
 *   searches()   the M-SEARCH messages the shared responder received (copy)
 */
package tv.standin;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public final class RokuStandIn {
    public static final String SEARCH_TARGET = "roku:ecp";

    private final String friendlyName;
    private final String modelName;
    private final String modelNumber;
    private final String udn;
    private SsdpResponder.Registration registration;

    public RokuStandIn(String friendlyName, String modelName, String modelNumber) {
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.modelNumber = modelNumber;
        this.udn = "uuid:roku:ecp:" + UUID.nameUUIDFromBytes(friendlyName.getBytes()).toString();
    }

    public synchronized void start() throws IOException {
        if (registration == null) {
            registration = SsdpResponder.shared().register(SEARCH_TARGET, friendlyName, modelName, modelNumber, udn);
        }
    }

    public synchronized void stop() {
        if (registration != null) {
            SsdpResponder.shared().unregister(registration);
            registration = null;
        }
    }

    public List<String> searches() {
        return SsdpResponder.shared().received();
    }
}
