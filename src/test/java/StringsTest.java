/*
 * Checks the string natives on string objects. They cover setting, parsing, length, append,
 * character access, compare, search, editing, replace, hash, Base64 and byte arrays, along with
 * text settings, labels, assertions, and device and application properties. Native 210 with 1
 * prepares an object's string slot, which text reads back through field 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringsTest extends GameTest
{
   @Test
   public void stringObjectsAreEditedByNatives() throws Exception
   {
      GameFile game = new GameFile();
      int s = game.object(0);
      int t = game.object(0);
      int u = game.object(0);
      int v = game.object(0);
      int w = game.object(0);
      game.push(s, 1).callNative(210).push(t, 1).callNative(210).push(u, 1).callNative(210);
      game.push(v, 1).callNative(210).push(w, 1).callNative(210);
      // s becomes "hello" and t the number 42 as text. Native 214 parses t back to 42, and native
      // 211 gives s's length, 5.
      game.push(s, game.constant("hello")).callNative(216).push(t, 42).callNative(215);
      game.push(t).callNative(214).op(45, 1).push(s).callNative(211).op(45, 2);
      // Appending t and then char 33 makes "hello42!", whose char at 1 is 'e'. Native 222 gives a
      // positive result and native 224 finds t at 5.
      game.push(s, t).callNative(219).push(s, 33).callNative(220).push(s, 1).callNative(221).op(45, 3);
      game.push(s, t).callNative(222).op(45, 4).push(s, t, 0).callNative(224).op(45, 5);
      // These three edits leave s as "l42l" once t is inserted at 1.
      game.push(s, 0, 1).callNative(225).push(s, 1, 3).callNative(226).push(s, t, 1).callNative(223);
      game.push(u, game.constant("4")).callNative(216).push(v, game.constant("|x|")).callNative(216);
      // Native 227 replaces u's "4" in s with v's "|x|", turning "l42l" into "l|x|2l". Native 237
      // then gives "42".hashCode().
      game.push(s, u, v).callNative(227).push(t).callNative(237).op(45, 6);
      // Native 238 puts t's Base64 form, "NDI=", into w. Native 218 copies s into u, and native
      // 233 turns v into "||x||".
      game.push(t, w).callNative(238).push(u, s).callNative(218).push(v).callNative(233);
      // Native 234 turns t into a byte array of length 2 whose byte 1 is '2'. Native 217 rebuilds
      // t from it.
      game.push(t).callNative(234).op(38, 0).op(36, 0).op(62).op(45, 7).op(36, 0).push(1).op(56).op(45, 8);
      game.push(t).op(36, 0).callNative(217).idle();
      run(game);
      assertEquals(42, memory(1));
      assertEquals(5, memory(2));
      assertEquals('e', memory(3));
      assertTrue(memory(4) > 0);
      assertEquals(5, memory(5));
      assertEquals("l|x|2l", text(game, s));
      assertEquals("42".hashCode(), memory(6));
      assertEquals("NDI=", text(game, w));
      assertEquals("l|x|2l", text(game, u));
      assertEquals("||x||", text(game, v));
      assertEquals(2, memory(7));
      assertEquals('2', memory(8));
      assertEquals("42", text(game, t));
   }

   @Test(timeout = 20000)
   public void substringOutOfOrderClearsAndCharAtOutsideGivesZero() throws Exception
   {
      GameFile game = new GameFile();
      int s = string(game, "hello");
      int t = string(game, "abc");
      int empty = string(game, "");
      int x = string(game, "x");
      // charAt 9 past "hello" gives 0, and a substring from 3 down to 1 empties s. Replacing an
      // empty pattern leaves "abc", and the timeout caps the run should that replace not end.
      game.push(s, 9).callNative(221).op(45, 1).push(s, 3, 1).callNative(226).push(s).callNative(211).op(45, 2);
      game.push(t, empty, x).callNative(227).idle();
      run(game);
      assertEquals(0, memory(1));
      assertEquals(0, memory(2));
      assertEquals("abc", text(game, t));
   }

   @Test
   public void textSettingsLabelsAndConstantsComeFromConstantStrings() throws Exception
   {
      GameFile game = new GameFile();
      int s = game.object(0);
      // Natives 60, 63 and 67 set textA, textD with index 3, and the filter. Both "filter" and
      // then "*" leave filtering off.
      game.push(s, 1).callNative(210).push(game.constant("A")).callNative(60);
      game.push(game.constant("D"), 3).callNative(63).push(game.constant("filter")).callNative(67);
      // Native 0xA2 sets the left label and also writes it into s.
      game.push(s, game.constant("left")).callNative(0xA2).push(0, s).callNative(25);
      game.push(game.constant("*")).callNative(67).idle();
      run(game);
      assertEquals("A", GameState.textA);
      assertEquals("D", GameState.textD);
      assertEquals(3, GameState.pendingIndex);
      assertEquals("left", CGame.leftLabel);
      assertEquals("left", text(game, s));
      assertEquals(false, GameState.filterEnabled);
      game = new GameFile();
      s = game.object(0);
      // After native 41 the string table entry behind s's field 14 is null, and filter "x" turns
      // filtering on.
      game.push(s, 1).callNative(210).push(s).op(48, 15).callNative(41).push(game.constant("x")).callNative(67).idle();
      run(game);
      assertEquals(true, GameState.filterEnabled);
      assertEquals(null, VmRuntime.strings[memory(game.field(s, 14))]);
   }

   @Test
   public void assertionIsReportedOnSystemErr() throws Exception
   {
      GameFile game = new GameFile();
      // Native 3 prints "Assertion:" and then the text on its own line.
      game.push(string(game, "broken")).callNative(3).idle();
      assertTrue(errors(game).contains("Assertion:\nbroken"));
   }

   @Test
   public void deviceAndApplicationInformation() throws Exception
   {
      GameFile game = new GameFile();
      int id = game.object(0);
      int name = game.object(0);
      int value = game.object(0);
      int missing = game.object(0);
      int platform = game.object(0);
      game.push(id, 1).callNative(210).push(name, 1).callNative(210).push(value, 1).callNative(210);
      game.push(missing, 1).callNative(210).push(platform, 1).callNative(210);
      game.push(id).callNative(10).push(platform).callNative(15);
      // Native 44 looks up MIDlet-Name in the descriptor and gives 1 and "Game". An unknown key
      // gives 0 and an empty string.
      game.push(name, game.constant("MIDlet-Name")).callNative(216).push(name, value).callNative(44).op(45, 1);
      game.push(missing, game.constant("No-Such")).callNative(216).push(missing, missing).callNative(44).op(45, 2);
      // Native 43 gives 0x1901 and native 13 gives -1. Earlier, native 10 left id empty and native
      // 15 copied microedition.platform.
      game.callNative(43).op(45, 3).callNative(13).op(45, 4).idle();
      run(game);
      assertEquals("", text(game, id));
      assertEquals(System.getProperty("microedition.platform"), text(game, platform));
      assertEquals(1, memory(1));
      assertEquals("Game", text(game, value));
      assertEquals(0, memory(2));
      assertEquals("", text(game, missing));
      assertEquals(0x1901, memory(3));
      assertEquals(-1, memory(4));
   }
}
