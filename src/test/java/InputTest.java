/*
 * Drives the game through phone events: key presses reaching a script's key handler, keypad
 * tables, pointer position, a blocking text box, a message alert that holds the scripts, crash
 * reports, pausing and exiting. A test mostly calls run to load the game and take one frame, then
 * feeds events to CGame.game and calls frame() again so the scripts see them. The @After hook puts
 * back the paused flag, the state, the running flag and the key map, because every test shares the
 * one emulator and loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class InputTest extends GameTest
{
   @After
   public void resume()
   {
      GameState.paused = false;
      GameState.state = 0;
      CGame.running = true;
      KeyMapper.keyMap = new int[8];
   }

   @Test
   public void keysReachTheKeyHandlerOnTheEventInterpreter() throws Exception
   {
      GameFile game = new GameFile();
      // The handler's start address is not known yet, so its entry is made first and its second
      // element is patched once the main code is written.
      int handler = game.function(0, 0, 1, 0);
      // Native 5 with 0 picks the key table and native 38 installs the handler. The value 99 is
      // then passed to native 42.
      game.push(0).callNative(5).push(handler).callNative(38).op(144).push(99).callNative(42).idle();
      ((int[])game.functions.elementAt(handler))[1] = game.pc();
      // Handler body: slots 1, 2 and 3 take the key value, native 47's result and native 6's
      // result with 1, and op 69 closes it.
      game.op(159).op(45, 1).callNative(47).op(45, 2).push(1).callNative(6).op(45, 3).op(69);
      game.set(0, 1, -1);
      run(game);
      int up = CGame.game.getKeyCode(Canvas.UP);
      CGame.game.keyPressed(up);
      CGame.game.frame();
      // While UP is held, slot 3 reads 1. After the release the handler runs again, slot 1 takes
      // 99 and slot 3 reads 0.
      assertEquals(up, memory(1));
      assertEquals(0, memory(2));
      assertEquals(1, memory(3));
      CGame.game.keyReleased(up);
      CGame.game.frame();
      assertEquals(99, memory(1));
      assertEquals(0, memory(3));
   }

   @Test
   public void keypadTableAndABadTable() throws Exception
   {
      GameFile game = new GameFile();
      // Table 1 is accepted and table 7 is rejected with "invalid mapping table". Table 1 stays in
      // force, so KEY_NUM8 sets entry 2 of the key map.
      game.push(1).callNative(5).push(7).callNative(5).idle();
      assertTrue(errors(game).contains("invalid mapping table"));
      CGame.game.keyPressed(Canvas.KEY_NUM8);
      assertEquals(1, KeyMapper.keyMap[2]);
      // Table 0 is restored for the other tests that share the emulator.
      KeyMapper.setMapping(0);
   }

   @Test
   public void pointerPositionIsCopiedIntoAnObject() throws Exception
   {
      GameFile game = new GameFile();
      int pointer = game.object(0);
      int loop = game.pc();
      // Native 9 runs every pass of the loop. Fields 11 and 12 take x and y, and field 13 is 1
      // while pressed and 0 after release.
      game.push(pointer).callNative(9).op(144).jump(29, loop);
      // The press is sent before the run, so the first frame already sees it.
      CGame.game.pointerPressed(5, 6);
      run(game);
      assertEquals(5, memory(game.field(pointer, 11)));
      assertEquals(6, memory(game.field(pointer, 12)));
      assertEquals(1, memory(game.field(pointer, 13)));
      CGame.game.pointerReleased(5, 6);
      CGame.game.frame();
      assertEquals(0, memory(game.field(pointer, 13)));
   }

   @Test
   public void textInputIsWrittenBackWhenConfirmed() throws Exception
   {
      final GameFile game = new GameFile();
      int title = string(game, "Name");
      int value = string(game, "old");
      game.push(0, 20, value, title).callNative(11).push(1).op(45, 1).idle();
      // Native 11 blocks until the text box is answered, so the game runs on its own thread while
      // this one works the box.
      Thread loop = new Thread()
      {
         public void run()
         {
            try
            {
               GameTest.run(game);
            }
            catch (Exception e)
            {
            }
         }
      };
      loop.start();
      Displayable shown = null;
      // Polls the display every 20 ms until the game has shown its TextBox.
      while (!(shown instanceof TextBox))
      {
         Thread.sleep(20);
         shown = Display.getDisplay(CGame.midlet).getCurrent();
      }
      TextBox box = (TextBox)shown;
      assertEquals("Name", box.getTitle());
      assertEquals("old", box.getString());
      box.setString("typed");
      // Displayable's listener and commands are not public, so they are reached by reflection, and
      // the first command is sent to the listener as if it were pressed.
      Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      listener.setAccessible(true);
      commands.setAccessible(true);
      ((CommandListener)listener.invoke(box)).commandAction((Command)((Vector)commands.invoke(box)).elementAt(0), box);
      // The wait is bounded to two seconds. Slot 1 being 1 shows the script went past native 11,
      // and the typed text is written back into value's string.
      loop.join(2000);
      assertEquals(1, memory(1));
      assertEquals("typed", text(game, value));
   }

   @Test
   public void messageHoldsTheScriptsUntilItIsDismissed() throws Exception
   {
      GameFile game = new GameFile();
      int message = string(game, "Hello");
      // Native 325 shows the text as an Alert and puts the game in state 2. The loop below adds
      // one to slot 1 each pass.
      game.push(message).callNative(325);
      int loop = game.pc();
      game.op(42, 1).op(7).op(45, 1).op(144).jump(29, loop);
      run(game);
      CGame.game.frame();
      assertEquals(1, memory(1));
      // After two frames the count is still 1, so the scripts are held while the alert is up.
      // showNotify brings the canvas back, and the next frame counts on to 2.
      assertEquals(2, GameState.state);
      assertTrue(Display.getDisplay(CGame.midlet).getCurrent() instanceof Alert);
      CGame.game.showNotify();
      CGame.game.frame();
      assertEquals(2, memory(1));
   }

   @Test
   public void crashesAndUnknownOpcodesAreReported() throws Exception
   {
      GameFile game = new GameFile();
      // Opcode 87 is reported as not found, yet slot 1 is still written. Reading field 0 of 1000
      // then crashes the interpreter, which is reported and shown as an Alert.
      game.op(87).push(1).op(45, 1).push(1000).op(48, 0).idle();
      String errors = errors(game);
      assertTrue(errors.contains("did not find opcode 87"));
      assertTrue(errors.contains("crash in interpreter:"));
      assertEquals(1, memory(1));
      assertTrue(Display.getDisplay(CGame.midlet).getCurrent() instanceof Alert);
      game = new GameFile();
      // Native 6 given 1 and -1 is reported as a crash in native function 1.
      game.push(1, -1).callNative(6).idle();
      assertTrue(errors(game).contains("crash in native function 1:"));
      // The canvas is put back as the current screen for the tests that follow.
      Display.getDisplay(CGame.midlet).setCurrent(CGame.game);
   }

   @Test
   public void pauseKeepsKeysAndExitStopsTheLoop() throws Exception
   {
      GameFile game = new GameFile();
      int handler = game.function(0, 0, 1, 0);
      game.push(1).callNative(32).push(handler).callNative(38);
      int loop = game.pc();
      game.op(42, 1).op(7).op(45, 1).op(144).jump(29, loop);
      ((int[])game.functions.elementAt(handler))[1] = game.pc();
      // Native 8 ends the handler before push(1) reaches slot 2, which is why slot 2 stays 0 while
      // running turns false.
      game.push(0).callNative(32).callNative(8).push(1).op(45, 2).op(69);
      run(game);
      MIDletAccess phone = MIDletBridge.getMIDletAccess(CGame.midlet);
      // The frame after the first pause and resume leaves the count at 1.
      phone.pauseApp();
      phone.startApp();
      CGame.game.frame();
      assertEquals(1, memory(1));
      CGame.game.keyPressed(CGame.game.getKeyCode(Canvas.FIRE));
      CGame.game.frame();
      // FIRE runs the handler, which stops the loop. The count still reaches 2 in that frame.
      assertEquals(false, CGame.running);
      assertEquals(0, memory(2));
      assertEquals(2, memory(1));
      phone.pauseApp();
      // While paused, a frame adds nothing. After startApp the count goes on to 3 even though
      // running was cleared.
      CGame.game.frame();
      assertEquals(2, memory(1));
      phone.startApp();
      CGame.game.frame();
      assertEquals(3, memory(1));
   }
}
