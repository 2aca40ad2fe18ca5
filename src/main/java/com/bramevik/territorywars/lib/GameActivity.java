/*
 * Hosts a GameFragment for the game ID passed in the "gameId" extra, or 0 when that extra is
 * absent.
 */
package com.bramevik.territorywars.lib;

import android.os.Bundle;

public class GameActivity extends TwActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		TwApp.clearFatalError();

		long gameId = 0;
		
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			Bundle extras = getIntent().getExtras();
			
			if (extras.containsKey( "gameId" ))
				gameId = extras.getLong( "gameId" );
		}
		
		// On recreation the fragment manager restores the existing fragment, so adding another
		// would stack a second one.
		if (savedInstanceState == null)
		{
			GameFragment newFragment = GameFragment.newInstance( gameId );
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, newFragment, "Game" ).commit();
		}
	}
}
