/*
 * Builds and manages the layout around the game view: the view sits in a white RelativeLayout next
 * to a bottom strip that holds a clickable image frame filled from MoreGamesManager entries and,
 * once added, an ad banner. Every layout change is posted as a Runnable to a Handler created in
 * createContainer; before that the handler is null, the post throws and the exception is
 * swallowed, so the change is dropped. Several methods also return early while enabled is false.
 * Callers set wantShown with requestShow and requestHide, refresh applies any change, and onTick
 * runs the delayed first show and, every 1000 time units, rotates the image and checks the banner
 * against the network state.
 */
package com.garnobex.lavabubble.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.garnobex.lavabubble.GameState;
import com.garnobex.lavabubble.LavaView;
import com.garnobex.lavabubble.Main;

/**
 * Hosts the game view together with an ad banner and a more-games image frame.
 */
public class AdContainer
{
    /**
     * wantShown is the requested state; shownNow is the one refresh last applied.
     */
    private boolean wantShown;
    public boolean shownNow;
	public AdBanner banner = null;
    private Handler handler;
    public RelativeLayout bottomLayout;
    public RelativeLayout topLayout;
    public RelativeLayout adFrame;
	public MoreGamesManager imageLoader = null;
	public MoreGamesManager menu, promo;
	public int slot;
	public int adIndex;
    /**
     * showCountdown delays the first show for timed containers, and refreshCountdown schedules the
     * image rotation and banner checks.
     */
    public float showCountdown;
    public float refreshCountdown;
    public boolean timed;
	public int position;
	public int contentHeight;
	public int bannerHeight;
	/**
	 * slot is set from this array's length, which gives 1.
	 */
	public static final int[] layoutScratch = new int[2];
	public boolean enabled;
	public float elapsed;
	public boolean startVisible;

    public AdContainer(Context context,int _position,boolean startVisible,boolean _timed)
	{
		imageLoader = new MoreGamesManager(context,"lava bubble","any",1,14,4,false);
		menu = imageLoader;
		promo = imageLoader;

		wantShown = false;
		shownNow = false;

		position = _position;
		timed = _timed;
		this.startVisible = startVisible;
		contentHeight = 0;

		try
		{
			banner = new AdBanner(true);
		}catch (Error e)
		{
			banner = null;
		}

	    // The cast truncates Math.random() * count to 0 through count-1, so adIndex starts between
	    // -1 and count-2, and the first nextImage moves it onto a valid entry.
	    adIndex = (int)(Math.random() * imageLoader.games.entryCount()) - 1;
		slot = layoutScratch.length - 1;

		reset();
	}
	
   	void setTopMargin(View view,int position,int offset)
   	{
       	// The view must already hold RelativeLayout params, or this cast throws.
       	RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        relParams.setMargins(0, offset, 0, 0);
        view.setLayoutParams(relParams);
   	}
   	
	public static boolean isNetworkAvailable(Context context)
	{
	    ConnectivityManager connectivityManager
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
	
	public View createContainer(Context context, LavaView view,GameState gameState,Main main)
	{
		// When enabled is false the bare game view is returned and no handler is created.
		if (enabled)
    	{        
			handler = new Handler();

    		// The banner is 50 dp in pixels: at densityDpi 320 that is 50 * 320 / 160 = 100, and
    		// the game view gets the rest of screenLong.
    		bannerHeight = 50 * gameState.densityDpi / DisplayMetrics.DENSITY_DEFAULT;        		
    		contentHeight = gameState.screenLong - bannerHeight; 
    		
    		topLayout = new RelativeLayout(context);
    		topLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
    		topLayout.setBackgroundColor(Color.WHITE);
    		
    		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,contentHeight));
    		// Position 0 puts the strip on top, so the game view is pushed down by the banner
    		// height; any other value leaves the view at the top.
    		if (position == 0)
    		{
    			setTopMargin(view,position,bannerHeight);
    		}
    		
    		topLayout.addView(view);
    		
    		bottomLayout = new RelativeLayout(context);
    		bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
    		bottomLayout.setBackgroundColor(Color.WHITE);
			bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    		topLayout.addView(bottomLayout);
    		
    		RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
    		
    		// Position 0 anchors the strip to the top and any other value to the parent's bottom.
    		if (position == 0)
    			relParams.addRule(RelativeLayout.ALIGN_TOP);
    		else
    			relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		
    		relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		bottomLayout.setLayoutParams(relParams);
    		
    		adFrame = new RelativeLayout(context);    		

    		// The frame is 320 dp wide in pixels, scaled like the 50 dp height.
    		int adWidth = 320 * gameState.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

       		adFrame.setLayoutParams(new RelativeLayout.LayoutParams(adWidth,bannerHeight));    		        		
    		adFrame.setOnClickListener( new AdClickListener(this,  gameState, context,main ) );

    		bottomLayout.addView(adFrame);              
    		return topLayout;
    	}
    	else 
    		return view;	
	}

	public void reset()
	{
		// A zero refreshCountdown makes the next onTick rotate the image and check the banner at
		// once.
		refreshCountdown = 0.0f;
		elapsed = 0.0f;
	}
	
	public void onResume(Context context)
	{
		if (!enabled)
			return;

    	if (banner != null)
    	{
    		banner.destroy();
    		if (!AdContainer.isNetworkAvailable(context))
    		{
    			banner.setVisible(false);
    		}
    	}
    	
		// Timed containers wait 20 time units after each resume before the strip may show.
		if (timed) showCountdown = 20.0f;
	}

	public void requestShow() { wantShown = true; }
	public void requestHide() { wantShown = false; }
	
    public void onTick(Context context,float timestep)
    {
		if (!enabled)
			return;

    	// Until this countdown runs out, AdShowTask keeps the strip hidden even when refresh asks
    	// for it.
    	if (timed && (showCountdown > 0.0f) )
    	{
    		showCountdown -= timestep;
    		// If no show was requested when the countdown ends, nothing is posted here and the
    		// strip waits for refresh.
    		if ( (showCountdown <= 0.0f) && wantShown )
    		{
    			// only the background layout, the game view keeps its size
    			setVisibility(null,true,false);
    		}
    	}
    	
    	refreshCountdown -= timestep;
    	if ( refreshCountdown <= 0.0f )
    	{
    		// Adding instead of assigning keeps the schedule steady: at -3 left, the next run is
    		// due after 997.
    		refreshCountdown = refreshCountdown + 1000.0f;
    		nextImage(context);
    		
        	if (banner != null)
        	{
        		if (AdContainer.isNetworkAvailable(context))
        		{
        			banner.setVisible(true);
        			// A banner whose last load failed is asked to load again on each check while a
        			// network is present.
        			if (!banner.isLoaded())
        				banner.loadAd();
        		} else
        		{
        			banner.setVisible(false);
        		}
        	}    	    		
		}
    }
    
    public void showError(Context context,Main main, int index)
    {
    	try
    	{
    		// This runs whether or not enabled is set; the dialog is built later on the handler's
    		// thread.
    		handler.post(new ErrorDialogTask( this, main,context, index ) );
    	} catch (Exception e)
    	{
    		// do nothing
    	}    	
    }
    
    public void showBanner(Context context,GameState gameState)
    {
		if (!enabled)
			return;

    	// banner is null when creation threw an Error
    	if ( banner != null && banner.adsEnabled)
    	{
	    	try
	    	{    		
	    		handler.post(new AddBannerTask( this, context ) );
	    	} catch (Exception e)
	    	{
	    		// ignore exception
	    	}
    	}
    }
    
    public void hideBanner(Context context,LavaView view)
    {
		if (!enabled)
			return;

		// Clearing enabled before posting makes later calls that check it do nothing, so a second
		// hide is ignored.
		enabled = false;
        try
        {         		
        	handler.post(new AdHideTask( this, view ) );
        } catch (Exception e)
        {
            // ignore exception...
        }
    }
	
    public void refresh(LavaView view)
    {
		if (!enabled)
			return;
    	
        // A change is posted only when the request differs, and the request is then recorded as
        // applied even if the post failed.
        if (wantShown != shownNow)
        	setVisibility(view, wantShown, true);
            
        shownNow = wantShown;
    }


    /**
     * With resizeView false, as from onTick and pauseAds, only the strip changes; true also
     * resizes the game view.
     */
    public void setVisibility(LavaView view,boolean showAds,boolean resizeView)
    {
		if (showAds)
		{
			try
			{
				handler.post(new AdShowTask(this, resizeView, view));
			} catch (Exception e)
			{
				// ignore exception...
			}
		} else
		{
			try
			{
				handler.post(new AdResetTask(this, resizeView, view));
			} catch (Exception e)
			{
				// ignore exception...
			}
		}
    }
    
    public void showBlackBackground()
    {
		if (!enabled)
			return;

    	try
    	{
    		handler.post(new BlackBackgroundTask( this ) );
    	}
    	catch (Exception e)
    	{
    		// do nothing
    	}
    }

	public void nextImage(Context context)
	{
		// The index wraps to 0 after the last entry, and from -1 it moves to 0.
		adIndex = (adIndex + 1) % imageLoader.games.entryCount();
		
		try
		{
			handler.post(new LoadImageTask( this, context ) );
		}	catch (Exception e)
		{
			// do nothing
		}
	}
	
	public void pauseAds()
	{
		if (enabled)
		{
			if (banner != null)
				banner.pause();
		
			// Hiding here leaves shownNow unchanged, so refresh will not show the strip again
			// until wantShown changes.
			setVisibility(null,false,false);
		}
	}
	
	public void resumeAds()
	{
		if (enabled)
			if (banner != null)
				banner.resume();		
	}

}
