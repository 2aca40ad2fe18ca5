/*
 * Base activity whose back button leaves through TwApp.exit after a fatal error; otherwise it
 * first dismisses a popup found in the layout.
 */
package com.bramevik.territorywars.lib;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class TwActivity extends SherlockFragmentActivity
{
	@Override
	public void onBackPressed()
	{
		if (TwApp.isFatalError())
		{
			TwApp.exit(this);
		}
		else
		{
			PopupView popup = (PopupView)findViewById(R.id.popupView);
			if (popup != null)
				popup.dismiss();
			else
				super.onBackPressed();
		}
	}
}
