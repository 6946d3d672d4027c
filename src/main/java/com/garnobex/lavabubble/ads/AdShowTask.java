/*
 * Shows the bottom strip on the handler's thread and, when asked, shrinks the game view to
 * contentHeight and pushes it below a top strip.
 */
package com.garnobex.lavabubble.ads;

import android.view.View;
import android.widget.RelativeLayout;

import com.garnobex.lavabubble.LavaView;

class AdShowTask implements Runnable
{
     final AdContainer owner;
     private final boolean resize;
     private final LavaView gameView;

     AdShowTask(AdContainer ad,boolean resizeView,LavaView view)     
     {
     	owner = ad;
     	resize = resizeView;
     	gameView = view;
     }
     
     public void run() 
     {                    
         try 
         {     
            // A timed container keeps the strip hidden while showCountdown is still positive; the
            // resize below runs either way.
            if (!owner.timed || !(owner.showCountdown > 0.0f) )
               owner.bottomLayout.setVisibility(View.VISIBLE);

         	if (resize && (gameView != null))
            {
         		// contentHeight is screenLong minus bannerHeight, as set in createContainer.
         		gameView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,owner.contentHeight));

            	if (owner.position == 0)
            	{
            		owner.setTopMargin(gameView,owner.position,owner.bannerHeight);
            	}
         	}
         } catch (Exception e) 
         {
             // ignore exception
         }                
     }
     
}
