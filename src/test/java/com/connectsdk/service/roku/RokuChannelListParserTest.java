/*
 * Feeds a small channel-list document through the JDK's SAX parser into the channel list parser,
 * then checks the first channel's number and that its name comes back whole even though the parser
 * may hand the text over in more than one characters call.
 */
package com.connectsdk.service.roku;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

/** The Roku channel list as the SAX parser reports it. */
public class RokuChannelListParserTest {

    @Test
    public void nameReportedInSeveralChunksIsKeptWhole() throws Exception {
        // The &amp; entity decodes to a single ampersand, which is where the parser may split the
        // name's text.
        String xml = "<channels>\n <channel>\n  <number>5</number>\n  <name>Tom &amp; Jerry</name>\n </channel>\n</channels>";
        RokuChannelListParser parser = new RokuChannelListParser();
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), parser);
        assertEquals("5", parser.getChannelList().get(0).getNumber());
        assertEquals("Tom & Jerry", parser.getChannelList().get(0).getName());
    }
}
