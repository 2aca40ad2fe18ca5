/*
 * Runs the sign-in screen as a three-step flow: a welcome view, a username-or-email view, and a
 * PIN view. The current step is kept in currentStep, which decides how clicks and the back button
 * are handled and is saved and restored across recreation. Three routes reach loginDone: PIN
 * login, anonymous registration, and a Google account token sign-in. Each route shows the loading
 * indicator and then reports back through Server callbacks. A client validity check runs on every
 * creation and can either request an update or show a fatal error.
 */
package com.bramevik.territorywars.lib;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.api.models.CreateGameResponse;
import com.bramevik.territorywars.api.models.ErrorResponse;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * Passed both to GoogleAccountCredential.usingAudience and to GoogleAuthUtil.getToken, so the
     * token that is returned is one the server accepts.
     */
    private static final String GPLUS_SERVER_SCOPE = "oauth2:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com:api_scope:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email";
    /**
     * onSaveInstanceState stores the ordinal, and onCreate compares against it, so the declared
     * order (Welcome 0, EnterUsernameOrEmail 1, EnterPin 2) must not change.
     */
    private enum Step { Welcome, EnterUsernameOrEmail, EnterPin };

    /**
     * Request codes that onActivityResult uses to tell the account picker apart from token
     * recovery.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1;
    private static final int REQUEST_TOKEN_RECOVER = 2;

    /**
     * Only set when the system version is GooglePlay; otherwise it stays null and the Google
     * button is hidden, so no path can use it.
     */
    GoogleAccountCredential credential;

    private Step currentStep = Step.Welcome;

    private EditText editUsername;
    private EditText editPin;

    private String username;
    /**
     * Captured from the form when an attempt starts; loginDone later saves username to the
     * "settings" preferences.
     */
    private String pin;

    /**
     * Holds the running Google token task.
     */
    AsyncTask<Void, Void, Boolean> activeTask;

    /**
     * Attempts to sign in with the username and PIN from the login form.
     * If there are form errors (missing fields, invalid PIN), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Clears the errors from the last attempt so that only the current problems are shown.
        editUsername.setError(null);
        editPin.setError(null);

        // Store values at the time of the login attempt.
        username = editUsername.getText().toString();
        pin = editPin.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid PIN
        if (TextUtils.isEmpty(pin)) {
            // The PIN is checked before the username, so if both fields are bad, focusView ends on
            // the username field. For example, PIN "123" has length 3 and gets error_invalid_pin.
            editPin.setError(getString(R.string.error_field_required));
            focusView = editPin;
            cancel = true;
        } else if (pin.length() != 4) {
            editPin.setError(getString(R.string.error_invalid_pin));
            focusView = editPin;
            cancel = true;
        }

        // Check if username is valid
        if (TextUtils.isEmpty(username)) {
            editUsername.setError(getString(R.string.error_field_required));
            focusView = editUsername;
            cancel = true;
        }

        if (cancel)
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);

            Server.login(username, pin, new Server.Callback() {
                @Override
                public void success() {
                    loginDone();
                }

                @Override
                public void failure(int statusCode, ErrorResponse error) {
                    // A null error body means there was no usable server reply, which is treated
                    // as fatal. Otherwise the server's message is shown on the PIN field.
                    if (error == null)
                        TwApp.showFatalError(LoginActivity.this, statusCode, error);
                    else {
                        editPin.setError(error.message);
                        editPin.requestFocus();
                    }

                    // Runs on both failure paths so the spinner never stays up after a failed
                    // login.
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Registers without any form input; on success it follows the same loginDone path as a PIN
     * login.
     */
    public void attemptRegister() {
        showProgress(true);

        Server.register(new Server.Callback() {
            @Override
            public void success() {
                Log.d("LoginActivity", "Registration success");

                loginDone();
            }

            @Override
            public void failure(int statusCode, ErrorResponse error) {
                if (error == null)
                    TwApp.showFatalError(LoginActivity.this, statusCode, error);
                else
                    TwApp.toast(error != null ? error.message : getString(R.string.error_server), true);

                showProgress(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // From the welcome step, back leaves the app. FLAG_ACTIVITY_CLEAR_TOP brings MainActivity
        // back with the EXIT extra, and MainActivity.onCreate finishes itself when it sees that
        // extra.
        if (currentStep == Step.Welcome) {
            setResult(RESULT_CANCELED);

            // Go back to MainActivity and let it exit when canceled
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);

            startActivity(intent);
            finish();
        }
        else {
            // From either later step, back returns straight to Welcome, skipping the username
            // step, by reversing the animations used to leave it.
            currentStep = Step.Welcome;
            shiftHideReverse(R.id.welcomeAccountLayout);
            shiftShowReverse(R.id.welcomeHideOnSignIn);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by step, so a click on a button that belongs to another step is
        // ignored.
        if (currentStep == Step.Welcome) {
            if (v.getId() == R.id.welcomeRegister) {
                attemptRegister();
            }
            else if (v.getId() == R.id.welcomeLogin) {
                showEnterUsernameOrEmail();
            }
            else if (v.getId() == R.id.welcomeDemo) {
                startDemoGame();
            }
        }
        else if (currentStep == Step.EnterUsernameOrEmail) {
            if (v.getId() == R.id.welcomeRequestPin)
                requestPin();
            else if (v.getId() == R.id.welcomeHavePin)
                showEnterPin();
        }
        else if (currentStep == Step.EnterPin) {
            if (v.getId() == R.id.welcomeSignIn)
                attemptLogin();
        }
    }

    /**
     * Returns 100 for a valid client, 0 for a client the server rejects, and 1 for any failed
     * request. onPostExecute then maps 0 to the update prompt and 1 to a fatal error, and does
     * nothing for 100.
     */
    private void checkClientVersion() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                HttpURLConnection urlConn;

                BufferedReader rd;
                String result = "";

                try {
                    URL url = new URL(Api.getHost() + "/api/Authenticate/IsValid/" + Api.clientId());
                    Log.d("LoginActivity", "Starting API request: " + url);

                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("GET");

                    // A non-200 status logs the first line of any error body and counts as a
                    // failed request (1), not as a rejected client.
                    if (urlConn.getResponseCode() != 200) {
                        Log.e("AuthenticateTask", "Response code: " + urlConn.getResponseCode());
                        // A reply can come with no error body at all.
                        if (urlConn.getErrorStream() != null) {
                            rd = new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
                            Log.e("AuthenticateTask", "" + rd.readLine());
                            rd.close();
                        }
                        return 1;
                    }

                    rd = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                    result = rd.readLine();
                    rd.close();
                    Log.d("LoginActivity", "Validity check result: " + result);


                    // Matches the quoted token inside the first response line; any other content
                    // yields 0, which shows the update request.
                    return result.contains("\"VALID_CLIENT\"") ? 100 : 0;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 0) {
                    showUpdateRequest();
                } else if (result == 1) {
                    TwApp.showFatalError(LoginActivity.this, 0, null);
                }
            };
        }.execute();
    }

    /**
     * Clears any running shift animation first, then changes visibility at once without animating.
     */
    private void hide(int viewId) {
        View view = findViewById(viewId);
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }

    /**
     * Shared success path for all three login routes. It marks the app as logged in and keeps a
     * non-empty username for the next launch.
     */
    private void loginDone() {
        TwApp.setLoggedIn(true);
        if (username != null && username.length() > 0)
            getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("username", username).commit();

        ((TwApp)getApplication()).onAuthenticated();

        // If this activity is the only one in the task, finishing would leave nothing behind, so
        // MainActivity is started first.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }

        // RESULT_OK tells a caller that started this screen for a result that the user is now
        // authenticated.
        setResult(RESULT_OK);
        finish();

        // Called right after finish so that the fade animations replace the default transition.
        overridePendingTransition(R.anim.activityfadein, R.anim.splashfadeout);
    }

    private void performGPlusLogin() {
        // Kept in activeTask. Returns true when the token was obtained or when consent was
        // requested; in the consent case, a REQUEST_TOKEN_RECOVER result with RESULT_OK calls this
        // method again.
        activeTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Bundle appActivities = new Bundle();
                    // Stops GoogleAuthUtil from showing its own progress screen, because this
                    // activity already shows its loading view.
                    appActivities.putBoolean(GoogleAuthUtil.KEY_SUPPRESS_PROGRESS_SCREEN, true);
                    String scopes = GPLUS_SERVER_SCOPE;
                    String token = GoogleAuthUtil.getToken(
                            LoginActivity.this,
                            credential.getSelectedAccountName(),
                            scopes,
                            appActivities
                    );

                    Log.d("Login", "AuthCode received");

                    // Hand the auth code to the server to sign in.
                    Server.loginGPlus(token, new Server.Callback() {
                        @Override
                        public void success() {
                            loginDone();
                        }

                        @Override
                        public void failure(int statusCode, ErrorResponse error) {
                            TwApp.toast(R.string.something_went_wrong, false);
                            showProgress(false);
                        }
                    });


                } catch (UserRecoverableAuthException e) {
                    // Let the user resolve the problem (e.g. grant consent);
                    // onActivityResult retries the login afterwards.
                    Intent recoveryIntent = e.getIntent();
                    startActivityForResult(recoveryIntent, REQUEST_TOKEN_RECOVER);
                } catch (GoogleAuthException e) {
                    Log.e("Login", e.getMessage());
                    e.printStackTrace();
                    // Auth and network failures return false, so onPostExecute shows a toast and
                    // hides the spinner.
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    TwApp.toast(R.string.something_went_wrong, false);
                    showProgress(false);
                }
                super.onPostExecute(result);
            }
        };

        activeTask.execute((Void)null);
    }

    /**
     * Validates only the username, asks the server to send a PIN, and on success moves on to the
     * PIN step.
     */
    private void requestPin() {
        editUsername.setError(null);
        editPin.setError(null);

        // Store values at the time of the login attempt.
        username = editUsername.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check if username is valid
        if (TextUtils.isEmpty(username)) {
            editUsername.setError(getString(R.string.error_field_required));
            focusView = editUsername;
            cancel = true;
        }

        if (cancel)
            // There was an error; don't request a PIN and focus the
            // form field with an error.
            focusView.requestFocus();
        else {
            // Show a progress spinner, and kick off a background task to
            // request the PIN.
            showProgress(true);

            Server.pinRequest(username, new Server.Callback() {
                @Override
                public void success() {
                    showProgress(false);

                    TwApp.toast(R.string.pin_mail_sent, true);

                    // The username is saved as soon as a PIN is sent, so it is prefilled if the
                    // user comes back later to enter the PIN.
                    getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("username", username).commit();
                    showEnterPin();
                }

                @Override
                public void failure(int statusCode, ErrorResponse error) {
                    // Status 0 is treated as fatal. A non-zero status with an error body shows the
                    // message on the username field, and one with no body shows a generic toast.
                    if (statusCode == 0)
                        TwApp.showFatalError(LoginActivity.this, statusCode, error);
                    else if (error != null) {
                        editUsername.setError(error.message);
                        editUsername.requestFocus();
                    }
                    else
                        TwApp.toast(R.string.error_server, true);

                    showProgress(false);
                }
            });
        }
    }

    /**
     * The animation alone does not change visibility, so the listener sets GONE once it ends. The
     * view is final so the listener can capture it.
     */
    private void shiftHide(int viewId) {
        Animation scale = AnimationUtils.loadAnimation(this, R.anim.shift_fade_out);

        final View view = findViewById(viewId);

        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(scale);
    }

    private void shiftHideReverse(int viewId) {
        Animation scale = AnimationUtils.loadAnimation(this, R.anim.shift_fade_out_reverse);

        final View view = findViewById(viewId);

        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(scale);
    }

    /**
     * Visibility is set right after the animation starts, so the view is laid out while it fades
     * in.
     */
    private void shiftShow(int viewId) {
        Animation scale = AnimationUtils.loadAnimation(this, R.anim.shift_fade_in);

        View view = findViewById(viewId);
        view.startAnimation(scale);
        view.setVisibility(View.VISIBLE);
    }

    private void shiftShowReverse(int viewId) {
        Animation scale = AnimationUtils.loadAnimation(this, R.anim.shift_fade_in_reverse);

        View view = findViewById(viewId);
        view.startAnimation(scale);
        view.setVisibility(View.VISIBLE);
    }

    private void show(int viewId) {
        View view = findViewById(viewId);
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the request-PIN layout out and the PIN entry layout in, inside the account layout
     * that is already shown.
     */
    private void showEnterPin() {
        currentStep = Step.EnterPin;

        shiftHide(R.id.welcomeRequestPinLayout);
        shiftShow(R.id.welcomeEnterPinLayout);
        editPin.requestFocus();
    }

    private void showEnterUsernameOrEmail() {
        currentStep = Step.EnterUsernameOrEmail;

        View wrapper = findViewById(R.id.welcomeWrapper);
        // Pins the wrapper's minimum height to its current height so it keeps its size while
        // welcomeHideOnSignIn animates out and is set to GONE.
        wrapper.setMinimumHeight(wrapper.getHeight());

        // Resets the inner layouts without animation, so the account view always opens on the
        // request-PIN part, even if the PIN part was shown last time.
        show(R.id.welcomeRequestPinLayout);
        hide(R.id.welcomeEnterPinLayout);

        shiftHide(R.id.welcomeHideOnSignIn);
        shiftShow(R.id.welcomeAccountLayout);
        editUsername.requestFocus();
    }

    /**
     * Shows or hides the loading indicator.
     */
    private void showProgress(final boolean show) {
        findViewById(R.id.loading).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Fades in the update notice and makes its button open the update page.
     */
    private void showUpdateRequest() {
        Animation fadein = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        findViewById(R.id.pleaseUpdate).startAnimation(fadein);
        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TwApp.launchUpdatePage(LoginActivity.this);
            }
        });
    }

    /**
     * Reuses one demo game per install: a stored id greater than 0 opens it directly, and the
     * default of 0 means no demo exists yet.
     */
    private void startDemoGame() {
        SharedPreferences demoPreferences = getSharedPreferences("demo", Context.MODE_PRIVATE);
        long demoId = demoPreferences.getLong("demoGameId", 0);

        if (demoId > 0)
            startActivity(new Intent(this, GameActivity.class).putExtra("gameId", demoId));
        else {
            showProgress(true);
            Server.createDemoGame(new Server.ResponseCallback<CreateGameResponse>() {
                @Override
                public void success(CreateGameResponse response) {
                    // Stores the new id so later taps reuse this game, and adds the game to the
                    // cache before GameActivity opens it.
                    getSharedPreferences("demo", Context.MODE_PRIVATE).edit().putLong("demoGameId", response.game.gameId).commit();
                    TwApp.cache().cacheInject(response.game, true);

                    startActivity(new Intent(LoginActivity.this, GameActivity.class).putExtra("gameId", response.game.gameId));
                }

                @Override
                public void failure(int statusCode, ErrorResponse error) {
                    // The spinner is not hidden here; onResume hides it when the activity comes
                    // back to the foreground.
                    TwApp.handleError(LoginActivity.this, statusCode, error);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account picker's result selects the account and starts the token task. A RESULT_OK
        // from token recovery retries that task.
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (data != null && data.getExtras() != null) {
                    String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        performGPlusLogin();
                    }
                }
                break;
            case REQUEST_TOKEN_RECOVER:
                if (resultCode == RESULT_OK) {
                    performGPlusLogin();
                }
        }

        // Any cancelled result hides the spinner that the Google button's click handler showed.
        if (resultCode == RESULT_CANCELED)
            showProgress(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks the user as logged out while this screen is up; loginDone sets it back to true.
        TwApp.setLoggedIn(false);

        if (TwApp.instance().getSystemVersion() == TwApp.SystemVersion.GooglePlay) {
            credential = GoogleAccountCredential.usingAudience(this, GPLUS_SERVER_SCOPE);
        }

        setContentView(R.layout.activity_welcome);

        SignInButton signInButton = (SignInButton)findViewById(R.id.welcomeGPlus);

        if (TwApp.instance().getSystemVersion() == TwApp.SystemVersion.GooglePlay) {
            signInButton.setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_DARK);

            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            // Only an update-required result keeps the button alongside SUCCESS, because the click
            // handler then shows the Play services error dialog. Every other code hides the button
            // and its separator.
            switch (errorCode) {
                case ConnectionResult.SUCCESS:
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    // The click handler shows the update dialog
                    break;
                default:
                    // disable the button
                    findViewById(R.id.welcomeOrGPlus).setVisibility(View.GONE);
                    signInButton.setVisibility(View.GONE);
                    break;
            }

            signInButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showProgress(true);

                                                    // Play services are checked again on each click,
                                                    // since their state may have changed since onCreate.
                                                    int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LoginActivity.this);
                                                    switch (errorCode) {
                                                        case ConnectionResult.SUCCESS:

                                                            try {
                                                                // ask for a new GoogleAccount using the credential.
                                                                startActivityForResult(credential.newChooseAccountIntent(),
                                                                        REQUEST_ACCOUNT_PICKER);
                                                            } catch (Exception e) {
                                                                TwApp.toast(R.string.error_no_play, true);
                                                            }
                                                            break;
                                                        default:
                                                            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, LoginActivity.this, 0);
                                                            dialog.show();
                                                            showProgress(false);
                                                            break;
                                                    }
                                                }
                                            }
            );

        }
        else {
            signInButton.setVisibility(View.GONE);
            findViewById(R.id.welcomeOrGPlus).setVisibility(View.GONE);
        }

        // Defaults to an empty string, so the username field is blank the first time the app runs.
        username = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("username", "");

        editUsername = (EditText)findViewById(R.id.usernameOrEmail);
        editUsername.setText(username);

        editPin = (EditText)findViewById(R.id.pin);
        editPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.login is the editor action from the PIN field; IME_NULL comes from a
                // hardware Enter key. Both submit the form.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.welcomeLogin).setOnClickListener(this);
        findViewById(R.id.welcomeRegister).setOnClickListener(this);
        findViewById(R.id.welcomeDemo).setOnClickListener(this);
        findViewById(R.id.welcomeRequestPin).setOnClickListener(this);
        findViewById(R.id.welcomeSignIn).setOnClickListener(this);
        findViewById(R.id.welcomeHavePin).setOnClickListener(this);

        // Replays the saved step in order: step 1 or higher opens the username view, and step 2
        // also moves on to PIN entry, because showEnterPin needs the account layout already shown.
        if (savedInstanceState != null) {
            int step = savedInstanceState.getInt("currentStep");
            if (step >= Step.EnterUsernameOrEmail.ordinal())
                showEnterUsernameOrEmail();
            if (step == Step.EnterPin.ordinal())
                showEnterPin();
        }

        // Runs on every creation, including after a configuration change.
        checkClientVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides a spinner left showing by the demo start, the account picker or token recovery
        // when the user returns.
        showProgress(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the ordinal, which onCreate reads back through the Step declaration order.
        outState.putInt("currentStep", currentStep.ordinal());
        super.onSaveInstanceState(outState);
    }
}
