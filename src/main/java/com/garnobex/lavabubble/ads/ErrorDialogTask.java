/*
 * Builds and shows the network error alert on the handler's thread and stores it in
 * main.pauseDialog. languageIndex 0 selects the English title and message, and any other value
 * selects the Russian ones. Both the OK button and cancel go to listeners that take no action.
 */
package com.garnobex.lavabubble.ads;

import android.app.AlertDialog;
import android.content.Context;

import com.garnobex.lavabubble.Main;

class ErrorDialogTask implements Runnable
{
    final AdContainer owner;
    private final Main main;
    private final Context context;
    private final int languageIndex;

    ErrorDialogTask(AdContainer adContainer,Main _main,Context c,int languageIndex)     
    {
    	owner = adContainer;
    	main = _main;
    	context = c;
    	this.languageIndex = languageIndex;
    }
	
	public void run()
	{
        try
        {                    
       	 main.pauseDialog = new AlertDialog.Builder(context)
           .setTitle(languageIndex==0?"Network Error":"Ошибка сети")
           .setMessage(languageIndex==0?"Please check your internet connection"
       		  :"Пожалуйста, проверьте Ваше подключение к интернету")
           
           .setPositiveButton("OK", new DialogOkListener(this))
           .setOnCancelListener(new DialogCancelListener(this))
           .create();	       
       	 
        	// Showing needs a context that can host a window; any failure is swallowed and leaves
        	// main.pauseDialog holding an unshown dialog.
        	main.pauseDialog.show();
        } catch (Exception e) 
        {
            // ignore exception
        }                
	}

}
