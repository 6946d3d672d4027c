/*
 * Hides the bottom strip on the handler's thread and, when asked to resize and given a view,
 * returns the game view to full size.
 */
package com.garnobex.lavabubble.ads;

import android.view.View;
import android.widget.RelativeLayout;

import com.garnobex.lavabubble.LavaView;

class AdResetTask implements Runnable
{
     final AdContainer owner;
     private final boolean resize;
     private final LavaView gameView;

     AdResetTask(AdContainer ad,boolean resizeView,LavaView view)     
     {
     	owner = ad;
     	resize = resizeView;
     	gameView = view;
     }
     
     public void run() 
     {                    
         try 
         {                	
         	// The strip is hidden even when no view is passed, as in onTick and pauseAds.
         	owner.bottomLayout.setVisibility( View.GONE );

         	if (resize && (gameView != null))
         	{         	
         		gameView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
         		
         		// A top strip had pushed the view down by bannerHeight, so its top margin is set
         		// back to 0.
         		if ( owner.position == 0 ) 
         		   owner.setTopMargin(gameView,owner.position,0);
         	}
         } catch (Exception e) 
         {
             // ignore exception
         }                
     }     
}
