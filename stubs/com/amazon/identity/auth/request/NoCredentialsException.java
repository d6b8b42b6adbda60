/*
 * Stand-in for the sign-in service's error when the account has no credentials.
 */
package com.amazon.identity.auth.request;

public class NoCredentialsException extends Exception {
}
