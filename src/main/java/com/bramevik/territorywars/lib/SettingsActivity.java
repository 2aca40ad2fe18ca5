/*
 * Shows the preference screen from R.xml.settings.
 */
package com.bramevik.territorywars.lib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the "settings" preferences that NotificationUtils reads.
 */
public class SettingsActivity extends PreferenceActivity
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// This must run before addPreferencesFromResource so the preferences bind to the
		// "settings" file and not to the default one.
		getPreferenceManager().setSharedPreferencesName( "settings" );
		addPreferencesFromResource( R.xml.settings );
	}
}
