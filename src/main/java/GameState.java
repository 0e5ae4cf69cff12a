/*
 * Holds the static state that the canvas, scripts and natives share, with the helpers that act on
 * it. Drawing goes through graphics, chosen by setSpriteSource and setDrawLayer; when a call asks
 * for world coordinates, clipX and clipY set by updateView are subtracted, otherwise positions are
 * screen pixels. Text is drawn in the active sprite slot's font after labelAt turns a dual-form
 * number into a string and wrap splits it into lines. Messages go to System.err and an alert, and
 * files come from jar resources or from record stores through RmsStorage.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared state: the back buffer and drawing, text, view and map, messages and files.
 */
class GameState
{
   // Drawing
   public static Image screen;
   public static Graphics graphics;
   public static int viewWidth;
   public static int viewHeight;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   public static int mode;
   public static short colorR;
   public static short colorG;
   public static short colorB;
   public static int fillX;
   public static int fillY;
   public static int fillWidth;
   public static int fillHeight;
   public static boolean clearFrame;
   public static int clearColor;
   public static Image[] images;
   public static boolean[] imageUsed;
   public static SpriteSlot[] spriteSlots;
   public static byte activeSlot;
   public static TileGroup tileGroup;
   public static String textString;
   public static int textX;
   public static int textY;
   public static int textAlign;
   /**
    * Two Graphics on one target, so switching layers switches colour, font and clip state while
    * drawing lands on the same image.
    */
   private static Graphics[] layers = new Graphics[2];

   // Text settings
   public static String textA;
   public static String textB;
   public static String textC;
   public static String textD;
   public static String textE;
   public static String textF;
   public static String textG;
   public static String textH;
   public static String textI;
   public static int pendingIndex;
   public static String activeFilter;
   public static boolean filterEnabled;
   public static int argA;
   public static int argB;

   // View and map
   public static short boxLeft;
   public static short boxTop;
   public static short boxBottom;
   public static short boxRight;
   public static boolean boxFlag;
   public static boolean boxSet;
   public static short tileW;
   public static short tileH;
   public static short tileSize;
   public static boolean tilesDirty;
   public static boolean hScroll;
   public static boolean curvedTiles;
   public static boolean vScroll;
   public static int scrollX;
   public static int scrollY;
   public static int scrollW;
   public static int scrollH;
   public static int scrollBase;
   public static boolean scrollFlag;
   public static String scrollText;
   public static int pageIndex;
   public static int frameTick;
   public static int rotation;
   public static int mapWidth;
   public static int mapHeight;
   public static int mapStride;
   public static int mapRows;
   public static int originX;
   public static int originY;
   public static boolean usePageB;
   public static boolean usePageC;
   public static byte[] bytePageA;
   public static byte[] bytePageB;
   public static byte[] bytePageC;
   public static short[] shortPageA;
   public static short[] shortPageB;
   public static int boundLeft;
   public static int boundRight;
   public static int boundTop;
   public static int boundBottom;
   public static int spanSize;
   public static int spanMode;
   public static int spanRows;
   public static int spanWidth;
   public static int anchorY;
   public static boolean needsPaint;
   public static boolean redrawNeeded;

   // The game's life
   public static boolean paused;
   public static boolean waitingInput;
   public static int state;
   public static boolean exitRequested;
   public static boolean exitPending;
   public static int exitDepth;
   public static int exitCode;
   public static int loadMode;
   public static int loadStage;
   public static int sceneId;
   public static int soundSelect;
   public static Random random = new Random();
   /**
    * Starts empty and grows on demand in setFlag.
    */
   private static int[] flags = new int[0];

   public static void setFlag(int index, int value)
   {
      if (index >= flags.length)
      {
         // The array grows to exactly index + 1 and keeps old values: setFlag(5, x) on an empty
         // array makes six entries.
         int[] grown = new int[index + 1];
         System.arraycopy(flags, 0, grown, 0, flags.length);
         flags = grown;
      }
      flags[index] = value;
   }

   public static void setState(int s)
   {
      state = s;
   }

   // Strings

   // The text of a dual-form string: a constant when s >= 0, slot -s otherwise.
   public static String labelAt(int s)
   {
      if (s >= 0)
      {
         // A constant s is looked up as stringOf(s + 2), so s = 0 reads entry 2; a slot string is
         // passed negated, so s = -3 reads slot 3.
         return VmRuntime.stringOf(s + 2);
      }
      return VmRuntime.getString(-s);
   }

   public static String escapeText(String text)
   {
      // Doubles each '|', so "a|b" becomes "a||b"; unescapeText undoes it.
      return replace(text, "|", "||");
   }

   public static String unescapeText(String text)
   {
      return replace(text, "||", "|");
   }

   private static String replace(String text, String from, String to)
   {
      // Scans left to right and resumes after each match, so matches never overlap: replacing "||"
      // with "|" in "|||" finds one match and copies the lone last "|", giving "||".
      StringBuffer buffer = new StringBuffer();
      int start = 0;
      int found = text.indexOf(from);
      while (found >= 0)
      {
         buffer.append(text.substring(start, found)).append(to);
         start = found + from.length();
         found = text.indexOf(from, start);
      }
      return buffer.append(text.substring(start)).toString();
   }

   // Drawing

   // Selects the render target: -1 the screen, else the mutable image of that slot.
   public static void setSpriteSource(int slot)
   {
      // A slot's image must be mutable, since MIDP's getGraphics fails on an immutable image.
      Image target = slot == -1 ? screen : images[slot];
      layers[0] = target.getGraphics();
      layers[1] = target.getGraphics();
      // Selecting a target always resets drawing to layer 0.
      graphics = layers[0];
   }

   public static void setDrawLayer(int n)
   {
      graphics = layers[n];
   }

   public static void setBackground(int clear, int rgb)
   {
      clearFrame = clear != 0;
      clearColor = rgb;
   }

   // Fills the fill box (the whole screen while its size is 0) when setBackground asked for it.
   public static void clearFrame()
   {
      if (clearFrame)
      {
         Graphics g = screen.getGraphics();
         g.setColor(clearColor);
         // A zero width or height, as before any op 12 has run, means the whole view.
         if (fillWidth == 0 || fillHeight == 0)
         {
            g.fillRect(0, 0, viewWidth, viewHeight);
         }
         else
         {
            g.fillRect(fillX, fillY, fillWidth, fillHeight);
         }
      }
   }

   private static int offsetX(boolean world)
   {
      // World coordinates are shifted by the view origin; screen coordinates are used as given.
      return world ? clipX : 0;
   }

   private static int offsetY(boolean world)
   {
      return world ? clipY : 0;
   }

   public static void drawOp(boolean world, int op, int a, int b, int c, int d)
   {
      Graphics g = graphics;
      // Every op sets the current colour first, even op 12, which draws nothing.
      g.setColor(colorR, colorG, colorB);
      int x = a - offsetX(world);
      int y = b - offsetY(world);
      switch (op)
      {
         case 6:
            g.drawLine(x, y, c - offsetX(world), d - offsetY(world));
            break;
         case 7:
            g.drawRect(x, y, c, d);
            break;
         case 12:
            // Op 12 only records the box clearFrame fills, storing a and b unshifted by the view.
            fillX = a;
            fillY = b;
            fillWidth = c;
            fillHeight = d;
            break;
         case 13:
            g.fillRect(x, y, c, d);
            break;
         case 14:
            // (top, width, bottom, right)
            g.fillRect(d - b - offsetX(world), a - offsetY(world), b, c - a);
            break;
         case 15:
            // Ops 15 and 25 treat c and d as the width and height of the box holding a full
            // ellipse.
            g.fillArc(x, y, c, d, 0, 360);
            break;
         case 16:
            // Op 16 sets the clip of the current Graphics only, and it stays until set again.
            g.setClip(x, y, c, d);
            break;
         case 25:
            g.drawArc(x, y, c, d, 0, 360);
            break;
         case 26:
            // Corner arcs are a quarter of the width and height: c = 40, d = 20 gives arcs of 10
            // by 5.
            g.fillRoundRect(x, y, c, d, c >> 2, d >> 2);
            break;
      }
   }

   public static void drawImage(boolean world, int slot, int x, int y)
   {
      graphics.drawImage(images[slot], x - offsetX(world), y - offsetY(world), Graphics.TOP | Graphics.LEFT);
   }

   // The region of image slot, turned by transform, with its top left at x, y.
   public static void drawOp8(int mode, int slot, int xSrc, int ySrc, int w, int h, int transform, int x, int y)
   {
      graphics.drawRegion(images[slot], xSrc, ySrc, w, h, transform, x - offsetX(mode != 0), y - offsetY(mode != 0),
         Graphics.TOP | Graphics.LEFT);
   }

   public static void drawTile(boolean world, int tile, int x, int y)
   {
      tileGroup.paint(tile, x - offsetX(world), y - offsetY(world), 0);
   }

   // Paints at most w x h of the tile, aligned 0 left or top, 1 centre, 2 right or bottom.
   public static void drawTileRegion(int mode, int tile, int x, int y, int w, int h, int transform, int alignX, int alignY)
   {
      // Width and height are clamped to the tile so the region never reaches past it in the tile
      // image.
      if (w > tileGroup.getWidth(tile))
      {
         w = tileGroup.getWidth(tile);
      }
      if (h > tileGroup.getHeight(tile))
      {
         h = tileGroup.getHeight(tile);
      }
      // With alignX 1 and a width of 16, x moves left by 8 so the given x is the centre.
      x -= alignX == 1 ? w >> 1 : alignX == 2 ? w : 0;
      y -= alignY == 1 ? h >> 1 : alignY == 2 ? h : 0;
      graphics.drawRegion(tileGroup.image, tileGroup.getX(tile), tileGroup.getY(tile), w, h, transform,
         x - offsetX(mode != 0), y - offsetY(mode != 0), Graphics.TOP | Graphics.LEFT);
   }

   // Fonts and text

   private static SpriteSlot slot()
   {
      // A missing or out-of-range active slot falls back to a fresh medium plain system font on
      // each call.
      if (spriteSlots == null || activeSlot < 0 || activeSlot >= spriteSlots.length || spriteSlots[activeSlot] == null)
      {
         return new AnimationPlayer(Font.SIZE_MEDIUM, Font.STYLE_PLAIN, false);
      }
      return spriteSlots[activeSlot];
   }

   // Sets the slot's id and its text colour, given as ARGB 4444.
   public static void setSpriteAt(int slot, int id, int argb4444)
   {
      spriteSlots[slot].slotId = id;
      // Each 4-bit channel is repeated to 8 bits by multiplying by 0x11 and the top nibble is
      // dropped: 0x0F84 gives 0xFF8844.
      spriteSlots[slot].color = ((argb4444 >> 8) & 0xf) * 0x110000 + ((argb4444 >> 4) & 0xf) * 0x1100 + (argb4444 & 0xf) * 0x11;
   }

   public static void commitSprite()
   {
      graphics.setFont(slot().font);
   }

   // The lines of the text: "\n" breaks, and words wrap at width when width > 0.
   private static Vector wrap(String text, Font font, int width)
   {
      Vector lines = new Vector();
      int start = 0;
      while (true)
      {
         int end = text.indexOf('\n', start);
         String line = end < 0 ? text.substring(start) : text.substring(start, end);
         // A line is split while wider than width; a single character is kept even if it is too
         // wide.
         while (width > 0 && line.length() > 1 && font.stringWidth(line) > width)
         {
            int cut = line.length() - 1;
            // cut shrinks until the first cut characters fit, but not below 1.
            while (cut > 1 && font.substringWidth(line, 0, cut) > width)
            {
               cut--;
            }
            // Breaks at the last space at or before cut when it lies after index 0, dropping the
            // space; otherwise the word is split at cut. If "ab cd" fits only as "ab c", cut is 4,
            // the space at 2 makes it 2, and the lines are "ab" and "cd".
            int space = line.lastIndexOf(' ', cut);
            if (space > 0)
            {
               cut = space;
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(space > 0 ? cut + 1 : cut);
         }
         lines.addElement(line);
         if (end < 0)
         {
            return lines;
         }
         // Each "\n" ends a line, so "a\n\nb" gives three lines with an empty one between.
         start = end + 1;
      }
   }

   private static int widest(Vector lines, Font font)
   {
      int width = 0;
      for (int i = 0; i < lines.size(); i++)
      {
         width = Math.max(width, font.stringWidth((String)lines.elementAt(i)));
      }
      return width;
   }

   /**
    * Draws text in the active font slot: op 3 labelAt(text), op 4 its first value characters, op
    * 5 the number value with text = minimum digits | decimals << 4.
    */
   public static void drawOpExt(boolean world, int op, int x, int y, int width, int align, int text, int value)
   {
      String shown;
      if (op == 5)
      {
         // The low nibble is the minimum digit count and the rest the decimals: text = 0x23 gives
         // 3 digits and 2 decimals.
         shown = formatNumber(value, text & 0xf, text >> 4);
      }
      else
      {
         shown = labelAt(text);
         // Op 4 shows a prefix; a negative count shows nothing, and a count at or past the length
         // shows the whole text.
         if (op == 4 && value < shown.length())
         {
            shown = shown.substring(0, Math.max(value, 0));
         }
      }
      SpriteSlot font = slot();
      Graphics g = graphics;
      g.setFont(font.font);
      // A slot colour of -1 means the current draw colour is used instead.
      if (font.color == -1)
      {
         g.setColor(colorR, colorG, colorB);
      }
      else
      {
         g.setColor(font.color);
      }
      Vector lines = wrap(shown, font.font, width);
      x -= offsetX(world);
      y -= offsetY(world);
      int anchor = align == 1 ? Graphics.HCENTER : align == 2 ? Graphics.RIGHT : Graphics.LEFT;
      for (int i = 0; i < lines.size(); i++)
      {
         // Each line's baseline is y plus the slot's getFrameAt(i) offset, so line spacing comes
         // from the slot.
         g.drawString((String)lines.elementAt(i), x, y + font.getFrameAt(i), anchor | Graphics.BASELINE);
      }
   }

   private static String formatNumber(int value, int digits, int decimals)
   {
      String number = Integer.toString(Math.abs(value));
      // Pads with zeros to at least digits characters and to one more than decimals, so a digit
      // always precedes the point: value -5, digits 0, decimals 2 gives "005", then "0.05", then
      // "-0.05".
      while (number.length() < digits || number.length() <= decimals)
      {
         number = "0" + number;
      }
      if (decimals > 0)
      {
         number = number.substring(0, number.length() - decimals) + "." + number.substring(number.length() - decimals);
      }
      return value < 0 ? "-" + number : number;
   }

   public static int labelWidth(int s)
   {
      Font font = slot().font;
      // Width 0 turns off wrapping, so only "\n" splits the text and the widest line gives the
      // width.
      return widest(wrap(labelAt(s), font, 0), font);
   }

   public static int labelHeight(int s)
   {
      // Flags 2 asks for the height of the text without wrapping.
      return measureText(2, s, s, 0);
   }

   public static int textWidth(int s, int max)
   {
      return Math.min(labelWidth(s), max);
   }

   // The lines s wraps into at maxWidth, or their height in pixels when flags has bit value 2.
   public static int measureText(int flags, int s, int s2, int maxWidth)
   {
      SpriteSlot font = slot();
      int lines = wrap(labelAt(s), font.font, maxWidth).size();
      if ((flags & 2) != 0)
      {
         // The slot's frameIndex serves as the line height: 3 lines with frameIndex 12 give 36.
         return lines * font.frameIndex;
      }
      return lines;
   }

   // View

   public static void updateView(int x, int y)
   {
      clipX = x;
      clipY = y;
      clipWidth = viewWidth;
      clipHeight = viewHeight;
   }

   public static void scrollTo(int cy, int cx)
   {
      // Puts the point (cx, cy) in the middle of the view; the parameters come y first, then x.
      updateView(cx - viewWidth / 2, cy - viewHeight / 2);
   }

   public static void recalcSpan()
   {
      // Only clipY, clipWidth and clipHeight change; clipX keeps its value.
      clipY = anchorY * tileH;
      clipWidth = spanWidth * tileW;
      clipHeight = spanRows * tileH;
   }

   public static void refresh()
   {
      if (CGame.game != null)
      {
         CGame.game.repaint();
      }
   }

   // Messages

   /**
    * Prints the text to System.err and shows it for ms milliseconds (forever when negative) when
    * a display exists.
    */
   public static void reportCrash(int ms, String text)
   {
      System.err.println(text);
      if (CGame.midlet != null && CGame.game != null)
      {
         Alert alert = new Alert(CGame.gameName, text, null, AlertType.ERROR);
         // A negative ms shows the alert until dismissed; the canvas is shown again afterwards.
         alert.setTimeout(ms < 0 ? Alert.FOREVER : ms);
         Display.getDisplay(CGame.midlet).setCurrent(alert, CGame.game);
      }
   }

   public static void showError(String text)
   {
      reportCrash(-1, text);
   }

   public static void showMessage(String text)
   {
      reportCrash(-1, text);
   }

   // Files

   // Bytes of the jar resource "/" + name, 0 when missing.
   public static int fileSize(String name)
   {
      // Reads the whole resource just to measure it, and reports nothing when it is missing.
      byte[] data = loadFileBytes("/" + name, false);
      return data == null ? 0 : data.length;
   }

   public static byte[] loadFileBytes(String path, boolean report)
   {
      try
      {
         // A missing resource gives a null stream, so the read below throws and the catch returns
         // null.
         InputStream in = GameState.class.getResourceAsStream(path);
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         int read = in.read(chunk);
         // Copies 1 KB chunks until the stream ends.
         while (read > 0)
         {
            data.write(chunk, 0, read);
            read = in.read(chunk);
         }
         in.close();
         return data.toByteArray();
      }
      catch (Exception e)
      {
         if (report)
         {
            showError("cannot load " + path);
         }
         return null;
      }
   }

   public static Image loadImageFile(String path, Image fallback)
   {
      try
      {
         return Image.createImage(path);
      }
      catch (Exception e)
      {
         // Any failure, such as a missing file, gives the fallback image.
         return fallback;
      }
   }

   public static Image decodeImage(byte[] bytes)
   {
      try
      {
         return Image.createImage(bytes, 0, bytes.length);
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public static void saveText(String name, String text)
   {
      try
      {
         byte[] data = text.getBytes("UTF-8");
         // Stored as UTF-8 in record 1 with the store closed afterwards; failures are ignored.
         RmsStorage.writeRecord(name, data, 0, data.length, true);
      }
      catch (Exception e)
      {
      }
   }

   public static String loadText(String name)
   {
      try
      {
         return new String(RmsStorage.readResource(name), "UTF-8");
      }
      catch (Exception e)
      {
         // A missing store or record yields the empty string.
         return "";
      }
   }
}
