/*
 * Checks calls made from a script: native calls, calls to function indexes above 255, virtual
 * calls through the class table, and a virtual call on an object whose class has no table entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CallTest extends GameTest
{
   @Test
   public void scriptCallsNativesBanksVirtualsAndReturns() throws Exception
   {
      GameFile game = new GameFile();
      int object = game.object(0);
      game.instances = new int[] {0};
      int plusOne = game.function(0, 0, 2, 0);
      int self = game.function(0, 0, 1, 0);
      int store = game.function(0, 0, 1, 0);
      game.classes = new int[][] {{plusOne, self, store}};
      // Filling the table to 256 entries makes every later index, such as the one callNative(43)
      // adds, need the high byte of opcode 64's two-byte operand.
      while (game.functions.size() < 256)
      {
         game.function(4, 43, 0, 0);
      }
      game.function(4, 39, 0, 0);
      game.op(165, 0).op(45, 1).callNative(43).op(45, 2);
      game.push(object, 41, 1).op(65, 0).op(45, 3);
      game.push(object).op(67, 1).op(45, 4);
      game.push(object, 0).op(66, 2, 0).push(1).op(45, 6);
      game.idle();
      ((int[])game.functions.elementAt(plusOne))[1] = game.pc();
      // Local -4 reaches an argument the caller pushed below the frame; 41 + 1 gives the 42
      // checked in memory(3).
      game.op(36, -4 & 0xff).push(1).op(1).op(70);
      ((int[])game.functions.elementAt(self))[1] = game.pc();
      game.op(71);
      ((int[])game.functions.elementAt(store))[1] = game.pc();
      game.push(5).op(45, 5).op(69);
      game.load();
      CGame.game.frame();
      assertEquals(VmRuntime.timeBase, memory(1));
      assertEquals(0x1901, memory(2));
      assertEquals(42, memory(3));
      assertEquals(object, memory(4));
      assertEquals(5, memory(5));
      assertEquals(1, memory(6));
      assertEquals(0, VmRuntime.interpreters[0].sp - VmRuntime.interpreters[0].frameBase - 8);
   }

   @Test
   public void failingVirtualCallIsReportedAndTheScriptGoesOn() throws Exception
   {
      GameFile game = new GameFile();
      // Class 5 has no entry in the empty class table.
      int object = game.object(5);
      game.push(object, 0).op(65, 0).push(1).op(45, 1).idle();
      run(game);
      assertEquals(1, memory(1));
   }
}
