/*
 * Captures the text of the power-mode and is-tv elements from a SAX parse of device info XML, and
 * the getters return it afterwards, or null when an element never appeared. Each characters call
 * replaces value, so only the last text chunk of an element is kept.
 */
package com.connectsdk.service.roku;

import org.xml.sax.helpers.DefaultHandler;

public class RokuDeviceInfoParser extends DefaultHandler {

    public final String POWER_MODE = "power-mode";
    public final String IS_TV = "is-tv";

    public String value;
    public String powerStatus;
    public String isTVStatus;

    @Override
    public void characters(char[] ch, int start, int length) {
        value = new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase(POWER_MODE)) {
            powerStatus = value;
        } else if (qName.equalsIgnoreCase(IS_TV)) {
            isTVStatus = value;
        }
        value = null;
    }

    public String getIsTVStatus() {
        return isTVStatus;
    }

    public String getPowerStatus() {
        return powerStatus;
    }
}
