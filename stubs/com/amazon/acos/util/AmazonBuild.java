/*
 * Stand-in for the device platform's build facts: this device is Wi-Fi only, with no WAN modem.
 */
package com.amazon.acos.util;

public final class AmazonBuild {

    public static final boolean WAN = false;

    private AmazonBuild() {
    }
}
