package unnamed;

// Stand-in for the font/text asset manager, whose data is missing: it keeps its references and is never ready.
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
