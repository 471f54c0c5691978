/*
 * Application entry point that starts the game loop and handles the platform lifecycle. The first
 * startApp creates GameState, runs it on a new thread and makes it the current screen. Later
 * startApp calls after a pause only forward showNotify, and pauseApp forwards hideNotify.
 * destroyApp runs its cleanup once, guarded by destroyed, and quitApp reaches it through the
 * static instance set in startApp. checkLanguage separately splits the microedition.locale
 * property into language and country.
 */
package com.renrolia.circuit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Circuit extends MIDlet
{
    public static GameState  ms_vMain;
    static Circuit   instance;
    public static Display ms_vDisplay;
    public static Thread ms_vThread;
    
    public final static String APP_VERSION = "1.0.8";
    public final static String APP_NAME = "Circuit";
    
    public static String ms_zMIDletVersion = APP_VERSION;
    public static String ms_zMIDletName = APP_NAME;
    public static String ms_zLanguage = null;
    public static String ms_zCountry = null;
    
    private boolean started = false;
    private boolean destroyed;
    
    public final void startApp() 
    {
        if ( !started )
        {
            // getAppProperty returns null when the descriptor has no MIDlet-Version, and that null
            // replaces the APP_VERSION default.
            ms_zMIDletVersion = getAppProperty("MIDlet-Version");

			Display.getDisplay(this).numColors();
			Display.getDisplay(this).numAlphaLevels();

			System.getProperty("microedition.platform");

			instance = this;
            ms_vMain = new GameState( this );

			ms_vThread = new Thread( ms_vMain );
            ms_vThread.start();
            
            ms_vDisplay = Display.getDisplay( Circuit.instance );
            ms_vDisplay.setCurrent( ms_vMain );
			
			started = true;
        }
		else
		{
			ms_vMain.showNotify();
		}
    
	}
    
    public final void pauseApp()
    {	
		if ( ms_vMain != null )
		{
			ms_vMain.hideNotify();
		}
    }    
    
	public void quitApp() 
	{
		// instance is set in startApp, so this call relies on startApp having run.
		instance.destroyApp(true);
	}

    public final void destroyApp( boolean unconditional) 
	{ 
	    try
	    {
	        // destroyed is set only after every step succeeds; an exception is swallowed, which
	        // leaves a later call free to repeat the cleanup.
	        if (!destroyed)
	        {
		        Loader.accessStore("CIRCUITPLY", 0);
				Loader.accessStore("CIRCUITSYS", 0);
				Sprites.clearSprites();
				Sprites.clearParticles();
	            instance.notifyDestroyed();            
				System.gc();
                GameState.quitting = true;
	            destroyed = true;
	        }
	    }
	    catch (Exception e)
	    {
	    }
	}

    /**
     * Example: "en-US" or "en_US_x" gives language "en" and country "US", while "fr" sets only the
     * language and leaves ms_zCountry unchanged. A missing or empty property changes neither
     * field.
     */
    public static void checkLanguage() 
	{
		String zLocale;
		if ((zLocale = System.getProperty("microedition.locale")) != null && !zLocale.equals(""))
 		{
  			int n;
 			if ((n = zLocale.indexOf ('-')) == -1) {
			    n = zLocale.indexOf ('_');
			}
 			if (n != -1)
  			{
				ms_zLanguage = zLocale.substring(0, n);
     			String zCountry = zLocale.substring(n + 1);
				int m;
				if ((m = zCountry.indexOf('-')) == -1)
				{
					if ((m = zCountry.indexOf('_')) == -1)
	     			{
  			 			ms_zCountry = zCountry;
					}
					else
					{
	     				ms_zCountry = zCountry.substring(0,m);
					}
				}
				else
				{
     				ms_zCountry = zCountry.substring(0,m);
				}
			}
			else
			{
		 		ms_zLanguage = zLocale;
			}
		}
	}
}
