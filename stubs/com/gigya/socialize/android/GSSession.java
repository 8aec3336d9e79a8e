// Stand-in for the Gigya Android SDK (not served): a signed-in session (token, secret, expiry).
package com.gigya.socialize.android;

public class GSSession {
    final String token;
    final String secret;
    /** Absolute expiry in milliseconds, 0 for a session that does not expire. */
    final long expirationTime;

    GSSession(String token, String secret, long expirationTime) {
        this.token = token;
        this.secret = secret;
        this.expirationTime = expirationTime;
    }

    public boolean isValid() {
        return token != null && token.length() > 0
                && (expirationTime == 0 || System.currentTimeMillis() < expirationTime);
    }
}
