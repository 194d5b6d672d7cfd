/*
 * Plays background music tracks and short sound effects on a worker thread that polls static
 * flags. The constructor probes the platform's supported content types to choose an effect format
 * and to turn music and effects on or off, then starts the worker. playMusic, stopMusic and
 * queueEffect only set flags. Every 50 ms the worker reads those flags, starts or stops the
 * player, and builds effect players. Only one Player exists at a time, so music and effects
 * replace each other, and the listener restarts a finished music track so that it loops.
 */
package app.audio;

import SoldaLin.FontCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer
        implements Runnable, PlayerListener
{
    /**
     * Worker thread started in the constructor; its loop has no exit.
     */
    private Thread worker;

    /**
     * Worker's record of whether the requested music has been started; each pass compares it with
     * playerCommand to decide whether to start or stop.
     */
    private static boolean playerPlaying = false;
    /**
     * Requested state: true while music should play.
     */
    private static boolean playerCommand = false;

    private static boolean midiEnabled = false;
    private static boolean soundEnabled = false;

    private static boolean midiSupport = false;
    private static boolean amrSupport = false;
    private static boolean mmfSupport = false;
    private static boolean wavSupport = false;

    private static Player player = null;
    private static String path;

    /**
     * Index into effects followed by music files: 0..6 are effects and 7 and up are music, so
     * music track i is 7 + i.
     */
    private static int currentTrack = -1;

    private static final String[] files =
    {
        "0.mid",
        "1.mid",
        "2.mid",
        "3.mid",
        "4.mid"
    };

    private static final String[] sounds =
    {
        "nuke",
        "uncover",
        "flag",
        "timebonus",
        "freemine",
        "radar",
        "buy"
    };

    /**
     * Effect file extension, and the MIME subtype that follows "audio/". AMR is the default; the
     * constructor replaces it when AMR is unsupported.
     */
    private String currentSoundExtension = "amr";
    private String currentSoundType = "amr";

    public MusicPlayer(
        String basePath,
        FontCache canvas)
    {
        path = basePath;

        soundEnabled = true;
        midiEnabled = true;

        String[] mediaTypes = Manager.getSupportedContentTypes(null);
        for(int i = 0; i < mediaTypes.length; i++)
        {
            // Any type containing "mid", such as audio/midi, counts as MIDI support.
            if(mediaTypes[i].indexOf("mid") != -1)
            {
                midiSupport = true;
            }
            if(mediaTypes[i].compareTo("audio/amr") == 0)
            {
                amrSupport = true;
            }
            if(mediaTypes[i].compareTo("audio/mmf") == 0)
            {
                mmfSupport = true;
            }
            if(mediaTypes[i].indexOf("wav") != -1)
            {
                wavSupport = true;
            }
        }

        // Effect format preference is AMR, then WAV, then MMF. If none is present the AMR defaults
        // stay, but effects are turned off below.
        if(!amrSupport)
        {
            if(wavSupport)
            {
                currentSoundExtension = "wav";
                currentSoundType = "x-wav";
            }
            else if(mmfSupport)
            {
                currentSoundExtension = "mmf";
                currentSoundType = "mmf";
            }
        }

        playerCommand = false;
        playerPlaying = false;

        if(!amrSupport && !wavSupport && !mmfSupport)
        {
            soundEnabled = false;
        }

        if(!midiSupport)
        {
            midiEnabled = false;
        }
        if(worker == null)
        {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Effect index waiting for the worker; -1 means none. playMusic clears it so that a queued
     * effect does not fire after music is requested.
     */
    private int pendingEffect = -1;

    public final void queueEffect(
        int i)
    {
        if(!soundEnabled)
        {
            return;
        }
        // Clearing playerCommand and currentTrack stops any music, so an effect replaces it.
        pendingEffect = i;
        currentTrack = -1;
        playerCommand = false;
        changeSound = true;
    }

    /**
     * Releases the current player in stop, deallocate, close order and then waits 50 ms. Removing
     * the listener first keeps its STOPPED event from restarting music. Errors are ignored, and
     * player is nulled either way.
     */
    public final void stopPlayer()
    {
        if(player != null)
        {
            try
            {
                player.removePlayerListener(this);
                player.stop();
                player.deallocate();
                player.close();
                Thread.sleep(50);
            }
            catch(Exception e)
            {
            }
            player = null;
        }
    }

    /**
     * Runs on the worker and replaces any player with a MIDI player for currentTrack.
     */
    private void startPlayer()
    {
        stopPlayer();
        createPlayer(currentTrack, "mid", "midi");
        try
        {
            // Only music gets the listener, so music loops through playerUpdate while effects play
            // once.
            if(currentTrack >= sounds.length)
            {
                player.addPlayerListener(this);
            }
            player.start();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Sets playerPlaying true even when nothing plays, so the worker's next pass takes the stop
     * branch and releases any player.
     */
    public static void stopMusic()
    {
        playerCommand = false;
        playerPlaying = true;
    }

    public final void playMusic(
        int i)
    {
        if(!midiEnabled)
        {
            return;
        }
        pendingEffect = -1;
        // Example: playMusic(2) gives currentTrack 9, which createPlayer maps to files[9 - 7],
        // "2.mid".
        currentTrack = sounds.length + i;
        playerCommand = true;
        playerPlaying = false;
    }

    /**
     * Replaces the flags that the constructor set from its probe.
     */
    public static void setEnabled(
        boolean midi,
        boolean sound)
    {
        midiEnabled = midi;
        soundEnabled = sound;
    }

    /**
     * Opens the resource for an index: below sounds.length it is path + effect name + "." +
     * extension, otherwise path + files[index - sounds.length]. Creates and realizes a player set
     * to play once; on failure it releases the player and returns false.
     */
    private boolean createPlayer(
        int index,
        String extension,
        String type)
    {
        InputStream in = null;
        if(index >= 0 && sfx.size() > 0 && sfx.elementAt(index) != null)
        {
            in = new ByteArrayInputStream((byte[]) sfx.elementAt(index));
        }
        if(in != null)
        {
        }
        else if(index < sounds.length)
        {

            in = FontCache.getResourceStream(this.getClass(), path + sounds[index] + "." + extension);
        }
        else
        {

            in = FontCache.getResourceStream(this.getClass(), path + files[index - sounds.length]);
        }
        try
        {
            // type is the MIME subtype, such as "midi" or "x-wav".
            player = Manager.createPlayer(in, "audio/" + type);
            player.setLoopCount(1);
        }
        catch(Exception e)
        {
            stopPlayer();
            return false;
        }
        try
        {
            player.realize();
        }
        catch(Exception e)
        {
            stopPlayer();
            return false;
        }
        return true;
    }

    private static Vector sfx = new Vector();

    private boolean changeSound = false;

    public final void run()
    {
        while(true)
        {
            // Each pass handles music first, then any pending effect, then sleeps for the rest of
            // a 50 ms pass.
            long passStart = FontCache.getTime();
            if(playerCommand)
            {
                if(!playerPlaying)
                {
                    startPlayer();
                    playerPlaying = true;
                }
            }
            else
            {
                if(playerPlaying)
                {
                    stopPlayer();
                    playerPlaying = false;
                }
            }
            // pendingEffect is kept after playing, and changeSound gates it so that each
            // queueEffect plays once.
            if(changeSound && pendingEffect != -1)
            {
                changeSound = false;
                stopPlayer();
                createPlayer(pendingEffect, currentSoundExtension, currentSoundType);
                try
                {
                    player.start();
                }
                catch(Exception e)
                {
                    stopPlayer();
                }
            }
            // Example: a pass taking 12 ms sleeps 38 ms; a pass of 50 ms or more does not sleep.
            long elapsed = FontCache.getTime() - passStart;
            if(FontCache.getTime() - passStart < 50)
            {
                try
                {
                    Thread.sleep(50 - elapsed);
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    public final void playerUpdate(
        Player eventPlayer,
        String event,
        Object eventData)
    {
        // Events are handled only while music is requested and the current track is a music track;
        // effects and stopped music are ignored.
        if(playerCommand)
        {
            if(currentTrack < sounds.length)
            {
                return;
            }
        }
        else
        {
            return;
        }
        if(((event.equals(PlayerListener.END_OF_MEDIA)) || (event.equals(PlayerListener.STOPPED))))
        {
            try
            {
                // Rewinds at end or stop; the worker starts the track again, which loops it.
                eventPlayer.setMediaTime(0);
                eventPlayer.stop();
                playerPlaying = false;
            }
            catch(Exception e1)
            {
            }
        }
    }

}
