package unnamed;

// Modal popup fed raw key codes while GameCanvas.inOverlay is set; nothing shows one yet.
public final class Overlay {
   private boolean active;

   public Overlay(int width, int height) {
      this.active = false;
   }

   public boolean isActive() {
      return this.active;
   }

   public void onKey(int keyCode) {
      this.active = false;
      GameCanvas.getInstance().inOverlay = false;
   }
}
