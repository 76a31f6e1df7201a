/* Stand-in for play-services-auth's GoogleAuthException (see GoogleAuthUtil): a token request was refused. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String err) {
        super(err);
    }
}
