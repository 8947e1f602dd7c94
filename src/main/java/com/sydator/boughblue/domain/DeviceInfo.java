/*
 * Mutable per-device state for one GUI list item: a name, MAC address, connection-status string,
 * brightness and background ints, and four visibility or checkable flags. Setters store values as
 * given with no range or format checks, and the boolean getters use a get prefix rather than is.
 * Being Serializable with only String, int and boolean fields, a whole instance can go through
 * Java serialization.
 */
package com.sydator.boughblue.domain;

import java.io.Serializable;

/**
 * 封裝DeviceInfo(GUI使用之物件)
 *
 */
public class DeviceInfo implements Serializable {


    private String ledName;
    private String MacAddress;
    /**
     * Held as a String, not an int or enum; this class gives its values no meaning, so callers
     * decide which codes stand for which state.
     */
    private String connectedCode;
    /**
     * No clamp is applied here; any range the UI needs must be enforced by the caller.
     */
    private int brightness;
    /**
     * Treated only as an opaque int here; nothing in this class reads it.
     */
    private int backgroung;
    private boolean pbVisible;
    private boolean lightVisible;
    private boolean swVisible;
    /**
     * All four flags default to false on a new instance.
     */
    private boolean checkable;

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
     * 設備連接狀態
     *
     * @return 設備連接狀態
     */
    public String getConnectedCode() {
        return connectedCode;
    }

    /**
     * 設備連接狀態
     */
    public void setConnectedCode(String connectedCode) {
        this.connectedCode = connectedCode;
    }

    /**
     * BLE設備名稱
     *
     * @return BLE設備名稱
     */
    public String getLedName() {
        return ledName;
    }

    /**
     * BLE設備名稱
     */
    public void setLedName(String ledName) {
        this.ledName = ledName;
    }

    /**
     * 燈亮度
     *
     * @return 燈亮度
     */
    public int getBrightness() {
        return brightness;
    }

    /**
     * 燈亮度
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * Item背景顏色
     *
     * @return Item背景顏色
     */
    public int getBackgroung() {
        return backgroung;
    }

    /**
     * Item背景顏色
     */
    public void setBackgroung(int backgroung) {
        this.backgroung = backgroung;
    }

    /**
     * GUI裡ProgressBar顯示狀態
     *
     * @return GUI裡ProgressBar顯示狀態
     */
    public boolean getPbVisible() {
        return pbVisible;
    }

    /**
     * GUI裡ProgressBar顯示狀態
     */
    public void setPbVisible(boolean pbVisible) {
        this.pbVisible = pbVisible;
    }

    /**
     * GUI裡Light圖片顯示狀態
     *
     * @return GUI裡Light圖片顯示狀態
     */
    public boolean getLightVisible() {
        return lightVisible;
    }

    /**
     * GUI裡Light圖片顯示狀態
     */
    public void setLightVisible(boolean lightVisible) {
        this.lightVisible = lightVisible;
    }

    /**
     * GUI裡ToggleButton開關顯示狀態
     *
     * @return GUI裡ToggleButton開關顯示狀態
     */
    public boolean getSwVisible() {
        return swVisible;
    }

    /**
     * GUI裡ToggleButton開關顯示狀態
     */
    public void setSwVisible(boolean swVisible) {
        this.swVisible = swVisible;
    }

    /**
     * GUI裡CheckBox
     *
     * @return GUI裡CheckBox顯示狀態
     */
    public boolean getCheckable() {
        return checkable;
    }

    /**
     * GUI裡CheckBox
     */
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /**
     * 封裝資料轉換成String
     */
    @Override
    public String toString() {
        // checkable is left out of the string, so it does not show in logs.
        return "DeviceInfo [ledName=" + ledName
                + ", MacAddress=" + MacAddress
                + ", connectedCode=" + connectedCode
                + ", brightness=" + brightness
                + ", backgroung=" + backgroung
                + ", pbVisible=" + pbVisible
                + ", lightVisible=" + lightVisible
                + ", swVisible=" + swVisible + "]";
    }
}
