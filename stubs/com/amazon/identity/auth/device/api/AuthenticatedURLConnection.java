/*
 * Stand-in for the sign-in service's authenticated connections: a plain HttpURLConnection. The
 * system property atz.timezone.service (for example http://127.0.0.1:8080) sends every request to
 * that address instead, keeping its path and query.
 */
package com.amazon.identity.auth.device.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AuthenticatedURLConnection {

    public static final String SERVICE_ADDRESS_PROPERTY = "atz.timezone.service";

    private AuthenticatedURLConnection() {
    }

    public static HttpURLConnection openConnection(URL url, AuthenticationMethod authenticationMethod)
            throws IOException {
        String serviceAddress = System.getProperty(SERVICE_ADDRESS_PROPERTY);
        URL target = (serviceAddress == null) ? url : new URL(serviceAddress + url.getFile());
        return (HttpURLConnection) target.openConnection();
    }
}
