/*
 * Unit tests of advertisement parsing and pairing data, built from hand-written hex: dataAbtain
 * splits a record into type-plus-data structures, dataAnalysis names them, and DevicePairingCodes
 * reads fields whose presence depends on the manufacturer data length.
 */
package com.sydator.boughblue.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydator.boughblue.domain.DevicePairingCodes;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;

public class DataConvertTest {

    private final DataConvert convert = new DataConvert();

    @Test
    public void advertParsingStopsAtPaddingAndTruncation() {
        // a 31-byte record is padded with zeros: parsing ends at the first zero length
        HashMap<String, String> advert = convert.dataAnalysis(convert.dataAbtain("03094142" + "0302F0FF" + "05FF01020304" + "00" + "0509434445"));
        assertEquals("4142", advert.get("LocalName"));
        assertEquals("F0FF", advert.get("BoughServiceUUID"));
        assertEquals("01020304", advert.get("ManufacturerData"));
        assertEquals(3, advert.size());
        // a structure longer than what is left keeps only the ones before it
        assertEquals(Arrays.asList("094142"), convert.dataAbtain("03094142" + "05FF0102"));
    }

    @Test
    public void pairingCodesFollowTheManufacturerDataLength() {
        // Length byte 0x11 = 17 covers type FF plus 16 data bytes; with 09 only 0D00 and the MAC
        // fit, so there is no pairing code. The state code is this length byte.
        DevicePairingCodes paired = new DevicePairingCodes(null, convert.toByteArray("11FF" + "0D00665544332211" + "5A3C96E1F00F1234"));
        assertEquals("11", paired.getStateCode());
        assertEquals("665544332211", paired.getMacAddress());
        assertEquals("5A3C96E1F00F1234", paired.getPairingCode());
        // The expected ID is 665544332211 XOR the code's first twelve digits, digit by digit:
        // 6^5=3, 6^A=c, 5^3=6, 5^C=9, and so on.
        assertEquals("3c69d2d2d21e", convert.calcPairID(paired.getMacAddress(), paired.getPairingCode()));
        DevicePairingCodes unpaired = new DevicePairingCodes(null, convert.toByteArray("09FF" + "0D00665544332211"));
        assertEquals("09", unpaired.getStateCode());
        assertEquals("665544332211", unpaired.getMacAddress());
        assertNull(unpaired.getPairingCode());
    }
}
