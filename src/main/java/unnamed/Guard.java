package unnamed;

public final class Guard {
   public static void check(Object value) {
      if(value == null) {
         throw new NullPointerException();
      }
   }
}
