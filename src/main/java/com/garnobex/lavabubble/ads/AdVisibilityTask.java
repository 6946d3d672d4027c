/*
 * Shows the banner's AdView or sets it to GONE on the handler's thread; any exception, such as one
 * from a null adView, is swallowed.
 */
package com.garnobex.lavabubble.ads;

import android.view.View;

class AdVisibilityTask implements Runnable
{
	final AdBanner owner;
    private final boolean visible;

    AdVisibilityTask(AdBanner banner,boolean makeVisible)
    {
    	owner = banner;
    	visible = makeVisible;
    }

	public void run()
	{
    	try
    	{                                
    		owner.adView.setVisibility( visible ? View.VISIBLE:View.GONE );
		} catch (Exception e)
    	{
    		// ignore
    	}
    }
}
