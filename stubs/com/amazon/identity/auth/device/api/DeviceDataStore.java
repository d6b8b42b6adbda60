/*
 * Stand-in for the sign-in service's store of device data: it holds the device type alone.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public final class DeviceDataStore {

    private static final String DEVICE_TYPE_KEY = "DeviceType";
    private static final String DEVICE_TYPE = "ATZDEVICE";

    private DeviceDataStore() {
    }

    public static DeviceDataStore getInstance(Context context) {
        return new DeviceDataStore();
    }

    public String getValue(String key) throws DeviceDataStoreException {
        if (DEVICE_TYPE_KEY.equals(key)) {
            return DEVICE_TYPE;
        }
        throw new DeviceDataStoreException("No device data for " + key);
    }
}
