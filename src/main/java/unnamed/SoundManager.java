/*
 * Plays MIDI music through a single Player, looked up by id through GameData.idRange into a
 * resource index. Every play first stops and closes the current player, so at most one track is
 * held. Only playMusic checks `enabled`; playTrack plays regardless and uses the loop count set by
 * setTrack. scheduleSound vibrates the display for the given ms instead of playing a sound.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music through javax.microedition.media: one current MIDI player (ids index GameData.idRange).
// A missing .mid file plays nothing.
public final class SoundManager {
   public boolean enabled;
   public int bank;
   public ResourceFile resources;
   private int theme;
   private int loopCount;
   private Player player;
   private int playingId;

   private SoundManager() {
      this.enabled = false;
      // -1 makes tracks loop forever until setTrack changes it.
      this.loopCount = -1;
      this.playingId = -1;
   }

   public static SoundManager create() {
      return new SoundManager();
   }

   public void setTheme(int theme) {
      this.theme = theme;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if(!enabled) {
         this.stopAll();
      }
   }

   // Loop count for the next playTrack (-1 = forever).
   public void setTrack(int loops) {
      this.loopCount = loops;
   }

   public void playTrack(int id) {
      this.play(id, this.loopCount);
   }

   public void playMusic(int id) {
      if(this.enabled) {
         this.play(id, -1);
      }
   }

   public void stopSound(int id) {
      // Stops only if this id is the one playing; other ids are ignored.
      if(id == this.playingId) {
         this.stopAll();
      }
   }

   public void stopAll() {
      // The fields are cleared before stop and close, so the manager is reset even if either call
      // throws.
      Player current = this.player;
      this.player = null;
      this.playingId = -1;
      if(current != null) {
         try {
            current.stop();
         } catch (Throwable e) {
            ;
         }

         try {
            current.close();
         } catch (Throwable e) {
            ;
         }
      }
   }

   // A vibration of id ms (there are no sampled sound effects).
   public void scheduleSound(int id) {
      try {
         Display.getDisplay(GameCanvas.getInstance().app).vibrate(id);
      } catch (Throwable e) {
         ;
      }
   }

   private void play(int id, int loops) {
      this.stopAll();
      if(id < 0 || id >= GameData.idRange.length) {
         return;
      }

      InputStream stream = this.resources.openStream(GameData.idRange[id]);
      if(stream == null) {
         return;
      }

      Player created = null;
      try {
         created = Manager.createPlayer(stream, "audio/midi");
         // A Player rejects a loop count of 0, so 0 is played once.
         created.setLoopCount(loops == 0 ? 1 : loops);
         created.start();
         // The player and id are recorded only after start succeeds.
         this.player = created;
         this.playingId = id;
      } catch (Throwable e) {
         // On failure both the player and the stream are closed, and playingId stays -1 from
         // stopAll.
         try {
            if(created != null) {
               created.close();
            }

            stream.close();
         } catch (Throwable ignored) {
            ;
         }
      }
   }
}
