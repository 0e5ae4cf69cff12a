import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;

/**
 * Starts the phone emulator once with the MIDlet, then sends the example game's loop to sleep so
 * that each test loads its own game and runs its frames through CGame.frame().
 */
public abstract class GameTest
{
   private static boolean started;

   // Loads the game and runs one frame as the loop does.
   static void run(GameFile game) throws Exception
   {
      game.load();
      CGame.game.frame();
   }

   static int memory(int address)
   {
      return Memory.memory[address];
   }

   // A new string object whose slot the script fills with text.
   static int string(GameFile game, String text)
   {
      int object = game.object(0);
      game.push(object, 1).callNative(210).push(object, game.constant(text)).callNative(216);
      return object;
   }

   // What running the game printed to System.err.
   static String errors(GameFile game) throws Exception
   {
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream old = System.err;
      System.setErr(new PrintStream(err, true));
      try
      {
         run(game);
      }
      finally
      {
         System.setErr(old);
      }
      return err.toString();
   }

   static String text(GameFile game, int object)
   {
      return VmRuntime.getString(memory(game.field(object, 14)));
   }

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
         // The loop's next sleep lasts for the whole run; the MIDlet stays alive for Display.
         KeyMapper.frameMs = Integer.MAX_VALUE;
         Thread.sleep(300);
         KeyMapper.frameMs = 0;
      }
   }
}
