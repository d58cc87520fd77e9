/*
 * An empty account-authenticator activity that adds nothing to its Android base class.
 */
package com.velvano.android.activities.auth;

import android.accounts.AccountAuthenticatorActivity;

public class HalloAuthenticatorActivity extends AccountAuthenticatorActivity {
}
