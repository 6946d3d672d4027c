/*
 * Sets the image frame's background to the picture for the current adIndex, reading a cached copy
 * from internal storage first and the bundled assets second. Both paths build the file name from
 * "flat_", the loader's image prefix and the entry's image name, and any failure leaves the
 * frame's background as it was.
 */
package com.garnobex.lavabubble.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

class LoadImageTask implements Runnable
{
	final AdContainer owner;
	private final Context context;

    LoadImageTask(AdContainer ad,Context c)
    {
    	owner = ad;
    	context = c;
    }
    
	public void run()
	{
		// -1 means no entry has been chosen yet, so nothing is loaded.
		if ( owner.adIndex >= 0 )
		{
      	 // try cached version from internal storage
      	 try
      	 {
      		 // Any exception here, whether a missing file or an unreadable image, falls through to
      		 // the assets copy.
      		 InputStream filestream = context.openFileInput("flat_"+MoreGamesManager.imagePrefixes[owner.imageLoader.prefixIndex] + owner.imageLoader.games.getEntry( owner.adIndex ).image);
           
      		 Drawable drawable = Drawable.createFromStream(filestream,""); 
           
      		 // set the drawable
      		 owner.adFrame.setBackgroundDrawable( drawable );
      		 filestream.close();
         
      		 } catch (Exception e)
      		 {
      		 // fall back to the copy in the assets directory
      		 try
      		 {
      			 // The same name is looked up under moregames/ in assets; if that fails as well,
      			 // the exception is swallowed.
      			 InputStream filestream = context.getAssets().open("moregames/"+"flat_"+MoreGamesManager.imagePrefixes[owner.imageLoader.prefixIndex] + owner.imageLoader.games.getEntry( owner.adIndex ).image);
                
      			 Drawable drawable = Drawable.createFromStream(filestream,"");

                owner.adFrame.setBackgroundDrawable( drawable );
      			 filestream.close();
         
      		 } catch (Exception e1) 
      		 {
      			 // ignore exception
      		 }
      		 }
		}
	}	
}
