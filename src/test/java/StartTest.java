/*
 * Checks the frame-time and time-base natives while the entry script loops one frame at a time,
 * counting passes in slot 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest
{
   @Test
   public void entryFunctionRunsAFrameAtATimeWithFrameTimeAndTimeBase() throws Exception
   {
      GameFile game = new GameFile();
      game.push(40).callNative(30);
      int loop = game.pc();
      game.callNative(31).op(45, 1);
      game.callNative(39).op(45, 2);
      game.op(42, 3).op(7).op(45, 3);
      game.op(144).jump(29, loop);
      run(game);
      // The 20 ms sleep makes the time base read in the second frame at least 20, and slot 3
      // counts 2 frames.
      Thread.sleep(20);
      CGame.game.frame();
      assertEquals(2, memory(3));
      assertEquals(40, memory(1));
      assertEquals(VmRuntime.timeBase, memory(2));
      assertEquals(true, VmRuntime.timeBase >= 20);
   }

   @Test
   public void frameTimeOfZeroReadsAsTheFrameRate() throws Exception
   {
      GameFile game = new GameFile();
      // A frame time of 0 reads back as 1000 / frameRate milliseconds.
      game.push(0).callNative(30).callNative(31).op(45, 1).op(144);
      run(game);
      assertEquals(1000 / KeyMapper.frameRate, memory(1));
   }
}
