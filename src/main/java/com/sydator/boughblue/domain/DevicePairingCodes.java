/*
 * Builds a pairing record from a BLE advertisement: the two-argument constructor turns the raw
 * scan record into uppercase hex, splits it into advertising structures, and reads the
 * manufacturer-data entry to fill the MAC, the leading 16 hex digits, the pairing code and the
 * state code. Equality and hash code use only MacAddress, so instances used as HashMap or HashSet
 * keys collapse repeated advertisements from one device.
 */
package com.sydator.boughblue.domain;

import android.bluetooth.BluetoothDevice;

import com.sydator.boughblue.util.DataConvert;

import java.util.HashMap;

/**
 * 封裝配對碼物件
 */
public class DevicePairingCodes {

    private String MacAddress;
    private String pairingCode;
    private String menufactAddress;
    private String stateCode;
    private BluetoothDevice device;
    /**
     * Parsed advertisement map from DataConvert.dataAnalysis; it is written and read only in the
     * two-argument constructor.
     */
    private HashMap<String, String> AdvertiseScan_data;
    private DataConvert dataConvert = new DataConvert();

    /**
     * 取得廣播裝置
     *
     * @return 廣播裝置
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * 取得廣播裝置
     */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * 取得BLE裝置MAC位址
     *
     * @return BLE裝置MAC位址
     */
    public String getMacAddress() {
        return MacAddress;
    }

    /**
     * 設定BLE裝置MAC位址
     */
    public void setMacAddress(String macAddress) {
        MacAddress = macAddress;
    }

    /**
     * 取得配對碼通行碼
     *
     * @return 配對碼通行碼
     */
    public String getPairingCode() {
        return pairingCode;
    }

    /**
     * 設定配對碼通行碼
     */
    public void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    /**
     * 取得廣播裝置前16碼HEX
     *
     * @return 廣播裝置廣播資料部分前16碼
     */
    public String getMenufactAddress() {
        return menufactAddress;
    }

    /**
     * 設定廣播裝置前16碼HEX
     */
    public void setMenufactAddress(String menufactAddress) {
        this.menufactAddress = menufactAddress;
    }

    /**
     * 取得廣播裝置的廣播裝臺(已配對、未配對、已連線、未連線)
     *
     * @return 廣播裝置廣播狀態
     */
    public String getStateCode() {
        return stateCode;
    }

    /**
     * 設定廣播裝置的廣播裝臺(已配對、未配對、已連線、未連線)
     */
    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    /**
     * 構造方法
     */
    public DevicePairingCodes() {
        super();
    }

    /**
     * 構造方法 由廣播資料解析相關資訊
     */
    public DevicePairingCodes(BluetoothDevice device, byte[] scanRecord) {
        this.device = device;
        // A null or empty scanRecord makes byteArrayToString return null, dataAbtain an empty list
        // and the map empty, so the check below returns with only device set.
        AdvertiseScan_data = dataConvert.dataAnalysis(dataConvert.dataAbtain(dataConvert.byteArrayToString(scanRecord)));
        String temp = AdvertiseScan_data.get("ManufacturerData");
        if (temp == null) {
            return;
        }
        // 廣播資料長度32為已配對(11)、長度16為未配對(09)
        if (temp.length() >= 16) {
            this.menufactAddress = temp.substring(0, 16);
            // MacAddress is hex digits 4 to 15 with no separators; e.g. a 16-digit payload
            // 1234AABBCCDDEEFF gives AABBCCDDEEFF.
            this.MacAddress = temp.substring(4, 16);
        }
        // Any length other than 16 or 32 leaves stateCode null.
        if (temp.length() == 32) {
            this.stateCode = "11";
            // The pairing code is the second half, digits 16 to 31; in the 16-digit case it is set
            // to null explicitly.
            this.pairingCode = temp.substring(16, 32);
        } else if (temp.length() == 16) {
            this.stateCode = "09";
            this.pairingCode = null;
        }
    }

    /**
     * 封裝資料轉換成String
     */
    @Override
    public String toString() {
        // The no-argument constructor leaves device null.
        return "Device.getAddress:" + (device == null ? null : device.getAddress()) + "MacAddress:" + MacAddress + "," + "menufactAddress:" + menufactAddress +
                ",pairingCode:" + pairingCode + "," + "stateCode:" + stateCode;
    }


    /**
     * 重寫equals  指定HashMap的key採用MacAddress的內容
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        boolean result = false;
        if (o instanceof DevicePairingCodes) {
            // Only the MAC strings are compared; o's MacAddress must be non-null or this throws
            // NullPointerException.
            result = ((DevicePairingCodes) o).getMacAddress().equals(getMacAddress());
        }
        return result;
    }

    /**
     * 重寫HashCode  指定HashMap的key採用MacAddress的內容
     */
    @Override
    public int hashCode() {
        // Has to agree with equals, so it hashes MacAddress alone; an instance with no MacAddress
        // throws NullPointerException here.
        return MacAddress.hashCode();
    }
}
