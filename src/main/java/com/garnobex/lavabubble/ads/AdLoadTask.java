/*
 * Runs on the banner's handler and reloads the AdView with pendingAd, doing nothing while
 * pendingAd is null.
 */
package com.garnobex.lavabubble.ads;

class AdLoadTask implements Runnable
{
	final AdBanner owner;

    AdLoadTask(AdBanner banner)
    {
    	owner = banner;
    }

	public void run()
	{
		if (owner.pendingAd != null)
			owner.adView.loadAd( owner.pendingAd );
	}
}
