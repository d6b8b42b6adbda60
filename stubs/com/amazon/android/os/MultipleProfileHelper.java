/*
 * Stand-in for the device platform's multiple profile helper: a device with one profile, which is
 * always the running foreground profile.
 */
package com.amazon.android.os;

import android.content.Context;
import android.content.Intent;

public final class MultipleProfileHelper {

    private static final int ONLY_PROFILE_ID = 0;

    private MultipleProfileHelper() {
    }

    public static int getForegroundProfileId() {
        return ONLY_PROFILE_ID;
    }

    public static int myProfileId() {
        return ONLY_PROFILE_ID;
    }

    public static int[] getProfileIds(Context context) {
        return new int[] { ONLY_PROFILE_ID };
    }

    public static boolean isRunning(int profileId) {
        return profileId == ONLY_PROFILE_ID;
    }

    /** Starts the service through the given context; the one profile is the only one there is. */
    public static void startServiceInProfile(Context context, Intent service, int profileId) {
        context.startService(service);
    }
}
