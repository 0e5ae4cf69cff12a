import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tiles of the game file: one image and a rectangle (x, y, w, h) in it per tile.
 */
class TileGroup
{
   public Image image;
   private int[] rects;

   public TileGroup(Image image, int[] rects)
   {
      this.image = image;
      this.rects = rects;
   }

   public int getX(int tile)
   {
      return rects[tile * 4];
   }

   public int getY(int tile)
   {
      return rects[tile * 4 + 1];
   }

   public int getWidth(int tile)
   {
      return rects[tile * 4 + 2];
   }

   public int getHeight(int tile)
   {
      return rects[tile * 4 + 3];
   }

   // Draws the tile's rectangle at x, y on the current layer.
   public void paint(int tile, int x, int y, int transform)
   {
      GameState.graphics.drawRegion(image, getX(tile), getY(tile), getWidth(tile), getHeight(tile), transform, x, y,
         Graphics.TOP | Graphics.LEFT);
   }
}
