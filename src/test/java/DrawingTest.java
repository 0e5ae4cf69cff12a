/*
 * Runs scripts that call drawing natives, then reads pixels back from GameState.screen. It covers
 * colours, fills, outlines and lines in screen and world coordinates, the background fill box,
 * images made four ways, fonts with text measuring and wrapping, and tiles. Checks use exact
 * colours, or a count of painted pixels where edges vary.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawingTest extends GameTest
{
   /**
    * Reads one pixel through getRGB and drops the alpha byte, so results compare as 0xRRGGBB.
    */
   static int pixel(Image image, int x, int y)
   {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   static int pixel(int x, int y)
   {
      return pixel(GameState.screen, x, y);
   }

   static GameFile tiled()
   {
      GameFile game = new GameFile();
      game.tileImage = "/tiles.png";
      // Two 4 by 4 tiles given as x, y, w, h: tile 0 at the image's left edge and tile 1 beside it
      // at x 4.
      game.tiles = new int[] {0, 0, 4, 4, 4, 0, 4, 4};
      return game;
   }

   @Test
   public void shapesAreDrawnInTheColourInScreenOrWorldCoordinates() throws Exception
   {
      GameFile game = new GameFile();
      game.push(255, 0, 0).callNative(0x66).push(10, 10, 20, 20).callNative(0x68);
      game.push(0, 255, 0).callNative(0x66).push(1).callNative(0x88).push(140, 10, 10, 10).callNative(0x68);
      game.push(0).callNative(0x88).push(0, 0, 255).callNative(0x66).push(50, 10, 10, 40).callNative(0x79);
      game.push(60, 60, 20, 20).callNative(0x8F).push(10, 60, 21, 21).callNative(0x8E);
      game.push(10, 100, 20, 100).callNative(0x69).idle();
      game.load();
      // A view offset of 100 moves the green rectangle, drawn after 0x88 with 1, from x 140 to 40,
      // so its pixel is checked at 45.
      GameState.updateView(100, 0);
      CGame.game.frame();
      assertEquals(0xff0000, pixel(15, 15));
      assertEquals(0x00ff00, pixel(45, 15));
      assertEquals(0x0000ff, pixel(45, 55));
      assertEquals(0x0000ff, pixel(70, 70));
      // Blue at the left edge x 10 but not at x 20 inside the 21 by 21 box shows that 0x8E leaves
      // the inside unpainted.
      assertEquals(0x0000ff, pixel(10, 70));
      assertTrue(pixel(20, 70) != 0x0000ff);
      assertEquals(0x0000ff, pixel(15, 100));
   }

   @Test
   public void backgroundFillsOnlyTheFillBox() throws Exception
   {
      GameFile game = new GameFile();
      // Black covers the whole 100 by 100 area after the white background is set, so only the 0x6C
      // box can show white afterwards.
      game.push(1, 0xffffff).callNative(0x67).push(0, 0, 0).callNative(0x66).push(0, 0, 100, 100).callNative(0x68);
      game.push(10, 10, 5, 5).callNative(0x6C).idle();
      run(game);
      CGame.game.frame();
      assertEquals(0xffffff, pixel(12, 12));
      assertEquals(0x000000, pixel(50, 50));
   }

   @Test
   public void imagesAreLoadedDecodedScaledCreatedAndDrawn() throws Exception
   {
      GameFile game = tiled();
      int loaded = game.object(0);
      int decoded = game.object(0);
      int scaled = game.object(0);
      int created = game.object(0);
      byte[] png = GameState.loadFileBytes("/tiles.png", true);
      int path = string(game, "/tiles.png");
      game.push(loaded, 1).callNative(200).push(decoded, 1).callNative(200).push(scaled, 1).callNative(200);
      game.push(created, 1).callNative(200).push(loaded, path).callNative(201).op(45, 1);
      // Opcode 75 makes an array of png.length elements, kept in local 0, and the loop stores the
      // file into it one byte per element for native 202 to decode.
      game.push(png.length).op(75).op(38, 0);
      for (int i = 0; i < png.length; i++)
      {
         game.push(png[i]).op(36, 0).push(i).op(59);
      }
      game.push(decoded).op(36, 0).callNative(202).op(45, 2);
      game.push(loaded, scaled, 16, 8).callNative(203).push(created, 10, 10).callNative(204);
      game.push(created).callNative(0x96).push(255, 0, 0).callNative(0x66).push(0, 0, 10, 10).callNative(0x68);
      // 0x96 with the created object sends the red fill into that 10 by 10 image, and 0x96 with 0
      // sends drawing back to the screen before the image is drawn.
      game.push(0).callNative(0x96).push(created, 20, 20, 1, 1).callNative(0x6D);
      game.push(scaled, 40, 40, 0, 0).callNative(0x6D).push(decoded, 60, 40, 4, 0, 4, 4, 0, 0).callNative(0x6E);
      game.push(loaded, 4, 0, 4, 4, 0, 80, 40).callNative(0x90).callNative(0x95).idle();
      // A view taller than wide, so that 0x96 shows which size goes to which cell.
      int height = GameState.viewHeight;
      GameState.viewHeight = GameState.viewWidth + 20;
      run(game);
      // Put back so later tests see the usual view height.
      GameState.viewHeight = height;
      assertEquals(1, memory(1));
      assertEquals(1, memory(2));
      // Field 8 of the scaled object holds 16, the width passed to native 203.
      assertEquals(16, memory(game.field(scaled, 8)));
      assertEquals(0xff0000, pixel(15, 15));
      assertEquals(0x00ff00, pixel(47, 47));
      assertEquals(0x0000ff, pixel(48, 40));
      assertEquals(0x0000ff, pixel(61, 41));
      assertTrue(pixel(59, 41) != 0x00ff00);
      assertEquals(0x0000ff, pixel(81, 41));
      assertEquals(GameState.viewWidth, memory(40));
      assertEquals(GameState.viewWidth + 20, memory(41));
   }

   @Test
   public void fontsTextAndMeasuring() throws Exception
   {
      GameFile game = new GameFile();
      int font = game.object(0);
      int s = string(game, "ab\ncd");
      int narrow = string(game, "WW");
      // A size argument of 1000 ends with the large font, while fontSizeFallsBackUntilItFits
      // passes 1 and 5 and gets the small one.
      game.push(font, 0, 1000, 0).callNative(0x98).push(font).callNative(0x78);
      game.push(s).callNative(212).op(45, 1).push(s).callNative(213).op(45, 2);
      // "ab\ncd" measured at width 1000 still gives two lines of height, so the newline alone
      // breaks it.
      game.push(s, 1000, 1).callNative(230).op(45, 3).push(s, 3).callNative(232).op(45, 4);
      game.push(narrow, 2, 0).callNative(230).op(45, 7);
      game.push(game.constant("abc")).callNative(0xA0).op(45, 5).push(game.constant("abc")).callNative(0xA1).op(45, 6);
      game.push(255, 255, 255).callNative(0x66);
      game.push(game.constant("WWWW"), 10, 10, 0, 0).callNative(0x73);
      game.push(s, 50, 10, 0, 0).callNative(0x72);
      game.push(1234, 3, 2, 100, 10, 0, 0).callNative(0x77);
      game.idle();
      run(game);
      SpriteSlot slot = GameState.spriteSlots[memory(game.field(font, 18))];
      assertEquals(Math.max(slot.font.stringWidth("ab"), slot.font.stringWidth("cd")), memory(1));
      assertEquals(2 * slot.frameIndex, memory(2));
      assertEquals(2 * slot.frameIndex, memory(3));
      assertEquals(3, memory(4));
      assertEquals(2, memory(7));
      assertEquals(slot.font.stringWidth("abc"), memory(5));
      assertEquals(slot.frameIndex, memory(6));
      assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, slot.font.getSize());
      assertTrue(ink(10, 10, 40, slot.frameIndex) > 0);
      assertTrue(ink(50, 10 + slot.frameIndex, 20, slot.frameIndex) > 0);
      assertTrue(ink(100, 10, 40, slot.frameIndex) > 0);
   }

   /**
    * Counts white pixels in a box, since text edges are not checked pixel by pixel.
    */
   static int ink(int x, int y, int w, int h)
   {
      int count = 0;
      for (int i = 0; i < w; i++)
      {
         for (int j = 0; j < h; j++)
         {
            count += pixel(x + i, y + j) == 0xffffff ? 1 : 0;
         }
      }
      return count;
   }

   @Test
   public void fontSizeFallsBackUntilItFits() throws Exception
   {
      GameFile game = new GameFile();
      int font = game.object(0);
      game.push(font, 0, 1, 5).callNative(0x98).idle();
      run(game);
      SpriteSlot slot = GameState.spriteSlots[memory(game.field(font, 18))];
      assertEquals(javax.microedition.lcdui.Font.SIZE_SMALL, slot.font.getSize());
      assertTrue(slot.font.isBold() && slot.font.isUnderlined());
   }

   @Test
   public void tilesAreBoundedAndPainted() throws Exception
   {
      GameFile game = tiled();
      int sprite = game.object(0);
      int position = game.object(0);
      int box = game.object(0);
      game.set(position, 47, 100);
      game.set(position, 48, 50);
      // The box takes x and y from fields 47 and 48 of the position object (100 and 50) and gets
      // an 8 by 4 size from the sprite.
      game.push(sprite, 0, 2, 3).callNative(0x9B).push(position, box, sprite).callNative(50);
      game.push(sprite, 10, 10).callNative(0x6F).push(1, 30, 10).callNative(0x70);
      game.push(sprite, 10, 30, 2, 2, 0, 0, 0).callNative(0x91).push(0, 40, 30, 4, 4, 0, 2, 2).callNative(0x92);
      game.push(sprite, 50, 30, 0).callNative(0x94).idle();
      run(game);
      assertEquals(100, memory(game.field(box, 71)));
      assertEquals(50, memory(game.field(box, 72)));
      assertEquals(8, memory(game.field(box, 73)));
      assertEquals(4, memory(game.field(box, 74)));
      assertEquals(0x0000ff, pixel(10, 10));
      assertEquals(0x0000ff, pixel(33, 13));
      assertEquals(0x0000ff, pixel(11, 31));
      assertTrue(pixel(12, 32) != 0x00ff00);
      assertEquals(0x00ff00, pixel(36, 26));
      assertEquals(0x0000ff, pixel(53, 33));
   }
}
