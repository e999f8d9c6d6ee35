/*
 * Checks the meter Protocol's frame builders against expected hex: Wi-Fi name/password frames, CRC
 * and frame checks, reply recognition and padding.
 */
package com.valteto.ammeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest {

    @Test
    public void wifiFrameCarriesNameAndPasswordAndPassesItsOwnCheck() {
        String frame = Protocol.SetWifiNamePassword("4", "home", "secret12");
        String flat = frame.replaceAll(" ", "").toUpperCase();
        // Frames are compared with spaces removed and in upper case, since the builder's spacing
        // and case are not fixed here.
        assertTrue(flat.startsWith("681E6101065204"));
        assertTrue(flat.contains("85E0686F6D65"));
        assertTrue(flat.contains("85E17365637265743132"));
        assertTrue(Protocol.CheckCmdFormat(frame));

        // A name of 16 or more characters still takes one length byte: 18 is 0x12.
        String longName = Protocol.SetWifiNamePassword(Integer.toHexString(18), "Jalsavel-Office-5F", "secret12");
        // "Jalsavel-Office-5F" has 18 characters, so Integer.toHexString(18) gives "12", and the
        // frame carries that as its single length byte.
        assertTrue(longName.replaceAll(" ", "").toUpperCase().startsWith("681E6101065212064150538090A085E04A616C"));
        assertTrue(Protocol.CheckCmdFormat(longName));
    }

    @Test
    public void checkCmdFormatRefusesABrokenCrcOrFrame() {
        String frame = Protocol.SetTakesEffectImmediately("6").replaceAll(" ", "");
        assertTrue(Protocol.CheckCmdFormat(frame));
        // Drops the CRC's last byte and the end byte, then puts back 00, or 11 if that byte
        // already was 00, so the CRC always changes.
        String bad = frame.substring(0, frame.length() - 4) + (frame.endsWith("0016") ? "11" : "00") + "16";
        assertFalse(Protocol.CheckCmdFormat(bad));
        // Start and end bytes only, with no body or CRC.
        assertFalse(Protocol.CheckCmdFormat("6816"));
        assertFalse(Protocol.CheckCmdFormat(null));
    }

    @Test
    public void checkReturnCmdNeedsAReplyControlByte() {
        String body = "A1 00";
        String reply = "68" + body + CRC16.crc16(body) + "16";
        // A1 is taken as a reply; the same frame with 61, a request control byte, is refused.
        assertTrue(Protocol.CheckReturnCmd(reply));
        String request = "61 00";
        assertFalse(Protocol.CheckReturnCmd("68" + request + CRC16.crc16(request) + "16"));
    }

    @Test
    public void addCharForStrPadsLeftOrRight() {
        // Pads with "0" to four characters: L puts the padding first, R puts it last.
        assertEquals("0041", Protocol.addCharForStr("41", 4, "0", "L"));
        assertEquals("4100", Protocol.addCharForStr("41", 4, "0", "R"));
    }
}
