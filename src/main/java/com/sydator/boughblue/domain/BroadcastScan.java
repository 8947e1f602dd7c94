/*
 * Plain holder for one BLE scan result: two name strings, a MAC address, a service UUID and
 * manufacturer data as strings, plus RSSI and maxInterval as ints. No member validates, converts
 * or derives anything; each setter stores its argument as given and each getter returns it, and
 * toString renders most fields for logging.
 */
package com.sydator.boughblue.domain;

// 廣播掃描結果物件
public class BroadcastScan {

    /**
     * Every field starts at null or 0 until its setter runs, and none is final, so one instance
     * can be refilled and reused.
     */
    private String LoaclName;
    private String DeviceName;
    private String MacAddress;
    private String BoughServiceUUID;
    private String ManufacturerData;
    /**
     * Stored without range checks; whatever int the caller sets comes back unchanged.
     */
    private int RSSI;
    /**
     * Unlike the other fields it has no doc comment and is left out of toString.
     */
    private int maxInterval;

    public int getMaxInterval() {
        return maxInterval;
    }

    public void setMaxInterval(int maxInterval) {
        this.maxInterval = maxInterval;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    /**
     * BLE設備裝置名稱
     *
     * @return BLE設備裝置名稱
     */
    public String getLoaclName() {
        return LoaclName;
    }

    /**
     * BLE設備裝置名稱
     */
    public void setLoaclName(String loaclName) {
        LoaclName = loaclName;
    }

    /**
     * BLE設備名稱
     *
     * @return BLE設備名稱
     */
    public String getDeviceName() {
        return DeviceName;
    }

    /**
     * BLE設備名稱
     */
    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    /**
     * BLE設備MAC位址
     *
     * @return BLE設備MAC位址
     */
    public String getMacAddress() {
        return MacAddress;
    }

    /**
     * BLE設備MAC位址
     */
    public void setMacAddress(String macAddress) {
        MacAddress = macAddress;
    }

    /**
     * Bough公版UUID
     */
    public String getBoughServiceUUID() {
        return BoughServiceUUID;
    }

    /**
     * Bough公版UUID
     */
    public void setBoughServiceUUID(String boughServiceUUID) {
        BoughServiceUUID = boughServiceUUID;
    }

    /**
     * 廣播資料部分
     *
     * @return ManufacturerData String類型
     */
    public String getManufacturerData() {
        return ManufacturerData;
    }

    /**
     * 廣播資料部分
     */
    public void setManufacturerData(String manufacturerData) {
        ManufacturerData = manufacturerData;
    }

    /**
     * 封裝資料轉換成String
     */
    @Override
    public String toString() {
        // maxInterval is not printed, so two scans differing only in it give the same text; unset
        // strings appear as "null".
        return "BroadcastScan [RSSI=" + RSSI
                + ", LoaclName=" + LoaclName
                + ", DeviceName=" + DeviceName
                + ", MacAddress=" + MacAddress
                + "" + ", BoughServiceUUID=" + BoughServiceUUID
                + ", ManufacturerData=" + ManufacturerData + "]";
    }

}
