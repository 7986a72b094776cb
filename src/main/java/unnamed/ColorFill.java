package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Darkens a rectangle: color is a grey level L (255 = untouched), drawn as black with alpha 255 - L.
public final class ColorFill {
   public int color;
   private int x;
   private int y;
   private int width;
   private int height;
   private int[] row;
   private Image line;

   public void setBounds(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
   }

   public void draw(Graphics g) {
      if(this.row == null || this.row.length != this.width) {
         this.row = new int[this.width];
      }

      int pixel = (255 - (this.color & 255)) << 24;
      if(this.line == null || this.row[0] != pixel || this.line.getWidth() != this.width) {
         for(int i = 0; i < this.width; ++i) {
            this.row[i] = pixel;
         }

         // An image blends its alpha; MicroEmulator's drawRGB copies the pixels over the screen unblended.
         this.line = Image.createRGBImage(this.row, this.width, 1, true);
      }

      for(int line = 0; line < this.height; ++line) {
         g.drawImage(this.line, this.x, this.y + line, Graphics.TOP | Graphics.LEFT);
      }
   }
}
