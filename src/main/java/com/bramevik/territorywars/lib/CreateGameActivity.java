/*
 * Hosts CreateGameFragment in the content frame. On recreation the fragment manager restores the
 * fragment, so it is added only on first creation.
 */
package com.bramevik.territorywars.lib;

import android.os.Bundle;

public class CreateGameActivity extends TwActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		TwApp.clearFatalError();

		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, new CreateGameFragment(), "CreateGame" ).commit();
	}
}
