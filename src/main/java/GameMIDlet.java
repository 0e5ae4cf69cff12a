/*
 * Creates the canvas once, loads /game.bin into the VM and starts the frame loop on its own
 * thread; if loading fails it shows an error and the canvas is neither shown nor started. pauseApp
 * saves the script's pause flag and forces a pause, and the next startApp restores that saved
 * flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads /game.bin and runs it on the game canvas.
 */
public class GameMIDlet extends MIDlet
{
   private CGame canvas;
   private boolean pausedByScript;

   protected void startApp()
   {
      CGame.midlet = this;
      if (canvas == null)
      {
         canvas = new CGame();
         try
         {
            VmRuntime.load(getClass().getResourceAsStream("/game.bin"));
         }
         catch (Exception e)
         {
            GameState.showError("cannot load /game.bin: " + e);
            return;
         }
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(canvas).start();
      }
      else
      {
         GameState.paused = pausedByScript;
      }
   }

   protected void pauseApp()
   {
      pausedByScript = GameState.paused;
      GameState.paused = true;
   }

   protected void destroyApp(boolean unconditional)
   {
      CGame.running = false;
   }
}
