/*
 * Feeds PListParser small UTF-8 plists from memory and checks its root value and isValidPList
 * flag. Each element becomes a Java value: String, Integer, Float with surrounding spaces trimmed,
 * Boolean, a Date in UTC, a byte array, a List or a nested Map. A document that does not open with
 * plist is rejected with a null root. A value that fails to parse stops the read but keeps the
 * entries already read.
 */
package com.ixmedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PListParserTest extends GameHarness {

    private static PListParser parse(String text) {
        return new PListParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void everyValueTypeIsRead() {
        PListParser parser = parse("<plist version=\"1.0\"><dict>"
                + "<key>name</key><string>Jump</string>"
                + "<key>level</key><integer>12</integer>"
                + "<key>speed</key><real> 1.5 </real>"
                + "<key>on</key><true/><key>off</key><false/>"
                + "<key>day</key><date>1995-08-12T13:30:00Z</date>"
                + "<key>blob</key><data>AQID</data>"
                + "<key>list</key><array><string>a</string><dict><key>x</key><integer>1</integer></dict></array>"
                + "<key>after</key><string>kept</string>"
                + "</dict></plist>");

        assertTrue(parser.isValidPList);
        Map<?, ?> root = (Map<?, ?>) parser.root;
        assertEquals("Jump", root.get("name"));
        assertEquals(12, root.get("level"));
        assertEquals(1.5f, root.get("speed"));
        assertEquals(true, root.get("on"));
        assertEquals(false, root.get("off"));
        // Date.UTC counts years from 1900 and months from 0, so 95 and 7 give August 1995.
        assertEquals(new Date(Date.UTC(95, 7, 12, 13, 30, 0)), root.get("day"));
        // The data element is expected to come back as the bytes of its text exactly as written.
        assertArrayEquals("AQID".getBytes(), (byte[]) root.get("blob"));
        List<?> list = (List<?>) root.get("list");
        assertEquals("a", list.get(0));
        assertEquals(1, ((Map<?, ?>) list.get(1)).get("x"));
        // The key after comes after an array that nests a dict, so the parser must return to the
        // outer dict once both have closed.
        assertEquals("kept", root.get("after"));
    }

    @Test
    public void anythingBeforeThePlistTagAbortsTheParse() {
        PListParser parser = parse("<dict><key>a</key><string>b</string></dict>");

        assertFalse(parser.isValidPList);
        assertNull(parser.root);
    }

    @Test
    public void aBadValueEndsTheParseWithWhatWasRead() {
        PListParser parser = parse("<plist><dict><key>a</key><string>b</string>"
                + "<key>n</key><integer>lots</integer><key>c</key><string>d</string></dict></plist>");

        assertFalse(parser.isValidPList);
        Map<?, ?> root = (Map<?, ?>) parser.root;
        assertEquals("b", root.get("a"));
        // The bad integer ends the read, so a is kept and c, which follows it, is never stored.
        assertFalse(root.containsKey("c"));
    }
}
