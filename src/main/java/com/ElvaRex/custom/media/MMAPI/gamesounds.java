package com.ElvaRex.custom.media.MMAPI;

import SoldaLin.JAgamecanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays effects and theme music through one shared static player, so starting an effect stops the
 * theme and starting the theme stops an effect. A helper thread started by the constructor polls
 * the request flags about every 50 ms.
 */
public class gamesounds implements Runnable,PlayerListener
{
	Thread thethread;
	boolean noThread = false;
	long mediaPosition = -1;
	JAgamecanvas canvas = null;
	
	private static boolean themeStarted = false;
	public static boolean playingTheme = false;
	
	public static boolean musicstate = false;
	public static boolean soundstate = false;
	
	public static boolean midsupport = false;
	public static boolean amrsupport = false;
	public static boolean mmfsupport = false;
	public static boolean wavsupport = false;
	
	private static Player currentPlayer = null;

	private static String soundPath;
	
 /** The file name of the sound pack */
  private static final String SOUNDPAK = "SND.PAK";

  /** The theme music index */
  private static int themeIndex = -1;
  
  /** The Theme names */
  private static final String Themes[] = {
		  "0.mid",
		  "1.mid",
		  "2.mid",
		  "3.mid",
		  "4.mid"
  };

  /** The file names of the fx samples */
  private static final String FXfile[] = {
    "nuke"
  , "uncover" 
  , "flag" 
  , "timebonus" 
  , "freemine"
  , "radar"
  , "buy"
  };

 /** The loaded FX replacements */
  private static Vector FXbuff = new Vector();
  
  String FXType = "amr";
  String FXMime = "amr";
  
  boolean effectPending = false;
  boolean forcedestroy = false;
  
  int newTune = -1;

  public gamesounds(String Path,JAgamecanvas gameCanvas)
  {
	  canvas = gameCanvas;
	  soundPath = Path;
	  musicstate = soundstate = true;
	  
	  // A null protocol asks for the content types of every protocol, so this lists all formats
	  // the device can play.
	  String[] supportedFormats = Manager.getSupportedContentTypes(null);
	  
	  //check what is supported by the phone
	  for(int i = 0;i < supportedFormats.length;i++)
	  {
		  // MIDI and WAV are matched by substring so that any content type naming them counts; AMR
		  // and MMF need an exact type.
		  if(supportedFormats[i].indexOf("mid")!=-1)
			  midsupport = true;
		  if(supportedFormats[i].compareTo("audio/amr")==0)
			  amrsupport = true;
		  if(supportedFormats[i].compareTo("audio/mmf")==0)
			  mmfsupport = true;
		  if(supportedFormats[i].indexOf("wav")!=-1)
			  wavsupport = true;
	  }
	  
	  //select compatible effects format
	  if(!amrsupport)
	  {
		  // Effect format preference is AMR, then WAV, then MMF. With none of them FXType stays
		  // "amr", but effects are switched off below.
		  if(wavsupport)
		  {
			  FXType = "wav";
			  FXMime = "x-wav";
		  }
		  else
		  if(mmfsupport)
		  {
			  FXType = "mmf";
			  FXMime = "mmf";
		  }
	  }
	  
	  playingTheme = false;
	  themeStarted = false;
	  
	  if(!amrsupport&&!wavsupport&&!mmfsupport)
		  soundstate = false;
	  
	  
	  if(!midsupport)
		  musicstate = false;
	  
	  //creates the sound helper thread
	  if(thethread==null&&!noThread)
	  {
	  	thethread = new Thread(this);
	  	thethread.start();
	  }
  }
  
  /**
   * effect indexes FXfile, 0 to 6. Clearing the theme flags makes the helper thread stop the theme
   * before it plays this effect on the same tick, and keeps playerUpdate from restarting the
   * theme.
   */
  public void playSoundFX(int effect)
  {
	  if(!soundstate)
		  return;
	  
	  newTune = effect;
	  themeIndex = -1;
	  playingTheme = false;
	  
	  // Without the helper thread the effect starts here; otherwise the effectPending flag hands it to
	  // run().
	  if(noThread)
	  {	
		  stopCurrentSoundFX();
		  createPlayer(0, newTune
			     , FXType
			     , FXMime);
			  
		  try
		  {
			  // A failed createPlayer leaves currentPlayer null, so the resulting exception is
			  // caught and cleaned up here.
			  currentPlayer.start();
		  }
		  catch(Throwable ex)
		  {
			  stopCurrentSoundFX();
		  }
	  }
	  else
		  effectPending = true;
  }

  /**
   * Stops the current playing audio fx.
   */
  public void stopCurrentSoundFX()
  {	  
    // If there is a player...
    if(currentPlayer != null)
    {
      // The listener is removed before stop() so the "stopped" event does not reach playerUpdate
      // and restart the theme. Any failure is ignored and the reference is cleared anyway.
      try
      {
      	// Remove the listener
      	currentPlayer.removePlayerListener(this);
     
    		// Try to stop the player
    		currentPlayer.stop();
    		
    		// Try to free the player resources
    		currentPlayer.deallocate();
      	currentPlayer.close();
      	
    		Thread.sleep(50);
      }
      catch(Exception e){}

      // Dereference the player
      currentPlayer = null;
    }  
  }
  
  /**
   * Saves the theme position and asks the helper thread to stop it; popMediaTime restarts it from
   * that position.
   */
  public void pushMediaTime()
  {
	  if(playingTheme&&musicstate)
	  if(currentPlayer!=null)
	  {
		  mediaPosition = currentPlayer.getMediaTime();	   
		  destroyTheme();
	  }
  }
  
  public synchronized void popMediaTime()
  {
	  try
	  {
		  // -1 means no saved position. The position is cleared whether or not the restart
		  // succeeds.
		  if(mediaPosition!=-1&&musicstate)
		  {
			  // Wanted and started: run() leaves the resumed theme playing and playerUpdate loops it.
			  playingTheme = themeStarted = true;
			  playTheme();
			  currentPlayer.setMediaTime(mediaPosition);
			  
			  // Blocks the caller for 250 ms after seeking.
			  Thread.sleep(250);
		  }
	  } 
	  catch(Exception e){}
	  
	  mediaPosition = -1;
  }
  
  /**
   * Theme indices follow the effect indices: index 0 becomes 7, which createPlayer maps to
   * Themes[0], "0.mid". Clearing newTune drops any pending effect.
   */
  public void playTheme(int index)
  {
	  if(!musicstate)
		  return;
	  
	  newTune = -1;
	  themeIndex = index + FXfile.length;
	  playingTheme = true;
	  themeStarted = false;
	  
	  if(noThread)
		  playTheme();
  }
  
  public void playTheme()
  {
	  stopCurrentSoundFX();

	  createPlayer(0,themeIndex,"mid","midi");
	  
	  try
	  {
		  // Only themes get the listener, so only themes loop through playerUpdate.
		  if(themeIndex>=FXfile.length)
			  currentPlayer.addPlayerListener(this);
		  
	   	currentPlayer.start();
	  } 
	  catch (Exception e){}
  }
  
  /**
   * themeStarted is set true with playingTheme false so that run() sees a playing theme that is no
   * longer wanted and stops it.
   */
  public void destroyTheme()
  {
	  playingTheme = false;
	  themeStarted = true;
	  
	  if(noThread)
	  	stopCurrentSoundFX();
  }
  
  public boolean getThemeState()
  {
	  return musicstate;
  }
  
  public boolean getSoundState()
  {
	  return soundstate;
  }
  
  public static void setSoundState(boolean soundsstate)
  {
  }
  
  public void bgm(int theme)
  {
	  playTheme(theme);
  }
  
  /**
   * Only changes the flags; a sound already playing keeps going.
   */
  public static void managesounds(boolean aMusicstate,boolean aSoundsstate)
  {
	  musicstate = aMusicstate;
	  soundstate = aSoundsstate;
  }

  /**
   * Creates the sound player and the sound input stream
   * @param offset unused
   * @param soundIndex index of the effect, or of the theme when past the effects
   * @param type file extension of the effect file
   * @param mime audio sub type passed to the player
   * @return true if the player was created and realized
   */
  public boolean createPlayer(int offset, int soundIndex
                            , String type, String mime)
  {  	
    /** The sound stream */
    InputStream is = null;

    // If the sound pack should be used...
    if(soundIndex >=0 && FXbuff.size() > 0 && FXbuff.elementAt(soundIndex)!=null)
    {
      // Create an input stream from the audio data in the sound pack
      is = new ByteArrayInputStream((byte[])FXbuff.elementAt(soundIndex));
    }

    // Else the sound stream has to be read from the individual file
    if(is == null)
    {
      // Read the sound file and build an input stream from its data

      if(soundIndex < FXfile.length)
       is = JAgamecanvas.getResourceStream(this.getClass(), soundPath 
                + FXfile[soundIndex] + "." + type);
      else
       is = JAgamecanvas.getResourceStream(this.getClass(), soundPath 
                + Themes[soundIndex-FXfile.length]);   
    }
    
    // Try to create a player with the input stream
    try
    {
      // Create and allocate the player
      currentPlayer = Manager.createPlayer(is, "audio/" + mime);
      // Plays once; theme looping is done by playerUpdate.
      currentPlayer.setLoopCount(1);
      
    }
    // If it fails...
    catch(Exception e)
    {
      // Try to stop the player
      stopCurrentSoundFX();
      return false;
    }

    // Try to realize the player
    try
    {
      currentPlayer.realize();
      return true;
    }
    catch(Exception e){}

    // Try to stop the player
    stopCurrentSoundFX();
    return false;
  }

	/**
	 * Each tick first moves the theme between wanted and playing, then plays any pending effect,
	 * then sleeps for the rest of the 50-unit delay. For example, work measured at 20 sleeps 30,
	 * and work measured at 50 or more does not sleep. The loop never ends.
	 */
	public void run()
	{
		int delay = 50;
		
		while(true)
		{
			long time = 0;
			long deltaTime = 0;
			
			time = JAgamecanvas.getTime();
			
			// popMediaTime holds the same lock, so only one of them works on currentPlayer at a time.
			synchronized(this) {
				if(playingTheme)
	      {
	        if(!themeStarted)
	        {
	        	playTheme();
	        	themeStarted = true;
	        }
	      } 
	      else
	      if(themeStarted)
	      {
	      	stopCurrentSoundFX();
	      	themeStarted = false;
	      }
			
				if(effectPending&&newTune!=-1)
				{
					// The request is cleared before playing, so a request made during playback is kept
					// for the next tick.
					effectPending = false;
				
					stopCurrentSoundFX();
					createPlayer(0, newTune
					     , FXType
					     , FXMime);
				  
					try
					{
						currentPlayer.start();
					}
					catch(Exception ex)
					{
						stopCurrentSoundFX();
					}
				}
			}
			
			deltaTime = JAgamecanvas.getTime() - time;
      
      if(JAgamecanvas.getTime() - time < delay)
      {          
        try
        {
        	Thread.sleep(delay-deltaTime);
        }
        catch(Exception e){}
      } 
		}
	}
	
 /**
   * The Player calls this method to inform this playerUpdate when
   * it changes state.
   * 
   * @param   soundPlayer a PlayerListener soundPlayer
   * @param   event a String containing the name of the event
   * @param   eventData associated data for the event.
   */
  public void playerUpdate(Player soundPlayer
               , String event, Object eventData)
  {

  	if(JAgamecanvas._a0())
      return;

      if(playingTheme)
      {
      	// restart the theme when it ends
      	if(themeIndex >= FXfile.length)
      	{
      		// Rewinding and stopping the ended player, then calling playTheme(), replaces it with
      		// a fresh player for the same themeIndex.
      		if(event.equals("endOfMedia")
              || event.equals("stopped"))
      		{
      			try
      			{
      				currentPlayer.setMediaTime(0);            
	          	currentPlayer.stop();
	          	playTheme();
      			}
	          catch(Exception e){}
      		}
      	}
      }    
  }
}
