/*
 * Stateless helpers for BLE data, mostly over hex text. Advertisement parsing is a three-step
 * chain: byteArrayToString turns the raw record into uppercase hex, dataAbtain cuts it into
 * length-prefixed structures, and dataAnalysis keys each payload by its type byte; the uppercase
 * output of the first step is what lets the FF and 0A cases match. The other methods convert
 * between hex, bytes and characters, reverse byte order, pack nibbles, round to tens and XOR hex
 * digits.
 */
package com.sydator.boughblue.util;

import java.util.ArrayList;
import java.util.HashMap;

// 資料轉換物件
public class DataConvert {

    // 計算配對碼 XOR
    public String calcPairID(String hexAdress, String hexPin) {
        // Each hex digit of hexAdress is XORed with the same-position digit of hexPin, giving one
        // lowercase digit each, e.g. 1A with 3C gives 26. hexPin must be at least as long as
        // hexAdress; extra pin digits are ignored.
        String adressByte[] = new String[hexAdress.toCharArray().length];
        String PinByte[] = new String[hexAdress.toCharArray().length];
        char[] adressChar = hexAdress.toCharArray();
        char[] pinChar = hexPin.toCharArray();
        for (int i = 0; i < hexAdress.toCharArray().length; i++) {
            adressByte[i] = String.valueOf(adressChar[i]);
            PinByte[i] = String.valueOf(pinChar[i]);
        }
        StringBuffer pairID = new StringBuffer();
        for (int i = 0; i < adressByte.length; i++) {
            pairID.append(Integer.toHexString((Integer.parseInt(adressByte[i], 16) ^ Integer.parseInt(PinByte[i], 16))));
        }
        return pairID.toString();
    }

    // String轉成ByteArray
    public byte[] toByteArray(String hexString) {

        String tmp = hexString.toLowerCase();

        // Two hex digits per byte, high digit first, e.g. 0AFF gives {0x0A, (byte) 0xFF}; an odd
        // trailing digit is dropped.
        byte[] result = new byte[tmp.length() / 2];
        for (int i = 0, j = 0; i < result.length; ++i, j += 2) {
            result[i] = (byte) (Character.digit(tmp.charAt(j), 16) << 4 | Character.digit(tmp.charAt(j + 1), 16));
        }
        return result;
    }

    // String轉成ByteArray(多一個)
    public byte[] stringToByteArry(String hexString) {
        // Gives the same bytes as toByteArray for even-length input, but also prints each pair to
        // standard output. It needs a non-empty, even-length string; for even i, i - i / 2 equals
        // i / 2, so pair k lands in slot k.
        String[] swap_hextext = new String[hexString.length() / 2];
        swap_hextext[0] = hexString.substring(0, 2);
        for (int i = 2; i < hexString.length(); i++) {
            if (i % 2 == 0) {
                swap_hextext[i - i / 2] = hexString.substring(i, i + 2);
            }
        }
        byte[] byteArry = new byte[swap_hextext.length];
        for (int i = 0; i < swap_hextext.length; i++) {
            System.out.print(swap_hextext[i] + " ");
            byteArry[i] = (byte) Integer.parseInt(swap_hextext[i], 16);
        }
        return byteArry;
    }

    // ByteArray轉String(大寫HEX),空陣列回傳null
    public String byteArrayToString(byte[] b) {
        if (b == null || b.length <= 0) {
            return null;
        }
        // %02X prints a byte as its unsigned value, so -1 gives FF and 10 gives 0A; each byte
        // always becomes two uppercase digits.
        StringBuffer buf = new StringBuffer(b.length);

        for (int i = 0; i < b.length; i++) {
            buf.append(String.format("%02X", b[i]));
        }

        return buf.toString();
    }

    // 反轉排列
    public String reverse_Sort(String hexString) {
        StringBuffer swap_hexString = new StringBuffer();
        // Walks pairs from last to first with colons between, e.g. 0A0B0C gives 0C:0B:0A; the
        // final substring drops the trailing colon.
        for (int i = ((hexString.length() / 2) - 1); i > -1; i--) {
            swap_hexString.append(hexString.substring(i * 2, i * 2 + 2) + ":");
        }
        return swap_hexString.toString().substring(0, swap_hexString.toString().length() - 1);
    }

    // 反轉排列
    public String reverseSort(String hexString) {
        StringBuffer swap_hexString = new StringBuffer();
        // Same walk without separators, e.g. 0A0B0C gives 0C0B0A, turning a little-endian hex
        // field into big-endian for parsing.
        for (int i = ((hexString.length() / 2) - 1); i > -1; i--) {
            swap_hexString.append(hexString.substring(i * 2, i * 2 + 2));
        }
        return swap_hexString.toString().substring(0, swap_hexString.toString().length());
    }

    // 四捨五入
    public int aboutFF(int ff) {
        float ff_float = ff;
        // Rounds to the nearest ten, half up: 37 gives 3.7, rounds to 4 and returns 40, and 5
        // returns 10. A rounded value below 1, such as 4 giving 0, is returned without the
        // multiply.
        int ff_format = Math.round(ff_float / 10);
        if (ff_format < 1) return ff_format;
        else return ff_format * 10;
    }

    // 4Bit合併成1Byte
    public byte two4BitToByte(int low_bit, int high_bit) {
        // Each input is written in binary and left-padded to four digits, high nibble first, so
        // low 5 and high 10 give 10100101, that is 0xA5 or -91 as a byte. Inputs are expected in 0
        // to 15; larger ones make a longer string that the byte cast truncates.
        String high4bit_String = Integer.toBinaryString(high_bit);
        if (high4bit_String.length() < 4) {
            if (high4bit_String.length() == 3) high4bit_String = "0" + high4bit_String;
            else if (high4bit_String.length() == 2) high4bit_String = "00" + high4bit_String;
            else if (high4bit_String.length() == 1) high4bit_String = "000" + high4bit_String;
            else high4bit_String = "0000";
        }
        String low4bit_String = Integer.toBinaryString(low_bit);
        if (low4bit_String.length() < 4) {
            if (low4bit_String.length() == 3) low4bit_String = "0" + low4bit_String;
            else if (low4bit_String.length() == 2) low4bit_String = "00" + low4bit_String;
            else if (low4bit_String.length() == 1) low4bit_String = "000" + low4bit_String;
            else low4bit_String = "0000";
        }
        String binary = high4bit_String + low4bit_String;
        return (byte) Integer.parseInt(binary, 2);
    }

    // HexString轉ASCII
    public String toASCII(String hexString) {
        // Every two hex digits become one char, e.g. "4142" gives "AB". An odd last digit is a
        // char of its own, and "" gives "".
        StringBuffer swap_hexString = new StringBuffer(hexString);
        StringBuffer seprate_Space_if_String = new StringBuffer();
        StringBuffer ASCII_temp = new StringBuffer();
        while (swap_hexString.length() > 0) {
            seprate_Space_if_String.append(swap_hexString.substring(0, Math.min(2, swap_hexString.length())) + " ");
            swap_hexString.delete(0, 2);
        }
        String[] ASCIIarry = seprate_Space_if_String.toString().split(" ");
        for (int i = 0; i < ASCIIarry.length && !ASCIIarry[i].isEmpty(); i++) {
            // A pair that is not valid hex throws NumberFormatException; results stay in 0 to 255.
            char a = (char) Integer.parseInt(ASCIIarry[i], 16);
            ASCII_temp.append(a);
        }
        return ASCII_temp.toString();
    }

    public String ASCIItoHexString(String ascii) {
        // Each char becomes %02X, e.g. AB gives 4142, so this inverts toASCII for chars up to
        // 0xFF; higher chars give more than two digits.
        char[] ss = ascii.toCharArray();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < ss.length; i++) {
            int intss = ss[i];
            //轉十六進制
            String s = String.format("%02X", intss);
            hexString.append(s);
        }
        return hexString.toString();
    }

    // Get maxInterval
    public float getMaxConnectInterval(String hexString) {
        float result = 0;
        if (hexString != null) {
            // Skips the first four hex digits, reads the rest as little-endian and multiplies by
            // 1.25, the BLE connection-interval unit in milliseconds: 06000C00 gives 0C00, then
            // 000C is 12, giving 15.0. null gives 0.
            String MaxConnectHex = hexString.substring(4);
            result = Integer.parseInt(reverseSort(MaxConnectHex), 16) * 1.25f;
        }
        return result;
    }

    // Advertise Scan 資料切割
    public ArrayList<String> dataAbtain(String text) {
        ArrayList<String> dataRegrouping = new ArrayList<String>();
        if (text == null) {
            return dataRegrouping;
        }
        StringBuffer manufacturedData = new StringBuffer(text);
        // Each structure is one length byte followed by that many bytes, the type byte included,
        // e.g. 02010603FF1234 yields 0106 and FF1234. A zero length ends parsing and anything
        // after it is ignored.
        while (manufacturedData.length() >= 2) {
            String length_String = manufacturedData.substring(0, 2);
            manufacturedData = manufacturedData.delete(0, 2);
            int length_Int = Integer.parseInt(length_String, 16);
            switch (length_Int) {
                case 0:
                    return dataRegrouping;
                default:
                    // A structure claiming more bytes than remain ends parsing, keeping those
                    // already collected.
                    if (manufacturedData.length() < length_Int * 2) {
                        return dataRegrouping;
                    }
                    dataRegrouping.add(manufacturedData.substring(0, length_Int * 2));
                    manufacturedData = manufacturedData.delete(0, length_Int * 2);
                    break;
            }
        }
        return dataRegrouping;
    }

    // Advertise Scan 資料解析
    public HashMap<String, String> dataAnalysis(ArrayList<String> dataList) {
        HashMap<String, String> dataAnalysis = new HashMap<String, String>();
        for (int i = 0; i < dataList.size(); i++) {
            String text = dataList.get(i);
            // Keys by the leading type byte; dataAbtain emits only entries of at least two digits,
            // so there is always a type to read. Unlisted types are ignored and a repeated type
            // overwrites the earlier value.
            switch (text.substring(0, 2)) {
                case "01":
                    dataAnalysis.put("BluetoothbType", text.substring(2, text.length()));
                    break;
                case "12":
                    dataAnalysis.put("ConnectInterval", text.substring(2, text.length()));
                    break;
                case "FF":
                    dataAnalysis.put("ManufacturerData", text.substring(2, text.length()));
                    break;
                case "02":
                    dataAnalysis.put("BoughServiceUUID", text.substring(2, text.length()));
                    break;
                case "09":
                    dataAnalysis.put("LocalName", text.substring(2, text.length()));
                    break;
                case "0A":
                    dataAnalysis.put("TxPowerLevel", text.substring(2, text.length()));
                    break;
            }
        }
        return dataAnalysis;
    }

}
