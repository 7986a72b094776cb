package unnamed;

import javax.microedition.lcdui.Graphics;

// Darkens a rectangle: color is a grey level L (255 = untouched), drawn as black with alpha 255 - L.
public final class ColorFill {
   public int color;
   private int x;
   private int y;
   private int width;
   private int height;
   private int[] row;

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
      for(int i = 0; i < this.width; ++i) {
         this.row[i] = pixel;
      }

      for(int line = 0; line < this.height; ++line) {
         g.drawRGB(this.row, 0, this.width, this.x, this.y + line, this.width, 1, true);
      }
   }
}
