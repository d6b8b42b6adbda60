package com.amazon.kindleautomatictimezone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.android.os.MultipleProfileHelper;

/**
 * Subclasses implement handleBroadcast. onReceive is final, so an override cannot skip the
 * foreground-profile check.
 */
public abstract class AtzAbstractBroadcastReceiver extends BroadcastReceiver {

    private static final boolean DBG = false;
    private static final String TAG = "AtzAbstractBroadcastReceiver";

    /*
     * Making this method final so no other subclasses can take over this
     * responsibility.
     */

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only the profile currently in the foreground handles the broadcast.
        if (MultipleProfileHelper.getForegroundProfileId() == MultipleProfileHelper.myProfileId()) {
            handleBroadcast(context, intent);
        }
    }

    /**
     * Called only when this process's profile is the foreground profile.
     */
    protected abstract void handleBroadcast(Context context, Intent intent);
}
