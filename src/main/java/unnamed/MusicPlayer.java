/*
 * Plays looping MIDI tracks held in memory. loadTracks reads every track from pak entries up
 * front, play replaces the current Player with a new one on the chosen track, and stopPlayer and
 * resume control it. Exceptions are caught rather than thrown: each appends a tagged message to
 * errorLog.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

   public static Player player;
   private static int[] trackIds = new int[] { 65536, 65537, 65538, 65539 };
   private static byte[][] trackData;
   public static String errorLog = "";

   public static void loadTracks() {
      try {
         trackData = new byte[trackIds.length][];

         for(int i = 0; i < trackIds.length; ++i) {
            // An exception stops the loop, leaving that entry and any later entries null.
            trackData[i] = ResourceLoader.getPakEntry(trackIds[i]);
         }
      } catch (Exception e) {
         errorLog += "i:" + e.getMessage();
      }

   }

   public static void play(int trackIndex) {
      // Records the request before the sound checks, so resume can start this track later even if
      // nothing plays now.
      AppState.queuedTrack = trackIndex;
      if(AppState.soundEnabled && !AppState.muted && Options.soundEnabled) {
         try {
            stopPlayer();
            player = Manager.createPlayer(new ByteArrayInputStream(trackData[trackIndex]), "audio/midi");
            // A loop count of -1 repeats the track until the player is stopped or closed.
            player.setLoopCount(-1);
            player.start();
         } catch (Exception e) {
            errorLog += "s:" + e.getMessage();
         }

      }
   }

   public static void stopPlayer() {
      try {
         // State 0 is Player.CLOSED, so a player that is already closed is skipped and left
         // referenced.
         if(player != null && player.getState() != 0) {
            player.close();
            player = null;
         }
      } catch (Exception e) {
         errorLog += "d:" + e.getMessage();
      }

   }

   /**
    * Restarts a paused player if one exists, otherwise replays the last requested track through
    * play and its sound checks. It returns true in every case.
    */
   public static boolean resume() {
      if(player != null) {
         try {
            player.start();
         } catch (MediaException e) {
            e.printStackTrace();
         }
      } else {
         play(AppState.queuedTrack);
      }

      return true;
   }
}
