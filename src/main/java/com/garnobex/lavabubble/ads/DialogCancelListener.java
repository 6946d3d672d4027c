/*
 * Cancel listener for the network error dialog; its handler is empty, so cancelling only closes
 * the dialog.
 */
package com.garnobex.lavabubble.ads;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final ErrorDialogTask owner;

    DialogCancelListener(ErrorDialogTask dialogTask)
    {
        owner = dialogTask;
    }

	@Override
	public void onCancel(DialogInterface dialog)
	{
	}
	
}
