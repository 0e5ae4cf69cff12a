import javax.microedition.lcdui.Font;

/**
 * A font slot: the font text is drawn in, its colour, and the line layout.
 */
class SpriteSlot
{
   // The font id, -1 for none.
   public int slotId = -1;
   // The line height.
   public int frameIndex;
   public boolean pendingFree;
   public Font font;
   // The text colour as 0xRRGGBB, -1 to draw in the current colour.
   public int color = -1;
   private int baseline;

   public SpriteSlot(Font font)
   {
      this.font = font;
      frameIndex = font.getHeight();
      baseline = font.getBaselinePosition();
   }

   // Sets the baseline of the first line.
   public void setFrame(int f)
   {
      baseline = f;
   }

   // The baseline of that line.
   public int getFrameAt(int line)
   {
      return baseline + line * frameIndex;
   }

   // The font height.
   public int getFrameCount()
   {
      return font.getHeight();
   }
}
