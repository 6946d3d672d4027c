/*
 * OK listener for the network error dialog; its handler is empty, and the dialog closes itself
 * when the button is pressed.
 */
package com.garnobex.lavabubble.ads;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener
{
	final ErrorDialogTask owner;

    DialogOkListener(ErrorDialogTask dialogTask)
    {
        owner = dialogTask;
    }

    public void onClick(DialogInterface dialog, int which) 
    {
    }      
}
