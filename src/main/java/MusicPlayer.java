/*
 * Plays one bundled audio resource on an endless loop through a MIDP media Player, with optional
 * volume control. The constructor creates, realizes and prefetches the player so play() can start
 * it at once. IO and media failures during setup are only printed, so fields may stay unset.
 * stop() tears the player down and drops the reference.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   public Player player;
   public VolumeControl volumeControl;

   public MusicPlayer(String resourcePath, String contentType) {
      try {
         if(this.player == null) {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), contentType);
         }

         this.player.realize();
         // A loop count of -1 makes the player repeat indefinitely until stopped.
         this.player.setLoopCount(-1);
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         this.player.prefetch();
      } catch (IOException e) {
         System.out.println("IO Exception!");
      } catch (MediaException e) {
         System.out.println("Media Exception!");
      }

   }

   public final void setVolume(int volume) {
      // Only levels 1 to 100 are applied; 0, negatives and larger values are ignored.
      if(volume > 0 && volume <= 100) {
         this.volumeControl.setLevel(volume);
      }

   }

   public final void setLoopCount(int loopCount) {
      this.player.setLoopCount(loopCount);
   }

   public final void play() {
      try {
         this.player.start();
      } catch (MediaException e) {
         ;
      }

   }

   public final void stop() {
      try {
         // Stopping, deallocating and closing in this order releases the player's resources before
         // the reference is cleared.
         this.player.stop();
         this.player.deallocate();
         this.player.close();
         this.player = null;
      } catch (MediaException e) {
         e.printStackTrace();
      }
   }
}
