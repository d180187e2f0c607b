/*
 * Collects channel entries from a channel-list XML document, acting as a SAX handler. startElement
 * clears the text buffer and opens a new ChannelInfo for each channel element, and characters
 * gathers text. endElement copies the number and name text into the open entry and appends that
 * entry when its channel element closes. The list returned by getChannelList fills as parsing runs
 * and is complete only after the parse ends.
 */
package com.connectsdk.service.roku;

import com.connectsdk.core.ChannelInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RokuChannelListParser extends DefaultHandler {

    private final String CHANNEL = "channel";
    private final String NUMBER = "number";
    private final String NAME = "name";

    private ChannelInfo channelInfo;
    private List<ChannelInfo> channelList;
    private String value;

    public RokuChannelListParser() {
        channelList = new ArrayList<>();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may report an element's text in several chunks, so they are joined.
        // startElement and endElement clear it.
        value = value == null ? new String(ch, start, length) : value + new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase(CHANNEL)) {
            channelList.add(channelInfo);
        } else if (qName.equalsIgnoreCase(NUMBER)) {
            // The same number text becomes both the id and the number.
            channelInfo.setId(value);
            channelInfo.setNumber(value);
        } else if (qName.equalsIgnoreCase(NAME)) {
            // Tabs are stripped from names; other whitespace is kept.
            channelInfo.setName(value.replace("\t", ""));
        }
        value = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        value = null;
        if (qName.equalsIgnoreCase(CHANNEL)) {
            channelInfo = new ChannelInfo();
        }
    }

    public List<ChannelInfo> getChannelList() {
        return channelList;
    }
}
