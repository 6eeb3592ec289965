/*
 * Stand-in for Play Games' sign-in outcome (com.google.android.gms.games.AuthenticationResult).
 */
package com.google.android.gms.games;

/**
 * Whether a player is signed in.
 */
public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
