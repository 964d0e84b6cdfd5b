/*
 * Plays MIDI resources named "/<index>.mid" through one shared MMAPI Player, and only while
 * CMIDlet.sound is 1. play wraps playTrack and prints any error. stop stops, deallocates and
 * closes the player, then clears it. Calling play again with the same index reuses the prefetched
 * player.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{

    public static int trackId;
    private static Player player;

    public static void play(int index)
    {
        try {
            playTrack(index);
            
        } catch(Throwable err) {
            err.printStackTrace();
        }
    }

    private static void playTrack(int index)
    {
        if (CMIDlet.sound == 1)
        {

            // A different track closes the current player, so a new one is built below.
            if(trackId != index) stop();
            try
            {
                if(player == null) {
                    trackId = index;
                    player = Manager.createPlayer(openResource("/" + index + ".mid"), "audio/midi");
                    player.prefetch();
                }
                
                // While the game screen is paused, the player is prepared but not started.
                if(!GameScreen.paused) { player.start(); }
                trackId = index;
            }
            catch(Exception e)
            {
                // Any failure releases the player, so the next play builds a new one.
                stop();
            }

        }
    }
    
    public static void stop() {
        if(player != null) {
            try { player.stop(); } catch (Exception ignored) { }
            try { player.deallocate(); } catch (Exception ignored) { }
            try { player.close(); } catch (Exception ignored) { }
            player = null;
        }
    }
    
    private static DataInputStream openResource(String resourceName) throws Exception
    {
        return new DataInputStream(CMIDlet.instance.getClass().getResourceAsStream(resourceName));
    }
}
