/*
 * Exercises the object opcodes in scripts: field stores and reads, arrays, iterator loops, type
 * checks, fields reached through another object's field, and culling by view and state. Each
 * sequence stores its result with op(45, n) for memory(n). Opcode field operands are one above the
 * indexes used by set and field, so op(54, 30) matches field 29.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectTest extends GameTest
{
   @Test
   public void scriptUsesFieldsArraysIteratorsAndTypeChecks() throws Exception
   {
      GameFile game = new GameFile();
      int object = game.object(3);
      // op 50 writes 42 into field 5 of the object, and op 48 reads it back.
      game.push(42, object).op(50, 5).push(object).op(48, 5).op(45, 1);
      game.push(7).op(54, 30).op(52, 30).op(45, 2);
      // A three-element array goes into local 0. Then 9 is stored at index 0 and -5 at index 2, so
      // reading index 2 gives -5 and the length reads 3.
      game.push(3).op(77).op(38, 0);
      game.push(9).op(36, 0).push(0).op(61).push(-5).op(36, 0).push(2).op(61);
      game.op(36, 0).push(2).op(58).op(45, 3).op(36, 0).op(62).op(45, 4);
      // op 91 with 3 gives 1 for an object made by object(3), and op 88 with 4 gives 0.
      game.push(object).op(91, 3).op(45, 5).push(object).op(88, 4).op(45, 6);
      game.op(36, 0).push(10, 0, 0, 1);
      int loop = game.pc();
      // Each pass adds local 1 to slot 7. The loop ends at op 148, with slot 7 at 4.
      game.op32(145, 12).op(42, 7).op(36, 1).op(1).op(45, 7).jump(29, loop).op(148);
      // 0x1ff stored through op 59 reads back through op 56 as -1, so the array keeps bytes and
      // reads them as signed.
      game.push(0x1ff).op(36, 0).push(1).op(59).op(36, 0).push(1).op(56).op(45, 8);
      game.idle();
      run(game);
      assertEquals(42, memory(1));
      assertEquals(7, memory(2));
      assertEquals(-5, memory(3));
      assertEquals(3, memory(4));
      assertEquals(1, memory(5));
      assertEquals(0, memory(6));
      assertEquals(4, memory(7));
      assertEquals(-1, memory(8));
   }

   @Test
   public void chainedFieldOpcodesReadTheFieldOfAFieldsObject() throws Exception
   {
      GameFile game = new GameFile();
      int inner = game.object(0);
      int outer = game.object(0);
      game.set(inner, 3, 77);
      game.set(outer, 1, inner);
      // Outer's field 1 holds inner and inner's field 3 holds 77, so op 99 with 2, 4 and the pair
      // op 125, op 106 both reach 77.
      game.push(outer).op(99, 2, 4).op(45, 1);
      game.push(outer).op(125, 2, 0).op(106, 0, 4).op(45, 2);
      // op 126 writes 5 through outer's field into inner, where op 48 with 10 reads it.
      game.push(5, outer).op(126, 2, 10).push(inner).op(48, 10).op(45, 3);
      game.push(inner).op(137, 1, 1).op(137, 0, 1).op(45, 4);
      game.idle();
      run(game);
      assertEquals(77, memory(1));
      assertEquals(77, memory(2));
      assertEquals(5, memory(3));
      assertEquals(inner, memory(4));
   }

   @Test
   public void singleStepIteratorsCountTheStoredIndexUpToTheLimit() throws Exception
   {
      GameFile game = new GameFile();
      game.push(2).op(77).op(38, 0).op(36, 0).push(5, 0, -3, 1);
      int loop = game.pc();
      // Each pass adds one to slot 7, which ends at 5, the first of the loop's four values.
      game.op32(146, 12).op(42, 7).op(7).op(45, 7).jump(29, loop).op(148).idle();
      run(game);
      assertEquals(5, memory(7));
   }

   @Test
   public void cullingSkipsObjectsOutsideTheViewAndInStateTwo() throws Exception
   {
      GameFile game = new GameFile();
      int inside = game.object(0);
      int outside = game.object(0);
      int skipped = game.object(0);
      // Fields 42 and 43 place each object: inside sits exactly at viewWidth and is run, outside
      // sits one past and is skipped, and skipped has 2 in field 42.
      game.set(inside, 42, 1);
      game.set(inside, 43, GameState.viewWidth);
      game.set(outside, 42, 1);
      game.set(outside, 43, GameState.viewWidth + 1);
      game.set(skipped, 42, 2);
      int marks = game.function(0, 0, 1, 0);
      game.push(inside, marks).callNative(49).push(outside, marks).callNative(49).push(skipped, marks).callNative(49).idle();
      ((int[])game.functions.elementAt(marks))[1] = game.pc();
      game.push(1).op(54, 30).idle();
      // Loaded and framed by hand so updateView(0, 0) can set the view between the load and the
      // frame.
      game.load();
      GameState.updateView(0, 0);
      CGame.game.frame();
      assertEquals(1, memory(game.field(inside, 29)));
      assertEquals(0, memory(game.field(outside, 29)));
      assertEquals(0, memory(game.field(skipped, 29)));
   }
}
