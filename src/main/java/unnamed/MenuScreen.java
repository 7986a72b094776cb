/*
 * Runs the main menu and the level select, which share one `selected` row index that must stay
 * below the current itemCount. onInput reads in[0] as a soft-key command and in[1] as held key
 * bits, and handles at most one action per call. Each handled key bit is cleared on the canvas, so
 * a held key moves the selection once. Choosing a level stores its index in canvas.levelIndex,
 * resets the scores and requests screen 2. paint draws the backdrop first and picks black or white
 * text from the colour it leaves in g.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Main menu and level select, drawn as plain text.
public final class MenuScreen extends GameScreen {
   private static final String[] LEVEL_NAMES = {
      "Downtown", "Springfield Mall", "Channel 6", "Krustyland", "Republican HQ", "Burns Mansion"
   };
   private static final int ITEM_PLAY = 0;
   private static final int ITEM_SOUND = 1;
   private static final int ITEM_VIBRATION = 2;
   private static final int ITEM_RESET = 3;
   private static final int ITEM_EXIT = 4;
   private static final int ITEM_COUNT = 5;

   // Key bits of GameCanvas.mapKeyCode.
   private static final int KEY_2 = 4;
   private static final int KEY_5 = 32;
   private static final int KEY_8 = 256;
   private static final int KEY_FIRE = 4096;
   private static final int KEY_UP = 8192;
   private static final int KEY_DOWN = 16384;

   private boolean levelSelect;
   private int selected;
   private String message;

   public MenuScreen(GameCanvas canvas, AssetLoader assetLoader, FadeEffect fade, Backdrop backdrop) {
      super(canvas, assetLoader, fade, backdrop);
   }

   public void onEnter() {
      this.canvas.soundManager.setEnabled(this.canvas.volume > 0);
      this.canvas.playMusic(0);
   }

   // Last level the player may choose (a fresh save has maxUnlocked = -1).
   private int lastLevel() {
      // Clamps maxUnlocked to at least 0, then to the level count and the name table: a fresh save
      // (-1) gives 0, maxUnlocked 3 gives 3, and 9 with six names gives 5.
      int last = Math.min(Math.max(this.canvas.gameData.maxUnlocked, 0), this.canvas.gameData.getLevelCount() - 1);
      return Math.min(last, LEVEL_NAMES.length - 1);
   }

   private int itemCount() {
      // Level select lists only the unlocked levels, so its count changes with the save.
      return this.levelSelect ? this.lastLevel() + 1 : ITEM_COUNT;
   }

   public void onInput(int code, int[] in) {
      int keys = in[1];
      int command = in[0];
      if(command != 0) {
         this.canvas.clearSoftCommand();
         // Command 64 chooses; any other nonzero command (128 or 8) goes back.
         if(command == 64) {
            this.choose();
         } else {
            this.back();
         }
      } else if((keys & (KEY_UP | KEY_2)) != 0) {
         this.canvas.clearKeyFlags(KEY_UP | KEY_2);
         // Adding itemCount - 1 instead of subtracting 1 keeps the value non-negative: from row 0
         // of 5, (0 + 4) % 5 = 4.
         this.selected = (this.selected + this.itemCount() - 1) % this.itemCount();
      } else if((keys & (KEY_DOWN | KEY_8)) != 0) {
         this.canvas.clearKeyFlags(KEY_DOWN | KEY_8);
         this.selected = (this.selected + 1) % this.itemCount();
      } else if((keys & (KEY_FIRE | KEY_5)) != 0) {
         this.canvas.clearKeyFlags(KEY_FIRE | KEY_5);
         this.choose();
      }
   }

   private void back() {
      this.message = null;
      if(this.levelSelect) {
         this.levelSelect = false;
         // Level select can have six rows but the main menu only five, so the index is reset to
         // Play to stay in range.
         this.selected = ITEM_PLAY;
      }
   }

   private void choose() {
      this.message = null;
      if(this.levelSelect) {
         this.canvas.levelIndex = this.selected;
         GameCanvas.resetScores();
         this.canvas.requestScreen(2);
         return;
      }

      switch(this.selected) {
      case ITEM_PLAY:
         this.levelSelect = true;
         // Level select opens on the last unlocked level.
         this.selected = this.lastLevel();
         break;
      case ITEM_SOUND:
         this.canvas.toggleMusic();
         // After the toggle, volume mirrors the sound manager's state (1 or 0) before it is saved.
         this.canvas.volume = this.canvas.soundManager.enabled ? 1 : 0;
         this.canvas.saveSettings();
         if(this.canvas.soundManager.enabled) {
            this.canvas.playMusic(0);
         }
         break;
      case ITEM_VIBRATION:
         this.canvas.musicOn = !this.canvas.musicOn;
         this.canvas.saveSettings();
         break;
      case ITEM_RESET:
         this.canvas.gameData.resetLevelProgress();
         this.message = "Progress reset";
         break;
      case ITEM_EXIT:
         this.canvas.requestScreen(0);
      }
   }

   private String onOff(int labelId) {
      // Gives "On" when the label lookup returns 29; sound uses label 34 and vibration uses label
      // 37.
      return this.canvas.getSoftKeyLabel(labelId) == 29 ? "On" : "Off";
   }

   private String itemText(int index) {
      if(this.levelSelect) {
         return (index + 1) + ". " + LEVEL_NAMES[index];
      }

      switch(index) {
      case ITEM_PLAY:
         return "Play";
      case ITEM_SOUND:
         return "Sound: " + this.onOff(34);
      case ITEM_VIBRATION:
         return "Vibration: " + this.onOff(37);
      case ITEM_RESET:
         return "Reset progress";
      default:
         return "Exit";
      }
   }

   public void paint(Graphics g) {
      int width = this.canvas.getWidth();
      int height = this.canvas.getHeight();
      this.canvas.paintBackdrop(g);
      int background = g.getColor();
      // Sums R, G and B (0 to 765) and uses black text above 384: white gives 765 and black text,
      // 0x404040 gives 192 and white text.
      int light = ((background >> 16) & 255) + ((background >> 8) & 255) + (background & 255);
      int text = light > 384 ? 0x000000 : 0xFFFFFF;

      Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      g.setColor(text);
      g.setFont(titleFont);
      g.drawString(this.levelSelect ? "Select level" : "The Simpsons", width >> 1, 8, Graphics.TOP | Graphics.HCENTER);

      int lineHeight = font.getHeight() + 4;
      int count = this.itemCount();
      int top = 16 + titleFont.getHeight();
      if(this.levelSelect) {
         g.setFont(small);
         g.drawString("Best", width - 8, top, Graphics.TOP | Graphics.RIGHT);
         // The "Best" header pushes the rows down by one small-font line.
         top += small.getHeight() + 4;
      }

      g.setFont(font);
      for(int i = 0; i < count; ++i) {
         int y = top + i * lineHeight;
         // The selected row gets a yellow bar drawn under it, with black text on top.
         if(i == this.selected) {
            g.setColor(0xFFCC00);
            g.fillRect(4, y - 2, width - 8, lineHeight);
            g.setColor(0x000000);
         } else {
            g.setColor(text);
         }

         if(this.levelSelect) {
            g.drawString(this.itemText(i), 8, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(this.canvas.gameData.getBest(i)), width - 8, y, Graphics.TOP | Graphics.RIGHT);
         } else {
            g.drawString(this.itemText(i), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
         }
      }

      g.setColor(text);
      g.setFont(small);
      if(this.message != null) {
         // Any message is drawn just below the last row.
         g.drawString(this.message, width >> 1, top + count * lineHeight + 4, Graphics.TOP | Graphics.HCENTER);
      }

      g.drawString("Select", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
      if(this.levelSelect) {
         g.drawString("Back", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }
}
