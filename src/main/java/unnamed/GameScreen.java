package unnamed;

import javax.microedition.lcdui.Graphics;

// Base of the screens GameCanvas runs (MenuScreen, LevelScene).
public abstract class GameScreen {
   protected GameCanvas canvas;
   protected AssetLoader assetLoader;
   protected FadeEffect fade;
   protected Backdrop backdrop;
   protected int elapsed;

   public GameScreen(GameCanvas canvas, AssetLoader assetLoader, FadeEffect fade, Backdrop backdrop) {
      this.canvas = canvas;
      this.assetLoader = assetLoader;
      this.fade = fade;
      this.backdrop = backdrop;
      this.elapsed = 0;
   }

   public void onEnter() {
   }

   public void onExit() {
   }

   public void onLeave() {
   }

   // in[0] = soft-key command (64 left soft, 128 right soft, 8 clear), in[1] = held key bits.
   public void onInput(int code, int[] in) {
   }

   public void onTick(int dt) {
      this.elapsed += dt;
      this.fade.update(dt);
   }

   public abstract void paint(Graphics g);

   public void paintForeground(Graphics g) {
   }

   public int getElapsed() {
      return this.elapsed;
   }
}
