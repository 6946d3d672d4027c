/*
 * Posted by hideBanner to remove the strip for good: it calls resumeAds, hides the strip and gives
 * the game view the whole parent.
 */
package com.garnobex.lavabubble.ads;

import android.view.View;
import android.widget.RelativeLayout;

import com.garnobex.lavabubble.LavaView;

class AdHideTask implements Runnable
{
     final AdContainer owner;
     private final LavaView gameView;

     AdHideTask(AdContainer adContainer,LavaView view)     
     {
     	owner = adContainer;
     	gameView = view;
     }
     
     public void run() 
     {                    
         try 
         {       
        	 owner.resumeAds();
        	 
        	 owner.bottomLayout.setVisibility( View.GONE );

         		// New full-size params replace the old ones, so a top margin set for a top strip
         		// is dropped with them.
         		gameView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
         } catch (Exception e) 
         {
             // ignore exception
         }                
     }
     
}
