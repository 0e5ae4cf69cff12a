/*
 * Checks that scripts attached to objects run, report their own object, and release it or
 * themselves. Native 49 ties each of five objects to its own function, whose entry address is
 * patched in after the main code is laid out. The main script reads natives 33, 34 and 47, then
 * after a frame releases one object with native 37. The test inspects Memory.bases and
 * VmRuntime.interpreters to see which objects and interpreters were freed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ObjectScriptTest extends GameTest
{
   @Test
   public void objectsGetScriptsAreListedAndReleased() throws Exception
   {
      GameFile game = new GameFile();
      int returns = game.object(0);
      int releasesItself = game.object(0);
      int released = game.object(0);
      int returnsTop = game.object(0);
      int returnsReceiver = game.object(0);
      int storeId = game.function(0, 0, 1, 0);
      int stop = game.function(0, 0, 1, 0);
      int waits = game.function(0, 0, 1, 0);
      int withTop = game.function(0, 0, 1, 0);
      int withReceiver = game.function(0, 0, 1, 0);
      game.push(returns, storeId).callNative(49).push(releasesItself, stop).callNative(49);
      game.push(released, waits).callNative(49).push(returnsTop, withTop).callNative(49);
      game.push(returnsReceiver, withReceiver).callNative(49);
      // Slot 1 reads 6 from native 33, slot 2 reads the first object from native 34 with 1, and
      // slot 3 reads 0 from native 47 in the main script.
      game.callNative(33).op(45, 1).push(1).callNative(34).op(45, 2).callNative(47).op(45, 3);
      game.op(144).push(released).callNative(37).idle();
      ((int[])game.functions.elementAt(storeId))[1] = game.pc();
      // Stores native 47's result through op 54 with 30, which game.field reaches as field 29, so
      // returns holds its own id.
      game.callNative(47).op(54, 30).op(69);
      ((int[])game.functions.elementAt(stop))[1] = game.pc();
      // op 74 comes before the store, and field 29 of releasesItself stays 0.
      game.callNative(47).op(74).push(1).op(54, 30).idle();
      ((int[])game.functions.elementAt(waits))[1] = game.pc();
      game.idle();
      ((int[])game.functions.elementAt(withTop))[1] = game.pc();
      game.push(7).op(70);
      ((int[])game.functions.elementAt(withReceiver))[1] = game.pc();
      game.op(71);
      assertFalse(errors(game).contains("crash"));
      assertEquals(6, memory(1));
      assertEquals(returns, memory(2));
      assertEquals(0, memory(3));
      assertEquals(returns, memory(game.field(returns, 29)));
      assertEquals(0, memory(game.field(releasesItself, 29)));
      // Both objects have base -1, and the interpreters of finished scripts are null. The released
      // object's interpreter lasts until the frame after native 37.
      assertEquals(-1, Memory.bases[returns]);
      assertEquals(-1, Memory.bases[releasesItself]);
      assertNull(VmRuntime.interpreters[1]);
      assertNull(VmRuntime.interpreters[2]);
      assertNull(VmRuntime.interpreters[4]);
      assertNull(VmRuntime.interpreters[5]);
      CGame.game.frame();
      assertNull(VmRuntime.interpreters[3]);
      assertEquals(-1, Memory.bases[released]);
      // The freed slot of returns is the first one allocBuffer hands out again.
      assertEquals(returns, VmRuntime.allocBuffer(1, 4));
   }
}
