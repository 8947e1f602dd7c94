/*
 * Maps full lowercase 128-bit UUID strings to display names. The static block builds the table
 * once from 4-digit short UUIDs on the standard Bluetooth base, and lookup falls back to the
 * caller's name for any other UUID.
 */
package com.sydator.boughblue.util;

import java.util.HashMap;

/**
 * GATT服務與特徵的名稱表: the standard names, and Characteristic_FFFx for the module's own.
 */
public class SampleGattAttributes {

    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    static {
        put("1800", "Generic Access");
        put("1801", "Generic Attribute");
        put("180a", "Device Information");
        put("180f", "Battery Service");
        put("2a00", "Device Name");
        put("2a01", "Appearance");
        put("2a04", "Peripheral Preferred Connection Parameters");
        put("2a05", "Service Changed");
        put("2a19", "Battery Level");
        put("2a23", "System ID");
        put("2a24", "Model Number String");
        put("2a25", "Serial Number String");
        put("2a26", "Firmware Revision String");
        put("2a27", "Hardware Revision String");
        put("2a28", "Software Revision String");
        put("2a29", "Manufacturer Name String");
        put("fff0", "Service_FFF0");
        // Adds fff1 to fff7, seven entries in all.
        for (int i = 1; i <= 7; i++) {
            put("fff" + i, "Characteristic_FFF" + i);
        }
    }

    private static void put(String shortUuid, String name) {
        // For example, 180f becomes 0000180f-0000-1000-8000-00805f9b34fb.
        attributes.put("0000" + shortUuid + BASE, name);
    }

    public static String lookup(String uuid, String defaultName) {
        // The match is exact and case-sensitive, so an uppercase UUID string gets defaultName.
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
