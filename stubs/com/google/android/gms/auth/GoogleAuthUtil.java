/*
 * Stand-in for play-services-auth's GoogleAuthUtil (Google sign-in has no Play services here).
 * getToken answers from the device's account store, as on a device where the Google account is
 * signed in: it hands out the token that android.accounts.AccountManager holds for the Google
 * account (type "com.google") of that name and for that scope. No such account, or no token for the
 * scope: GoogleAuthException. A test or a try puts the account and its token into the AccountManager.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = accountManager.peekAuthToken(account, scope);
                if (token == null) {
                    throw new GoogleAuthException("NeedPermission");
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
