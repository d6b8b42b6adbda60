/*
 * Stand-in for the sign-in service's authentication method: requests go out unsigned here.
 */
package com.amazon.identity.auth.device.api;

public final class AuthenticationMethod {

    AuthenticationMethod() {
    }
}
