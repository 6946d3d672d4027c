/*
 * Creates the banner's AdView, which starts its first load, and adds it to the bottom strip; an
 * exception leaves the strip without a banner.
 */
package com.garnobex.lavabubble.ads;

import android.content.Context;

class AddBannerTask implements Runnable
{
	final AdContainer owner;
    private final Context context;

    AddBannerTask(AdContainer adContainer,Context c)
    {
    	owner = adContainer;
    	context = c;
    }
	
	public void run() 
    {                    
        try 
        { 
           owner.bottomLayout.addView( owner.banner.createView(context) );
        } catch (Exception e) 
        {
            // ignore exception
        }                
    }
}
