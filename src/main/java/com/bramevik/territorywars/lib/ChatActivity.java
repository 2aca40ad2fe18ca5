/*
 * Hosts the chat screen for one game. It reads a "gameId" long from the launching intent, or uses
 * 0 when there is none. It adds a ChatFragment for that id to the content view only on first
 * creation.
 */
package com.bramevik.territorywars.lib;

import android.os.Bundle;
import android.util.Log;

public class ChatActivity extends TwActivity {
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        TwApp.clearFatalError();
        
        long gameId = 0;
        // Get the game id passed from the previous activity
        if ((getIntent() != null) && (getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("gameId"))) {
        	gameId = getIntent().getExtras().getLong("gameId");
        }
        Log.d("ChatActivity", "Game ID " + gameId);
        
        // Instantiate the Chat fragment
        if (savedInstanceState == null) {
        	Log.d("ChatActivity", "Creating new fragment for Game ID " + gameId);
        	
            // Skipped when savedInstanceState is non-null because the fragment manager restores
            // the existing "Chat" fragment, and adding another would stack two chat views.
            ChatFragment fragment = ChatFragment.newInstance(gameId);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "Chat").commit();
        }
        
        // Set the title
        getSupportActionBar().setTitle(R.string.chat);
    }
}
