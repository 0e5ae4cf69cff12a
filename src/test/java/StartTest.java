import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest
{
   @Test
   public void runsTheEntryFunctionOnceAFrame() throws Exception
   {
      GameFile game = new GameFile();
      System.err.println("alive " + CGame.midlet);
      game.op(9, 0).op(144).jump(29, 0);
      game.load();
      CGame.game.frame();
      CGame.game.frame();
      assertEquals(2, VmRuntime.interpreters[0].stack[4]);
   }
}
