package com.zalbemex.radio.kv4p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The USB attach filter and UsbBridge name the same boards, and the line setup is right per chip. */
public class UsbBridgeTest {

    @Test public void everyBoardTheAttachFilterLetsInHasItsChip() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/xml/kv4p_usb.xml")), "UTF-8");
        Matcher m = Pattern.compile("vendor-id=\"(\\d+)\" product-id=\"(\\d+)\"").matcher(xml);
        int n = 0;
        for (; m.find(); n++)
            assertNotNull(m.group(), UsbBridge.chipFor(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
        assertEquals(5, n);
        assertNull(UsbBridge.chipFor(0x1234, 0x5678));
    }

    @Test public void lineSetupAt115200() {
        // CDC-ACM line coding: rate little-endian, 1 stop bit, no parity, 8 data bits.
        assertArrayEquals(new byte[] { 0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8 },
                UsbBridge.open(UsbBridge.Chip.CDC_ACM, 115200, 2).get(0).data);
        assertEquals(0xCC03, UsbBridge.open(UsbBridge.Chip.CH34X, 115200, 0).get(1).index);
        assertEquals(26, UsbBridge.open(UsbBridge.Chip.FTDI, 115200, 0).get(1).value);
        // CH34x takes the leads inverted: DTR and RTS both up clears bits 5 and 6.
        assertEquals(0xFF9F, UsbBridge.lines(UsbBridge.Chip.CH34X, true, true, 0).value);
        assertEquals(0x0303, UsbBridge.lines(UsbBridge.Chip.CP210X, true, true, 0).value);
    }
}
