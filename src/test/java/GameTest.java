import org.junit.BeforeClass;

/**
 * Starts the phone emulator once with the MIDlet, then stops the example game's loop so that each
 * test loads its own game and runs its frames through CGame.frame().
 */
public abstract class GameTest
{
   private static boolean started;

   @BeforeClass
   public static void startEmulator() throws Exception
   {
      if (!started)
      {
         started = true;
         org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", "game.jad"});
         while (!CGame.running)
         {
            Thread.sleep(10);
         }
         CGame.running = false;
         Thread.sleep(500);
         GameState.paused = false;
      }
   }
}
