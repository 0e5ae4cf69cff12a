/*
 * Checks record storage, resource sizes, saved text records, and byte buffers that are written,
 * saved, loaded and read back. The bytes helper builds a byte array in local 0 for the natives
 * that take one. Each result is stored with op(45, n) for memory(n).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageTest extends GameTest
{
   /**
    * Pushes the length, makes an array in local 0 with op 75, and stores each value at its index
    * with op 59. The returned 0 is that local's index.
    */
   static int bytes(GameFile game, int... values)
   {
      game.push(values.length).op(75).op(38, 0);
      for (int i = 0; i < values.length; i++)
      {
         game.push(values[i]).op(36, 0).push(i).op(59);
      }
      return 0;
   }

   @Test
   public void recordsAreSavedFoundAndCounted() throws Exception
   {
      GameFile game = new GameFile();
      // System.nanoTime makes the record name new on each run, so the first lookup gives 0.
      int name = string(game, "record-" + System.nanoTime());
      int file = string(game, "tiles.png");
      int missing = string(game, "none.png");
      bytes(game, 1, 2, 3);
      // Native 0xC0 gives 0 before the save. Native 0xC2 saves bytes 0 to 3 of local 0 and gives
      // 1, and the same lookup then gives 1.
      game.push(name).callNative(0xC0).op(45, 1).push(name).op(36, 0).push(0, 3).callNative(0xC2).op(45, 2);
      game.push(name).callNative(0xC0).op(45, 3).callNative(0xC1).push(2).callNative(0xC3).op(45, 4);
      // Native 0xBF gives 274 as the size of tiles.png and -1 for a missing file.
      game.push(file).callNative(0xBF).op(45, 5).push(missing).callNative(0xBF).op(45, 6).idle();
      run(game);
      assertEquals(0, memory(1));
      assertEquals(1, memory(2));
      assertEquals(1, memory(3));
      assertEquals(1, memory(4));
      assertEquals(274, memory(5));
      assertEquals(-1, memory(6));
   }

   @Test
   public void textRecordsAreSavedAndLoaded() throws Exception
   {
      GameFile game = new GameFile();
      int text = string(game, "saved text");
      int loaded = string(game, "");
      int none = string(game, "x");
      // Native 235 saves text under "note" and native 236 loads it. Loading the absent "no-note"
      // leaves the string empty.
      game.push(game.constant("note"), text).callNative(235).push(game.constant("note"), loaded).callNative(236);
      game.push(game.constant("no-note"), none).callNative(236).idle();
      run(game);
      assertEquals("saved text", text(game, loaded));
      assertEquals("", text(game, none));
   }

   @Test
   public void bufferIsWrittenSavedAndReadBack() throws Exception
   {
      GameFile game = new GameFile();
      int name = string(game, "buffer");
      int hi = string(game, "hi");
      int text = string(game, "");
      int written = game.object(0);
      int read = game.object(0);
      int copy = game.object(0);
      bytes(game, 1, 2, 3);
      // Native 300 opens a buffer, 302 writes 0x1234 in 2 bytes, 303 writes the three bytes and
      // 304 writes "hi". Native 301 then saves it under name and gives 1.
      game.push(written, 1, 4).callNative(300).push(written, 0x1234, 2).callNative(302);
      game.push(written).op(36, 0).push(0, 3).callNative(303).push(written, hi).callNative(304);
      game.push(written, name).callNative(301).op(45, 1).push(written, 0, 0).callNative(300);
      // The loaded buffer's size reads 11 through native 293, and a 2-byte read gives 0x1234.
      game.push(read, name).callNative(290).push(read).callNative(293).op(45, 2).push(read, 2).callNative(294).op(45, 3);
      // Native 296 gives 2 and places the byte 2 at index 1 of the new array in local 1.
      game.push(read, 1).callNative(295).push(3).op(75).op(38, 1).push(read).op(36, 1).push(1, 5).callNative(296).op(45, 4);
      // After the string is read, a 4-byte read gives -1.
      game.op(36, 1).push(1).op(56).op(45, 5).push(read, text).callNative(297).push(read, 4).callNative(294).op(45, 6);
      // copy is built by native 292 from the bytes 1, 2, 3, so its first byte reads 1.
      game.push(copy, 1).op(36, 0).callNative(292).push(copy, 1).callNative(294).op(45, 7).idle();
      run(game);
      assertEquals(1, memory(1));
      assertEquals(11, memory(2));
      assertEquals(0x1234, memory(3));
      assertEquals(2, memory(4));
      assertEquals(2, memory(5));
      assertEquals("hi", text(game, text));
      assertEquals(-1, memory(6));
      assertEquals(1, memory(7));
   }

   @Test
   public void bufferFromTheJarOrMissing() throws Exception
   {
      GameFile game = new GameFile();
      int jar = game.object(0);
      int missing = game.object(0);
      // Native 291 loads tiles.png from the jar, 274 bytes. A missing name leaves the object
      // freed, with base -1.
      game.push(jar, game.constant("tiles.png")).callNative(291).push(jar).callNative(293).op(45, 1);
      game.push(missing, game.constant("none.bin")).callNative(291).idle();
      run(game);
      assertEquals(274, memory(1));
      assertEquals(-1, Memory.bases[missing]);
   }
}
