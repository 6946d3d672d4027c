/*
 * Turns the strip and the outer layout black on the handler's thread; if the strip is null the
 * exception is swallowed before the outer layout changes.
 */
package com.garnobex.lavabubble.ads;

import android.graphics.Color;

class BlackBackgroundTask implements Runnable
{
    final AdContainer owner;

    BlackBackgroundTask(AdContainer adContainer)
    {
    	owner = adContainer;
    }
	
	public void run()
	{
        try
        {
        	owner.bottomLayout.setBackgroundColor(Color.BLACK);
        	owner.topLayout.setBackgroundColor(Color.BLACK);
        	
        } catch (Exception e)
        {
            // ignore exception
        }                
	}
}
