/*
 * Turns key events into keyMap entries through one of two tables, and records the last pressed key
 * code for CGame.frame to deliver. A key's position in the chosen table plus one is its keyMap
 * index, so Canvas.UP under table 0 sets keyMap[1].
 */
import javax.microedition.lcdui.Canvas;

/**
 * Key state: keyMap[n] is 1 while key n is held (1 up, 2 down, 3 left, 4 right, 5 fire).
 */
class KeyMapper
{
   public static int[] keyMap = new int[8];
   public static int lastKey;
   public static int frameMs;
   public static int frameRate = 20;
   public static int waitBase;
   public static int waitTarget;
   private static int table;
   private static final int[] ACTIONS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
   private static final int[] KEYPAD = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5};

   // Table 0 maps the canvas game actions, table 1 the keypad keys 2, 8, 4, 6 and 5.
   public static boolean setMapping(int t)
   {
      if (t != 0 && t != 1)
      {
         return false;
      }
      table = t;
      return true;
   }

   public static void keyPressed(int keyCode, int gameAction)
   {
      set(keyCode, gameAction, 1);
      // Stored even for unmapped keys, so scripts receive every press.
      lastKey = keyCode;
   }

   public static void keyReleased(int keyCode, int gameAction)
   {
      set(keyCode, gameAction, 0);
   }

   private static void set(int keyCode, int gameAction, int held)
   {
      int[] keys = table == 0 ? ACTIONS : KEYPAD;
      // Table 0 compares the game action and table 1 the raw key code; a key matching neither
      // leaves keyMap unchanged.
      int key = table == 0 ? gameAction : keyCode;
      for (int i = 0; i < keys.length; i++)
      {
         if (keys[i] == key)
         {
            keyMap[i + 1] = held;
         }
      }
   }
}
