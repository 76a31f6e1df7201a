/*
 * Stand-in for play-services-auth's GoogleSignIn (Google sign-in has no Play services here).
 * GoogleSignInAccount, GoogleSignInOptions and the account Storage are the real play-services-base
 * classes. The sign-in result is the account that answered the sign-in intent: the result Intent of
 * the sign-in activity carries it as the extra "googleSignInAccount" (a GoogleSignInAccount, as the
 * real sign-in activity returns it); a test or a try supplies that Intent. No account, no sign-in:
 * the task fails with ApiException. The last signed-in account is the one saved in the real Storage.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_SIGN_IN_ACCOUNT = "googleSignInAccount";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return Storage.getInstance(context).getSavedDefaultGoogleSignInAccount();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : data.getParcelableExtra(EXTRA_SIGN_IN_ACCOUNT);
        if (account == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(account);
    }
}
