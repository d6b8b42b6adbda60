/*
 * Stand-in for the sign-in service's account manager: the device has one signed-in account.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MAPAccountManager {

    private static final String SIGNED_IN_ACCOUNT = "local-account";

    public MAPAccountManager(Context context) {
    }

    /** @return the directed id of the signed-in account */
    public String getAccount() {
        return SIGNED_IN_ACCOUNT;
    }
}
