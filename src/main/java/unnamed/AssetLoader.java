package unnamed;

public final class AssetLoader {
   private Overlay overlay;
   private ResourceFile resources;

   public void init() {
   }

   public boolean isReady() {
      return false;
   }

   public void attach(Overlay overlay, ResourceFile resources) {
      this.overlay = overlay;
      this.resources = resources;
   }
}
