/*
 * Builds the fixed list of level packs and sets up in-app billing where the platform allows it.
 * Three packs are added to one shared list: two through addPack, which gives an empty product id
 * and sets both flags true, and one with a product id and icon, created with both flags false.
 * unlockPack switches off and hides the bitmaps banner and saves settings.
 */
package com.garnobex.lavabubble;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public class PackManager
{
   /**
    * Entry i of packNames pairs with entry i of packNamesLocalized.
    */
   public static final String packNames[] =  {"BASIC PACK","ADDITIONAL PACK","SECOND PACK" };
   public static final String packNamesLocalized[] = {"БАЗОВЫЙ НАБОР","РАСШИРЕННЫЙ","ВТОРОЙ НАБОР"};

   public GameState game;
   public BitmapLoader store;
   public Context context;
   public ArrayList packs;
   public ArrayList items;
   public ArrayList<LevelPack> entries;
   public boolean restored;
   public boolean connected;
   public boolean purchasing;
   public static int defaultSpeed = 100;

   public InAppBilling adManager;

   public PackManager(GameState _game,BitmapLoader _store,Context c) 
   {
       game = _game;
       store = _store;
       context = c;

       // packs, items and entries all refer to one list, so a pack added through any of these
       // names is seen through the others.
       packs = new ArrayList();
       items = packs;
       entries = packs;

       restored = false;
       purchasing = false;

       // Packs are added with ids 0, 2 and 1 in that order, so list position and id differ for the
       // last two.
       addPack( 0, PackManager.packNames[0] );                  
       addPackWithIcon( 2, PackManager.packNames[1], "com.garnobex.lavabubble.pack1", R.drawable.packicon1 );
       addPack( 1, PackManager.packNames[2]);

       adManager = null;
       connected = false;
       
       // Billing is only attempted on Eclair or later, and an Error thrown while constructing it
       // leaves adManager null, so callers must check adManager for null.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
       {
        try
        {
         adManager = new InAppBilling(c,game,store,this);
        }
        catch (Error e)
        {
         // billing is unavailable on this device
        } 
       } 
   }

   public void addPack(int i,String name)
   {
      packs.add( new LevelPack(this,i,"",name,0,true,true ) );
   }
   
   public void addPackWithIcon(int i,String name,String packName,int icon)
   {	   	   
      packs.add( new LevelPack(this,i,packName,name,icon,false,false ) );      
   }

   public void unlockPack(String packID)
   {
      // The banner is hidden and the setting saved only while it is still enabled; a repeat call
      // finds enabled false and does nothing.
      if (game.bitmaps!=null && game.bitmaps.enabled)
      {
        game.bitmaps.hideBanner(context,game.game);
        game.bitmaps.enabled = false;
        store.saveSettings(context);
      }
   }

}
