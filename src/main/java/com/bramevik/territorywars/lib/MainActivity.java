/*
 * Hosts the menu fragment and the ads, and handles the EXIT extra that LoginActivity sends, along
 * with a gameId extra that opens a game straight away.
 */
package com.bramevik.territorywars.lib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.bugsense.trace.BugSenseHandler;

public class MainActivity extends TwActivity {
    @Override
    @SuppressLint("WrongViewCast")
    public void onBackPressed() {
        // After a fatal error, back always leaves the app; otherwise it first closes an open
        // popup.
        if (TwApp.isFatalError())
            TwApp.exit(this);
        else {
            // back button dismisses any popovers
            PopupView popup = (PopupView)findViewById(R.id.popupView);
            if (popup != null)
                popup.dismiss();
            else
                TwApp.exit(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TwApp.clearFatalError();
        TwApp.setLoggedIn(true);

        // Finishes at once when sent back by LoginActivity's back button, so the app exits.
        if (getIntent().getBooleanExtra("EXIT", false))
            finish();
        else {
            long gameId = getIntent().getLongExtra("gameId", 0);

            // A gameId of 0 is the default when the extra is missing, so nothing is opened.
            if (gameId != 0)
                startActivity(new Intent(this, GameActivity.class).putExtra("gameId", gameId));

            BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

            // The fragment manager restores the menu fragment itself after recreation, so it is
            // only added on a fresh start.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, new MenuFragment(), "Menu")
                        .commit();
            }
            TwApp.instance().initFullPageAd(this);
        }
    }

    @Override
    protected void onDestroy() {
        TwApp.instance().bannerAdDestroy();
        BugSenseHandler.closeSession(this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        TwApp.instance().bannerAdResume();
        // Gives the full-page ad, set up in onCreate, a chance to show on each resume.
        TwApp.instance().showFullPageAd(this);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
