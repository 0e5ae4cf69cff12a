/**
 * The box of a w x h rectangle scaled (16.16, 65536 = 1.0) and turned by an angle in tenths of a
 * degree about a pivot inside it, with its corner placed at x, y.
 */
class BoundsCalculator
{
   public int left;
   public int top;
   public int right;
   public int bottom;

   public void calculate(int x, int y, int w, int h, int scaleX, int scaleY, int pivotX, int pivotY, int angle)
   {
      double radians = Math.toRadians(angle / 10.0);
      double cos = Math.cos(radians);
      double sin = Math.sin(radians);
      left = Integer.MAX_VALUE;
      top = Integer.MAX_VALUE;
      right = Integer.MIN_VALUE;
      bottom = Integer.MIN_VALUE;
      for (int corner = 0; corner < 4; corner++)
      {
         double dx = ((corner & 1) * w - pivotX) * (scaleX / 65536.0);
         double dy = ((corner >> 1) * h - pivotY) * (scaleY / 65536.0);
         int cx = x + pivotX + (int)Math.floor(dx * cos - dy * sin + 0.5);
         int cy = y + pivotY + (int)Math.floor(dx * sin + dy * cos + 0.5);
         left = Math.min(left, cx);
         top = Math.min(top, cy);
         right = Math.max(right, cx);
         bottom = Math.max(bottom, cy);
      }
   }
}
