package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Opens the jar resources listed in GameData.resourcePaths by index.
public final class ResourceFile {

   // null when the resource is missing.
   public InputStream openStream(int index) {
      return this.getClass().getResourceAsStream(GameData.resourcePaths[index]);
   }

   public static int getSize(int index) {
      return GameData.frameCounts[index];
   }

   // The image laid out as [original | horizontal mirror] (double width), as SpriteData draws mirrored
   // regions from the right half; null if the image is missing.
   public Image readImage(int index) {
      return this.readRemappedImage(index, null, null);
   }

   // As readImage, with each colour from[k] (0xRRGGBB) replaced by to[k].
   public Image readRemappedImage(int index, int[] from, int[] to) {
      Image image;
      try {
         image = Image.createImage(GameData.resourcePaths[index]);
      } catch (IOException e) {
         return null;
      }

      int width = image.getWidth();
      int height = image.getHeight();
      int[] source = new int[width * height];
      image.getRGB(source, 0, width, 0, 0, width, height);
      if(from != null) {
         for(int i = 0; i < source.length; ++i) {
            int rgb = source[i] & 0xFFFFFF;
            for(int k = 0; k < from.length; ++k) {
               if(rgb == (from[k] & 0xFFFFFF)) {
                  source[i] = (source[i] & 0xFF000000) | (to[k] & 0xFFFFFF);
                  break;
               }
            }
         }
      }

      int[] argb = new int[2 * width * height];
      for(int y = 0; y < height; ++y) {
         int row = y * 2 * width;
         for(int x = 0; x < width; ++x) {
            int pixel = source[y * width + x];
            argb[row + x] = pixel;
            argb[row + 2 * width - 1 - x] = pixel;
         }
      }

      return Image.createRGBImage(argb, 2 * width, height, true);
   }
}
