/*
 * Wraps one Google Mobile Ads AdView and listens to its events to record whether the last load
 * failed. adsEnabled is fixed at construction, forced false before Eclair MR1, and gates resume,
 * pause, destroy and visibility changes. createView builds the view and starts its first load;
 * later loads and visibility changes are posted through a Handler made on the constructing thread.
 */
package com.garnobex.lavabubble.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBanner extends AdListener
{
	AdView adView;
	
	/**
	 * 0 means no result yet, 1 that the last load failed, and 2 that it succeeded.
	 */
	private int loadState;
	AdRequest pendingAd;
	private Handler handler;
	public boolean adsEnabled;

    public AdBanner(boolean enabled)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1)
			adsEnabled = false;
		else
			adsEnabled = enabled;

    	// new Handler() binds to the current thread's looper, so the banner must be constructed on
    	// a thread that has one.
    	handler = new Handler();
		loadState = 0;
	}
	
	@Override
	public void onAdClosed()
	{		
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		loadState = 1;
	}

	@Override
	public void onAdLeftApplication()
	{
	}

	@Override
	public void onAdLoaded()
	{
		loadState = 2;

	}

	@Override
	public void onAdOpened()
	{
	}
	
	public View createView(Context context)
	{
		// The context must be an Activity, or this cast throws.
		adView = new AdView((Activity)context);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.BANNER);
		adView.setAdListener(this);

		// The first request is made here rather than through loadAd.
		adView.loadAd(new AdRequest.Builder().build());
		
		return adView;
	}

	public void loadAd()
	{
		// Without a view there is nothing to load, so the call is dropped.
		if (adView != null)
		{		
	    	try
	    	{
				handler.post(new AdLoadTask(this ) );
	    	} catch (Exception e)
	    	{
	    		// ignore exception
	    	}
		}
	}
	
	public void resume()
	{
		if (adsEnabled && (adView != null))
			adView.resume();
		
	}
	
	public void pause()
	{
		if (adsEnabled && (adView != null))
			adView.pause();
		
	}
	
	public void destroy()
	{
		if (adsEnabled && (adView != null))
			adView.destroy();
		
	}

	/**
	 * Reports true both before any result and after success; only a failed load gives false.
	 */
	public boolean isLoaded() {return (loadState != 1);}

	public void setVisible(boolean visible)
	{
		if (adsEnabled && (adView != null))
		{
			try
			{
				handler.post(new  AdVisibilityTask( this, visible ));
			} 
			catch (Exception e)
			{
				// do nothing
			}
		}
	}
}
