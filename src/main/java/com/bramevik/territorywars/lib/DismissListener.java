/*
 * Dialog button handler that closes the dialog whichever button was pressed.
 */
package com.bramevik.territorywars.lib;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}
}
