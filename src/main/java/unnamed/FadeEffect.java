package unnamed;

import java.io.DataInputStream;

// Screen fade-in: start() blacks the screen out, update() brings it back over FADE_TIME ms.
// alpha is the grey level GameCanvas.paintFade darkens with (255 = no fade).
public final class FadeEffect {
   private static final int FADE_TIME = 300;
   public int alpha;

   // The flow2.bin stream is not read (its format is unknown and nothing needs it).
   public FadeEffect(DataInputStream stream, Backdrop backdrop, AssetLoader assetLoader, short id) {
      this.alpha = 255;
   }

   public void start(GameScreen screen, int param) {
      this.alpha = 0;
   }

   public void update(int dt) {
      if(this.alpha < 255) {
         this.alpha += dt * 255 / FADE_TIME;
         if(this.alpha > 255) {
            this.alpha = 255;
         }
      }
   }
}
