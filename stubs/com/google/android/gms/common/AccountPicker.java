// Stand-in for Google Play services' AccountPicker: builds the account chooser intent that
// GoogleAccountCredential.newChooseAccountIntent() asks for.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Builds the account chooser intent with each argument as an extra; unlike Play services, which
 * targets its own package, this stub sets no package.
 */
public final class AccountPicker {
    private static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    private AccountPicker() {
    }

    /** The chooser intent, carrying every argument as an extra. */
    public static Intent newChooseAccountIntent(Account selectedAccount,
            ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
            boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures,
            Bundle addAccountOptions) {
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        intent.putExtra("selectedAccount", selectedAccount);
        intent.putParcelableArrayListExtra("allowableAccounts", allowableAccounts);
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        intent.putExtra("alwaysPromptForAccount", alwaysPromptForAccount);
        intent.putExtra("descriptionTextOverride", descriptionOverrideText);
        intent.putExtra("authTokenType", addAccountAuthTokenType);
        intent.putExtra("addAccountRequiredFeatures", addAccountRequiredFeatures);
        intent.putExtra("addAccountOptions", addAccountOptions);
        return intent;
    }
}
