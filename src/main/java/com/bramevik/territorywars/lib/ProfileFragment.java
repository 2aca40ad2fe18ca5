/*
 * Shows the current player's profile (username, registration status and game statistics) and lets
 * the player set a username or register an email through a text-input popup. onResume starts
 * watching the player, and the onPlayerChanged override fills the labels, toggles the edit buttons
 * and requests statistics. An edit button leads to showInput, which builds the popup and stores
 * its text field in inputText. handleInput reads that shared field, validates it, and calls
 * Server; on success it dismisses the popup and invalidates the cached player so the next load
 * reflects the change.
 */
package com.bramevik.territorywars.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bramevik.territorywars.api.models.ErrorResponse;
import com.bramevik.territorywars.api.models.StatisticsResponse;
import com.bramevik.territorywars.models.Player;

public class ProfileFragment extends WatcherFragment implements View.OnClickListener {

    /**
     * Text field of the most recently shown popup; handleInput always reads this field, not the
     * popup passed to it, so it must be set before any submit.
     */
    private EditText inputText;

    /**
     * Chooses the popup's title, description, keyboard type, button label and validation rule.
     */
    private enum PopupType {
        UsernameEdit,
        EmailEdit
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        watchPlayer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both edit buttons share this fragment's onClick, which dispatches on the view id.
        getView().findViewById(R.id.usernameEdit).setOnClickListener(this);
        getView().findViewById(R.id.emailEdit).setOnClickListener(this);
   }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.usernameEdit) {
            showInput(PopupType.UsernameEdit);
        }
        else if (v.getId() == R.id.emailEdit) {
            showInput(PopupType.EmailEdit);
        }
    }

    /**
     * Invalid text only sets an error on the field and leaves the popup open; a server failure
     * goes to TwApp.handleError and also leaves it open.
     */
    private void handleInput(final PopupType popupType, final PopupView popup) {
        String text = inputText.getEditableText().toString().trim();

        switch (popupType) {
            case UsernameEdit:
                // Rules apply to the trimmed text: 3 to 32 characters, no "@", and no "user-"
                // prefix in any case. "abc" passes, while "ab", "a@bc" and "User-x" are rejected.
                if (!text.toLowerCase().startsWith("user-") && text.length() >= 3 && text.length() <= 32 && !text.contains("@")) {
                    Server.changeUsername(text, new Server.Callback() {
                        @Override
                        public void failure(int responseCode, ErrorResponse response) {
                            TwApp.handleError(getActivity(), responseCode, response);
                        }

                        @Override
                        public void success() {
                            // The reply arrives asynchronously, so the popup is dismissed only
                            // while isActive() is true, but the cache is invalidated either way.
                            if (isActive()) {
                                popup.dismiss();
                            }
                            TwApp.cache().cacheInvalidatePlayer();
                        }
                    });
                } else {
                    inputText.setError(getString(R.string.error_invalid_username));
                }
                break;

            case EmailEdit:
                // Minimal email check: at least 3 characters including "@", so "a@b" passes.
                if (text.length() >= 3 && text.contains("@")) {
                    Server.registerEmail(text, new Server.Callback() {
                        @Override
                        public void failure(int responseCode, ErrorResponse response) {
                            TwApp.handleError(getActivity(), responseCode, response);
                        }

                        @Override
                        public void success() {
                            if (isActive()) {
                                popup.dismiss();
                            }
                            TwApp.cache().cacheInvalidatePlayer();
                        }
                    });
                } else {
                    inputText.setError(getString(R.string.error_invalid_email));
                }
                break;
        }
    }

    private void showInput(final PopupType popupType) {
        final PopupView popup = new PopupView(getActivity(), R.layout.popup_text_input);
        ((TextView)popup.findViewById(R.id.inputTitle)).setText((popupType == PopupType.UsernameEdit) ? R.string.set_username : R.string.set_email);
        ((TextView)popup.findViewById(R.id.inputDescription)).setText((popupType == PopupType.UsernameEdit) ? R.string.set_username_description : R.string.set_email_description);

        // Stored in the member so handleInput can read the current popup's text.
        inputText = (EditText)popup.findViewById(R.id.inputText);
        if (popupType == PopupType.EmailEdit) {
            // Combines the text class with the email variation so an email-oriented keyboard is
            // offered.
            inputText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        }
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the Done action or on an Enter key event. Returning false leaves the
                // event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    handleInput(popupType, popup);
                }
                return false;
            }
        });

        Button inputDone = (Button)popup.findViewById(R.id.inputDone);
        inputDone.setText((popupType == PopupType.UsernameEdit) ? R.string.ok : R.string.register);
        inputDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleInput(popupType, popup);
            }
        });

        // Focus and the soft keyboard are requested before the popup is shown.
        inputText.requestFocus();

        InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);

        popup.show();
    }

    @Override
    protected void onPlayerChanged(final Player player) {
        super.onPlayerChanged(player);

        ((TextView)getView().findViewById(R.id.username)).setText(player.player.username);
        // Only generated "user-" names may still be changed
        getView().findViewById(R.id.usernameEdit).setVisibility(player.player.username.startsWith("user-") ? View.VISIBLE : View.INVISIBLE);

        ((TextView)getView().findViewById(R.id.accountStatus)).setText(player.hasEmail ? R.string.status_registered : R.string.status_not_registered);
        // The email button is INVISIBLE, keeping its layout space, while the warning is GONE once
        // an email exists.
        getView().findViewById(R.id.emailEdit).setVisibility(!player.hasEmail ? View.VISIBLE : View.INVISIBLE);
        getView().findViewById(R.id.accountStatusWarning).setVisibility(player.hasEmail ? View.GONE : View.VISIBLE);

        // The statistics request is handed to addTask. Failures are ignored, so the counters keep
        // whatever they last showed.
        addTask(Server.getStatistics(player.player.id, new Server.ResponseCallback<StatisticsResponse>() {
            @Override
            public void failure(int responseCode, ErrorResponse response) {
            }

            @Override
            public void success(final StatisticsResponse response) {
                // A zero-delay post defers the view updates to a later message on the current
                // thread's looper instead of running them inside the callback.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ((TextView)getView().findViewById(R.id.gamesPlayed)).setText(Integer.toString(response.gamesPlayed));
                        ((TextView)getView().findViewById(R.id.gamesWon)).setText(Integer.toString(response.gamesWon));
                        ((TextView)getView().findViewById(R.id.gamesTimedOut)).setText(Integer.toString(response.gamesTimedOut));
                        ((TextView)getView().findViewById(R.id.gamesLost)).setText(Integer.toString(response.gamesLost));

                        // Timed-out games are left out of the ratio. With 3 won and 1 lost,
                        // 100·3/4 gives "75%"; with 2 won and 1 lost, 66.67 rounds to "67%". With
                        // no wins or losses the ratio stays "-", which avoids dividing by zero.
                        String winRatio = "-";
                        if (response.gamesWon + response.gamesLost > 0) {
                            winRatio = String.format("%.0f%%", 100.f * response.gamesWon / (response.gamesWon + response.gamesLost));
                        }

                        ((TextView) getView().findViewById(R.id.winRatio)).setText(winRatio);
                    }
                }, 0);
            }
        }));
    }
}
