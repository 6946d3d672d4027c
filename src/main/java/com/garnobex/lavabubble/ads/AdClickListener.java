/*
 * Handles taps on the image frame: in play mode, with an entry chosen, it plays the button sound
 * and then opens that entry's URL with a view intent when a network is present, or shows the
 * network error dialog when none is.
 */
package com.garnobex.lavabubble.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garnobex.lavabubble.GameState;
import com.garnobex.lavabubble.Main;

class AdClickListener implements View.OnClickListener
{
	final AdContainer owner;
    private final GameState game;
    private final Context context;
    private final Main main;

    AdClickListener(AdContainer container,GameState _game,Context c,Main _main)
    {
    	 owner = container;
    	 game = _game;
    	 context = c;   
    	 main = _main;
    }
    
    @Override
    public void onClick(View view) 
    {
       // adIndex can be -1 after construction, and taps made then are ignored.
       if ( (game.screenState==GameState.MODE_PLAY) && (owner.adIndex >=0) )
       {
          game.preferences.playButtonSound();
          if (AdContainer.isNetworkAvailable(context))
          {              
             try
             {                                         
            	 // Any exception from looking up the entry, parsing the URL or starting the
            	 // activity is swallowed, so the tap has no further effect.
            	 context.startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse( owner.imageLoader.games.getEntry( owner.adIndex ).url ) ) );
             }
             catch (Exception e) 
             {
                 // unable to start, ignore exception
             }
          } else
          {
             owner.showError(context,main,game.languageIndex);
          }
       }
    }

}
