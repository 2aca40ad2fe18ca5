package com.bramevik.territorywars.lib;

import android.os.Bundle;

public class FriendSelectActivity extends TwActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		TwApp.clearFatalError();

		// The fragment reads the intent's extras from this activity.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add( android.R.id.content, new FriendSelectFragment(), "FriendSelect" ).commit();
	}
}
