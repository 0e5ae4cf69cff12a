/*
 * Drives the game: the constructor sizes the shared back buffer from the canvas and points drawing
 * at it, and run() repeats frame() and repaint() until running is cleared, then ends the MIDlet.
 * Each frame first hands a pending key code to the script function VmRuntime.target on the event
 * interpreter. Then, unless the game is paused or in state 2, it clears the back buffer, runs
 * every interpreter and drops sprite slots marked pendingFree. paint() copies the back buffer to
 * the screen and overlays the text string and the two soft-key labels, while key events go to
 * KeyMapper and pointer events only record a position and whether the pointer is down.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * The game canvas and its frame loop.
 */
class CGame extends Canvas implements Runnable
{
   public static GameMIDlet midlet;
   public static CGame game;
   public static boolean running;
   public static String gameName = "";
   public static String leftLabel;
   public static String rightLabel;
   public static int lastX;
   public static int lastY;
   public static int lastZ;
   public static boolean soundReady;
   public static SoundPlayer soundPlayer;
   /**
    * Time origin for VmRuntime.timeBase, so scripts see milliseconds since the canvas was made.
    */
   private long start = System.currentTimeMillis();

   public CGame()
   {
      game = this;
      GameState.viewWidth = getWidth();
      GameState.viewHeight = getHeight();
      // The back buffer has the canvas size at construction and must exist before
      // setSpriteSource(-1) takes its Graphics.
      GameState.screen = Image.createImage(GameState.viewWidth, GameState.viewHeight);
      GameState.setSpriteSource(-1);
      GameState.updateView(0, 0);
   }

   public void run()
   {
      running = true;
      while (running)
      {
         frame();
         repaint();
         try
         {
            // A positive frameMs overrides frameRate; with the default rate of 20 the sleep is
            // 1000 / 20 = 50 ms. Time spent in frame() is not subtracted, so each loop lasts
            // longer than the sleep.
            Thread.sleep(KeyMapper.frameMs > 0 ? KeyMapper.frameMs : 1000 / KeyMapper.frameRate);
         }
         catch (InterruptedException e)
         {
         }
      }
      // Reached only after running becomes false, as destroyApp sets it.
      midlet.notifyDestroyed();
   }

   // One frame: the time base, a pending key for the key handler, then every object's script.
   void frame()
   {
      VmRuntime.timeBase = (int)(System.currentTimeMillis() - start);
      if (KeyMapper.lastKey != 0)
      {
         if (VmRuntime.target != -1)
         {
            ScriptInterpreter events = VmRuntime.eventInterpreter;
            // The stack is reset and the key code pushed as the sole argument before the handler's
            // frame is entered.
            events.sp = 0;
            events.frameBase = 0;
            events.stack[events.sp++] = KeyMapper.lastKey;
            events.pc = -2;
            // run() is called only when enterFrame returns false.
            if (!events.enterFrame(VmRuntime.functions[VmRuntime.target]))
            {
               events.run();
            }
         }
         // The key is consumed even when no handler is set, so each press is delivered at most
         // once.
         KeyMapper.lastKey = 0;
      }
      // Scripts do not run while the game is paused or in state 2, the message state that
      // showNotify ends.
      if (!GameState.paused && GameState.state != 2)
      {
         GameState.clearFrame();
         for (int i = 0; i < VmRuntime.interpreterCount; i++)
         {
            if (VmRuntime.interpreters[i] != null)
            {
               VmRuntime.interpreters[i].run();
            }
         }
         // Slots flagged pendingFree are cleared only after all scripts have run, so a slot freed
         // during a frame stays in the table until the frame ends.
         for (int i = 0; GameState.spriteSlots != null && i < GameState.spriteSlots.length; i++)
         {
            if (GameState.spriteSlots[i] != null && GameState.spriteSlots[i].pendingFree)
            {
               GameState.spriteSlots[i] = null;
            }
         }
      }
   }

   protected void paint(Graphics g)
   {
      g.drawImage(GameState.screen, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xffffff);
      g.setFont(Font.getDefaultFont());
      if (GameState.textString != null)
      {
         // textAlign 1 centres, 2 right-aligns, any other value left-aligns.
         int align = GameState.textAlign == 1 ? Graphics.HCENTER : GameState.textAlign == 2 ? Graphics.RIGHT : Graphics.LEFT;
         g.drawString(GameState.textString, GameState.textX, GameState.textY, align | Graphics.TOP);
      }
      if (leftLabel != null)
      {
         // Soft-key labels sit in the bottom corners, anchored by their bottom edge.
         g.drawString(leftLabel, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
      }
      if (rightLabel != null)
      {
         g.drawString(rightLabel, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
      }
   }

   // Ends a message shown by natives 325 and 326.
   protected void showNotify()
   {
      if (GameState.state == 2)
      {
         GameState.state = 0;
      }
   }

   protected void keyPressed(int keyCode)
   {
      KeyMapper.keyPressed(keyCode, getGameAction(keyCode));
   }

   protected void keyReleased(int keyCode)
   {
      KeyMapper.keyReleased(keyCode, getGameAction(keyCode));
   }

   protected void pointerPressed(int x, int y)
   {
      // A press counts as a drag to the same point, so it also sets lastZ to 1.
      pointerDragged(x, y);
   }

   protected void pointerDragged(int x, int y)
   {
      lastX = x;
      lastY = y;
      lastZ = 1;
   }

   protected void pointerReleased(int x, int y)
   {
      // Release keeps the last position and only clears lastZ.
      lastZ = 0;
   }

   public static void initSound()
   {
      soundPlayer = new SoundPlayer();
   }

   /**
    * Shows a text box titled gameName holding the text of string slot -text. OK writes the
    * entered text back into the slot and shows the canvas again.
    */
   public static void beginGame(final int text, int maxSize, int constraints)
   {
      // The slot number arrives as a negative dual-form string, hence -text, as labelAt uses for
      // slots.
      final TextBox box = new TextBox(gameName, VmRuntime.getString(-text), maxSize, constraints);
      box.addCommand(new Command("OK", Command.OK, 1));
      box.setCommandListener(new CommandListener()
      {
         public void commandAction(Command c, Displayable d)
         {
            // The entered text is stored before waitingInput is cleared and the canvas shown
            // again.
            VmRuntime.setString(-text, box.getString());
            GameState.waitingInput = false;
            Display.getDisplay(midlet).setCurrent(game);
         }
      });
      Display.getDisplay(midlet).setCurrent(box);
   }
}
