/*
 * Stand-in for the sign-in service's factory of authentication methods.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class AuthenticationMethodFactory {

    public AuthenticationMethodFactory(Context context, String directedId) {
    }

    public AuthenticationMethod newAuthenticationMethod(AuthenticationType type) {
        return new AuthenticationMethod();
    }
}
