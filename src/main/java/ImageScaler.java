/*
 * Scales an image by nearest neighbour into a new RGB image with alpha. One static buffer holds
 * the source pixels followed by the output, and it is reused while large enough, so repeated
 * scaling of similar sizes does not reallocate; flush() releases it.
 */
import javax.microedition.lcdui.Image;

/**
 * Nearest-neighbour scaling. The pixel buffer is kept between calls until flush().
 */
class ImageScaler
{
   private static int[] pixels;

   public static Image scale(Image image, int w, int h)
   {
      int sourceWidth = image.getWidth();
      int sourceHeight = image.getHeight();
      if (pixels == null || pixels.length < sourceWidth * sourceHeight + w * h)
      {
         pixels = new int[sourceWidth * sourceHeight + w * h];
      }
      int out = sourceWidth * sourceHeight;
      image.getRGB(pixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
      for (int y = 0; y < h; y++)
      {
         for (int x = 0; x < w; x++)
         {
            // Each output pixel takes source row y * sourceHeight / h and column x * sourceWidth /
            // w: shrinking 8 wide to 4 reads columns 0, 2, 4 and 6.
            pixels[out + y * w + x] = pixels[(y * sourceHeight / h) * sourceWidth + x * sourceWidth / w];
         }
      }
      int[] scaled = new int[w * h];
      // Copied out because createRGBImage reads from index 0 and the shared buffer is reused by
      // the next call.
      System.arraycopy(pixels, out, scaled, 0, w * h);
      return Image.createRGBImage(scaled, w, h, true);
   }

   public static void flush()
   {
      pixels = null;
   }
}
