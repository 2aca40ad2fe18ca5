/*
 * Hosts ProfileFragment in the content frame; the fragment is added only when there is no saved
 * state.
 */
package com.bramevik.territorywars.lib;

import android.os.Bundle;

public class ProfileActivity extends TwActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		TwApp.clearFatalError();

		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, new ProfileFragment(), "Profile" ).commit();
	}
}
