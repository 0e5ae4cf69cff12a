/*
 * Holds the whole loaded game in static fields, so one game runs at a time. load reads the file in
 * a fixed order, sets up tiles, map pages and sound names, and starts the entry function. The rest
 * gives scripts access to arrays and objects in Memory, to per-object interpreters, and to string
 * slots and constants. A handle picks a base in Memory.bases, and the object's words follow from
 * that base.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The loaded game: bytecode and tables, element access, the interpreters of the objects and the
 * dynamic string slots.
 */
class VmRuntime
{
   public static byte[] bytecode;
   public static int[] fieldOffsets;
   public static CallFrame[] functions;
   public static ClassInfo[] classTable;
   public static Instance[] instances;

   public static char[][] strings;
   public static short[] stringFlags;
   public static short[] stringOwners;
   public static short[] stringSizes;
   public static byte[][] byteBuffers;

   /**
    * Slots may be null after releaseObject; interpreterCount counts used slots, null ones
    * included, and is reset only by load.
    */
   public static ScriptInterpreter[] interpreters = new ScriptInterpreter[0];
   public static int interpreterCount;
   public static ScriptInterpreter eventInterpreter;
   public static int timeBase;
   public static int activeIndex;
   /**
    * The key handler function, -1 for none.
    */
   public static int target = -1;

   private static String[] constants;
   private static int[] globals;
   private static int stackSize;

   /**
    * Reads a game file (see README) and starts its entry function for object 0.
    */
   public static void load(InputStream in) throws IOException
   {
      // Sections follow each other with no markers, so this read order must match the writer
      // exactly (GameFile.bytes in the tests writes it).
      DataInputStream data = new DataInputStream(in);
      bytecode = new byte[data.readInt()];
      data.readFully(bytecode);
      fieldOffsets = readInts(data);
      functions = new CallFrame[data.readInt()];
      for (int i = 0; i < functions.length; i++)
      {
         functions[i] = new CallFrame();
         functions[i].flags = data.readByte();
         functions[i].entryPc = data.readInt();
         functions[i].savedArgs = data.readInt();
         functions[i].frameSize = data.readInt();
      }
      classTable = new ClassInfo[data.readInt()];
      for (int i = 0; i < classTable.length; i++)
      {
         classTable[i] = new ClassInfo();
         classTable[i].vtable = readInts(data);
      }
      instances = new Instance[data.readInt()];
      for (int i = 0; i < instances.length; i++)
      {
         instances[i] = new Instance();
         instances[i].classIndex = data.readInt();
      }
      constants = new String[data.readInt()];
      for (int i = 0; i < constants.length; i++)
      {
         constants[i] = data.readUTF();
      }
      globals = readInts(data);
      Memory.memory = readInts(data);
      Memory.bases = readInts(data);
      int entry = data.readInt();
      stackSize = data.readInt();
      // Cleared before startFunction below, so the entry interpreter takes slot 0.
      interpreters = new ScriptInterpreter[0];
      interpreterCount = 0;
      target = -1;

      String tileImage = data.readUTF();
      int[] rects = new int[data.readInt() * 4];
      for (int i = 0; i < rects.length; i++)
      {
         rects[i] = data.readInt();
      }
      // An empty image path gives a group with no image; the rectangles are read anyway.
      GameState.tileGroup = new TileGroup(tileImage.length() == 0 ? null : Image.createImage(tileImage), rects);

      GameState.mapWidth = data.readInt();
      GameState.mapHeight = data.readInt();
      GameState.mapStride = data.readInt();
      GameState.mapRows = data.readInt();
      GameState.originX = data.readInt();
      GameState.originY = data.readInt();
      GameState.usePageB = data.readBoolean();
      GameState.usePageC = data.readBoolean();
      // Byte page A always exists, and each flag picks one page of a pair: usePageB gives byte
      // page B instead of short page A, and usePageC gives byte page C instead of short page B.
      int cells = GameState.mapStride * GameState.mapRows;
      GameState.bytePageA = new byte[cells];
      if (GameState.usePageB)
      {
         GameState.bytePageB = new byte[cells];
      }
      else
      {
         GameState.shortPageA = new short[cells];
      }
      if (GameState.usePageC)
      {
         GameState.bytePageC = new byte[cells];
      }
      else
      {
         GameState.shortPageB = new short[cells];
      }

      SoundPlayer.names = new String[data.readInt()];
      for (int i = 0; i < SoundPlayer.names.length; i++)
      {
         SoundPlayer.names[i] = data.readUTF();
      }
      // Sound counts as ready only when the file names at least one sound.
      CGame.soundReady = SoundPlayer.names.length > 0;

      eventInterpreter = new ScriptInterpreter(0, 0, 0, stackSize);
      startFunction(0, entry);
   }

   private static int[] readInts(DataInputStream data) throws IOException
   {
      int[] values = new int[data.readInt()];
      for (int i = 0; i < values.length; i++)
      {
         values[i] = data.readInt();
      }
      return values;
   }

   public static int loadGlobal(int i)
   {
      return globals[i];
   }

   // Signed little-endian value of width bytes at address in the bytecode.
   public static int loadValue(int address, int width)
   {
      // Bytes are joined little-endian, then shifted up and back to sign-extend from the top used
      // bit: for width 2 and bytes 0x81 0x80, 0x8081 becomes -32639; width 4 shifts by 0.
      int value = 0;
      for (int i = 0; i < width; i++)
      {
         value |= (bytecode[address + i] & 0xff) << (i * 8);
      }
      int shift = 32 - width * 8;
      return (value << shift) >> shift;
   }

   /**
    * A new array of count elements; word 0 holds count | width << 24. A freed handle is reused,
    * and the words go at the end of memory.
    */
   public static int allocBuffer(int count, int width)
   {
      // The search starts at 1 because handle 0 stands for null (see compareWith); a base of -1
      // marks a free handle, and otherwise one entry is added to bases.
      int handle = 1;
      while (handle < Memory.bases.length && Memory.bases[handle] != -1)
      {
         handle++;
      }
      if (handle == Memory.bases.length)
      {
         int[] bases = new int[handle + 1];
         System.arraycopy(Memory.bases, 0, bases, 0, handle);
         Memory.bases = bases;
      }
      // Memory is copied into an array that is one header word plus count words longer, so each
      // allocation copies all of memory; for length 100, count 3 and width 1, the header at 100 is
      // 0x1000003 and the elements sit at 101 to 103.
      int base = Memory.memory.length;
      int[] memory = new int[base + 1 + count];
      System.arraycopy(Memory.memory, 0, memory, 0, base);
      memory[base] = count | width << 24;
      Memory.memory = memory;
      Memory.bases[handle] = base;
      return handle;
   }

   /**
    * Each element takes a whole word whatever its width; the byte and short accessors cast on both
    * read and write, so setByte with 0x1ff stores -1.
    */
   public static int getByte(int h, int i)
   {
      return (byte)Memory.memory[Memory.bases[h] + 1 + i];
   }

   public static int getShort(int h, int i)
   {
      return (short)Memory.memory[Memory.bases[h] + 1 + i];
   }

   public static int getInt(int h, int i)
   {
      return Memory.memory[Memory.bases[h] + 1 + i];
   }

   public static void setByte(int h, int i, int value)
   {
      Memory.memory[Memory.bases[h] + 1 + i] = (byte)value;
   }

   public static void setShort(int h, int i, int value)
   {
      Memory.memory[Memory.bases[h] + 1 + i] = (short)value;
   }

   public static void setInt(int h, int i, int value)
   {
      Memory.memory[Memory.bases[h] + 1 + i] = value;
   }

   // Element i truncated to width bytes.
   public static int readMemByte(int h, int i, int width)
   {
      int value = getInt(h, i);
      // Width 4 and up must return early: Java masks an int shift to 5 bits, so 1 << 32 is 1 and
      // the mask would be 0. For width 1, the value -1 gives 255.
      if (width >= 4)
      {
         return value;
      }
      return value & ((1 << (width * 8)) - 1);
   }

   public static void copyChars(int h, int start, char[] chars, int len)
   {
      for (int i = 0; i < len; i++)
      {
         chars[i] = (char)getInt(h, start + i);
      }
   }

   // 0 when object h is of the class, -1 otherwise and for null.
   public static int compareWith(int h, int classIndex)
   {
      // Word 0 at an object's base is compared as its class index.
      if (h != 0 && Memory.memory[Memory.bases[h]] == classIndex)
      {
         return 0;
      }
      return -1;
   }

   // First address in [from, to) whose word is needle, or -1.
   public static int searchInt(int needle, int from, int to)
   {
      // from and to are absolute indexes into Memory.memory, not element indexes of a handle.
      for (int i = from; i < to; i++)
      {
         if (Memory.memory[i] == needle)
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * Starts function f for object h. The call returns to the sentinel pc -1, which releases the
    * object. An interpreter the object already has is replaced.
    */
   public static void startFunction(int h, int f)
   {
      ScriptInterpreter interpreter = new ScriptInterpreter(h, -1, 0, stackSize);
      // The handle is pushed before enterFrame, so it lies on the stack below the new frame.
      interpreter.stack[interpreter.sp++] = h;
      interpreter.enterFrame(functions[f]);
      int slot = -1;
      // The slot is chosen in three passes: the interpreter this object already has, else the
      // first null slot, else a new slot at the end, with the array growing by 8 when full.
      for (int i = 0; i < interpreterCount && slot == -1; i++)
      {
         if (interpreters[i] != null && interpreters[i].objectId == h)
         {
            slot = i;
         }
      }
      for (int i = 0; i < interpreterCount && slot == -1; i++)
      {
         if (interpreters[i] == null)
         {
            slot = i;
         }
      }
      if (slot == -1)
      {
         if (interpreterCount == interpreters.length)
         {
            ScriptInterpreter[] grown = new ScriptInterpreter[interpreterCount + 8];
            System.arraycopy(interpreters, 0, grown, 0, interpreterCount);
            interpreters = grown;
         }
         slot = interpreterCount++;
      }
      interpreters[slot] = interpreter;
   }

   public static void setTarget(int f)
   {
      target = f;
   }

   // Removes the interpreters of object h and frees it.
   public static void releaseObject(int h)
   {
      // Matching slots are nulled rather than removed, so the indexes of other interpreters stay
      // put.
      for (int i = 0; i < interpreterCount; i++)
      {
         if (interpreters[i] != null && interpreters[i].objectId == h)
         {
            interpreters[i] = null;
         }
      }
      Memory.releaseObject(h);
   }

   public static void dropHandle(int h)
   {
      releaseObject(h);
   }

   // Stores a box into fields 71 to 74 of object h.
   public static void setBounds(int h, int x, int y, int width, int height)
   {
      // fieldOffsets turns a field number into a word offset from the base; with GameFile's
      // layout, field 71 lands at base + 72.
      Memory.memory[Memory.bases[h] + fieldOffsets[71]] = x;
      Memory.memory[Memory.bases[h] + fieldOffsets[72]] = y;
      Memory.memory[Memory.bases[h] + fieldOffsets[73]] = width;
      Memory.memory[Memory.bases[h] + fieldOffsets[74]] = height;
   }

   public static void refreshAll()
   {
      GameState.refresh();
   }

   public static String getString(int slot)
   {
      char[] chars = strings[slot];
      if (chars == null)
      {
         return "";
      }
      // The trailing 0 that setString adds is dropped here; an empty slot reads as "".
      return new String(chars, 0, chars.length - 1);
   }

   // Stores the text with one trailing 0; null stores "".
   public static void setString(int slot, String text)
   {
      if (text == null)
      {
         text = "";
      }
      char[] chars = new char[text.length() + 1];
      text.getChars(0, text.length(), chars, 0);
      strings[slot] = chars;
   }

   public static void freeString(int slot)
   {
      strings[slot] = null;
   }

   // Raw handle i + 2 is constant i; 0 is null.
   public static String stringOf(int raw)
   {
      // Raw 0 and 1 both give ""; GameFile.constant returns index + 2, so the first constant is
      // raw 2.
      if (raw < 2)
      {
         return "";
      }
      return constants[raw - 2];
   }
}
