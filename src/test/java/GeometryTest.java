/*
 * Checks the script natives for random numbers, search, fixed-point arithmetic, boxes and their
 * overlap, the map's two pages, tile settings, the view's centring, bounds and span, and settings
 * that are kept or rejected. Each test builds a GameFile and runs it for one frame through run. It
 * then reads each value stored with op(45, n) back as memory(n), or reads the GameState fields the
 * natives set directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest extends GameTest
{
   @Test
   public void numbersRandomSearchAndFixedPoint() throws Exception
   {
      GameFile game = new GameFile();
      int object = game.object(0);
      game.set(object, 5, 77);
      // Slot 1 takes native 7's result, which must fit in 0 to 0xffff. Native 36 with 77 gives the
      // same value as game.field(object, 5), where 77 was set. With 78, which nothing holds, it
      // gives -1.
      game.callNative(7).op(45, 1).push(77, 0, 100).callNative(36).op(45, 2).push(78, 0, 100).callNative(36).op(45, 3);
      // Read as 16-bit fixed point, 196608 is 3, 32768 is 0.5 and 131072 is 2. Native 515 on 3 and
      // 0.5 and native 516 on 3 and 2 are both expected to give 98304, which is 1.5.
      game.push(196608, 32768, 16).callNative(515).op(45, 4).push(196608, 131072, 16).callNative(516).op(45, 5);
      // A zero divisor passed to native 516 is expected to give 0, and the frame carries on.
      game.push(1, 0, 16).callNative(516).op(45, 6).idle();
      run(game);
      assertTrue(memory(1) >= 0 && memory(1) <= 0xffff);
      assertEquals(game.field(object, 5), memory(2));
      assertEquals(-1, memory(3));
      assertEquals(98304, memory(4));
      assertEquals(98304, memory(5));
      assertEquals(0, memory(6));
   }

   @Test
   public void boxesAreStoredTurnedAndOverlapped() throws Exception
   {
      GameFile game = new GameFile();
      int a = game.object(0);
      int b = game.object(0);
      int c = game.object(0);
      int turned = game.object(0);
      // Box a spans x 0 to 10 and b starts at 10, so the shared edge counts as overlap and slot 1
      // is 1. Box c starts at 11, one past a's edge, so slot 2 is 0.
      game.push(a, 0, 0, 10, 10).callNative(19).push(b, 10, 0, 5, 5).callNative(20).push(c, 11, 0, 5, 5).callNative(22);
      game.push(a, b).callNative(390).op(45, 1).push(c, a).callNative(390).op(45, 2);
      // Native 600 takes ten arguments and writes its result into turned's fields 71 to 74,
      // asserted below as 15, 5, 10 and 20.
      game.push(10, 10, 20, 10, 4500, 10, 5, 65536, 65536, turned).callNative(600).idle();
      run(game);
      assertEquals(1, memory(1));
      assertEquals(0, memory(2));
      // Native 20 stored b's arguments so that fields 71 and 73 read back as 10 and 5.
      assertEquals(10, memory(game.field(b, 71)));
      assertEquals(5, memory(game.field(b, 73)));
      assertEquals(15, memory(game.field(turned, 71)));
      assertEquals(5, memory(game.field(turned, 72)));
      assertEquals(10, memory(game.field(turned, 73)));
      assertEquals(20, memory(game.field(turned, 74)));
   }

   @Test
   public void mapPagesAndTileSettings() throws Exception
   {
      GameFile game = new GameFile();
      // The write at x 3, y 2 lands in bytePageA[19], which is 2 * 8 + 3 for rows 8 long.
      game.map = new int[] {4, 16, 8, 8, 0, 0};
      game.usePageB = true;
      game.push(3, 2, 9).callNative(0x53).push(3, 2).callNative(0x52).op(45, 1);
      // 0x1ff written through native 0x55 reads back as -1, so only its low byte 0xff is kept and
      // is read as signed.
      game.push(1, 1, 0x1ff).callNative(0x55).push(1, 1).callNative(0x54).op(45, 2);
      // Native 0x57 keeps 300 whole. Reading at 100, 100, outside the map, gives 0.
      game.push(1, 1, 300).callNative(0x57).push(1, 1).callNative(0x56).op(45, 3).push(100, 100).callNative(0x52).op(45, 4);
      // These calls set the tile size to 16 by 12, the flags from 1, 0, 1, 0, page index 2 and
      // frame tick 3, all checked on GameState below.
      game.push(16, 12, 4).callNative(0x48).push(1, 0, 1, 0).callNative(0x4B).push(2).callNative(0x4C).push(3).callNative(0x4D);
      game.idle();
      GameState.updateView(5, 5);
      run(game);
      assertEquals(9, memory(1));
      assertEquals(9, GameState.bytePageA[19]);
      assertEquals(-1, memory(2));
      assertEquals(300, memory(3));
      assertEquals(0, memory(4));
      assertEquals(16, GameState.tileW);
      assertEquals(12, GameState.tileH);
      assertEquals(true, GameState.curvedTiles && GameState.hScroll && !GameState.vScroll);
      assertEquals(0, GameState.clipX);
      assertEquals(2, GameState.pageIndex);
      assertEquals(3, GameState.frameTick);
   }

   @Test
   public void viewIsCentredBoundedAndSpanned() throws Exception
   {
      GameFile game = new GameFile();
      game.map = new int[] {100, 16, 8, 8, 2, 3};
      // For the pair 30, 500, slot 34 is expected to hold 500 less half the view width less 1, and
      // slot 33 to stop at 0.
      game.push(30, 500).callNative(0x5B).op(42, 34).op(45, 1).op(42, 33).op(45, 2).push(7).callNative(0x5C);
      game.push(1, 2, -1, 3).callNative(0x5D).push(5, 1, 1).callNative(0x5E);
      // After native 0x48 sets tiles of 16 by 12, native 0x5E with 0, 2, 3 gives clipY 3 * 12 =
      // 36, a height of 2 * 12 = 24 and a width of 8 * 16 = 128.
      game.push(16, 12, 4).callNative(0x48).push(0, 2, 3).callNative(0x5E).idle();
      // Kept so the test can show that the -1 passed to native 0x5D leaves boundRight unchanged.
      int right = GameState.boundRight;
      run(game);
      assertEquals(500 - GameState.viewWidth / 2 - 1, memory(1));
      assertEquals(0, memory(2));
      assertEquals(7, GameState.rotation);
      // Bounds are held scaled by 128: left is (1 * 8 + 3) << 7 = 1408, top is (2 * 16 + 2) << 7 =
      // 4352 and bottom is (3 * 16 - 2) << 7 = 5888.
      assertEquals((1 * 8 + 3) << 7, GameState.boundLeft);
      assertEquals(right, GameState.boundRight);
      assertEquals((2 * 16 + 2) << 7, GameState.boundTop);
      assertEquals((3 * 16 - 2) << 7, GameState.boundBottom);
      assertEquals(0, GameState.spanMode);
      assertEquals(36, GameState.clipY);
      assertEquals(8 * 16, GameState.clipWidth);
      assertEquals(2 * 12, GameState.clipHeight);
   }

   @Test
   public void settingsAreKeptAndUnsupportedNativesPopTheirArguments() throws Exception
   {
      GameFile game = new GameFile();
      // Native 45 with five arguments and native 0x84 (132) with one are not supported. Each
      // prints its number on System.err, and the script goes on to store 55.
      game.push(4).callNative(0x93).push(2, 9).callNative(0xA5).callNative(0xA6).op(45, 1).push(6).callNative(40);
      game.push(1, 2, 3, 4, 5).callNative(45).push(1).callNative(0x84).op(45, 2).push(55).op(45, 3).idle();
      String errors = errors(game);
      assertEquals(4, Settings.settingValue);
      assertEquals(1, memory(1));
      assertEquals(6, VmRuntime.activeIndex);
      assertEquals(0, memory(2));
      // The stack depth above the frame base is pinned, so any arguments left behind by the
      // unsupported natives would change it.
      assertEquals(4, VmRuntime.interpreters[0].sp - VmRuntime.interpreters[0].frameBase - 4);
      assertTrue(errors.contains("Method 45 is not supported on this system."));
      assertTrue(errors.contains("Method 132 is not supported on this system."));
   }
}
