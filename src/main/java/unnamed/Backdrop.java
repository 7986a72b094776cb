package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Screen background. The layouts2.bin stream is not read (its format is unknown): draw fills the rectangle.
public final class Backdrop {
   public GameScreen screen;

   public Backdrop(DataInputStream stream, AssetLoader assetLoader, ResourceFile resources) {
   }

   public void draw(Graphics g, int id, int x, int y, int w, int h, int flags) {
      SpriteData.setPaletteColor(g, 14);
      g.fillRect(x, y, w, h);
   }
}
