/*
 * Builds a game in memory for tests and for the example. Bytecode is appended through chained op,
 * push and jump calls. Functions, constants and objects are kept in lists, and their indexes
 * become the numbers and handles the script uses. bytes() writes every section in the order
 * VmRuntime.load reads them; load() feeds the result to the runtime and write() saves it to a
 * file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Writes game files in the format VmRuntime.load reads. Objects get 80 fields, field n at word
 * n + 1 (fieldOffsets[n] = n + 1); word 0 holds the class index.
 */
class GameFile
{
   static final int FIELDS = 80;
   ByteArrayOutputStream code = new ByteArrayOutputStream();
   Vector functions = new Vector();
   int[][] classes = new int[0][];
   int[] instances = new int[0];
   Vector constants = new Vector();
   int[] globals = new int[0];
   Vector memory = new Vector();
   Vector bases = new Vector();
   int stackSize = 256;
   String tileImage = "";
   int[] tiles = new int[0];
   int[] map = {0, 0, 0, 0, 0, 0};
   boolean usePageB;
   boolean usePageC;
   String[] sounds = new String[0];

   GameFile()
   {
      // Object 0 is made first, so later objects start at handle 1 and 0 stays the null handle and
      // the object that runs the entry function.
      object(0);
   }

   int pc()
   {
      return code.size();
   }

   // Appends an opcode and its operand bytes.
   GameFile op(int opcode, int... operands)
   {
      // ByteArrayOutputStream.write keeps only the low 8 bits, so operands may be negative or
      // wider; op32 relies on this for its shifted parts.
      code.write(opcode);
      for (int i = 0; i < operands.length; i++)
      {
         code.write(operands[i]);
      }
      return this;
   }

   GameFile op32(int opcode, int value)
   {
      return op(opcode, value, value >> 8, value >> 16, value >> 24);
   }

   // Appends a little-endian word.
   GameFile word(int value)
   {
      code.write(value);
      code.write(value >> 8);
      code.write(value >> 16);
      code.write(value >> 24);
      return this;
   }

   /**
    * Each value becomes opcode 84 with a 32-bit operand, five bytes in all.
    */
   GameFile push(int... values)
   {
      for (int i = 0; i < values.length; i++)
      {
         op32(84, values[i]);
      }
      return this;
   }

   // A 32-bit jump or conditional jump (29, 32, 35) to target.
   GameFile jump(int opcode, int target)
   {
      // The offset counts from the end of the five-byte instruction: at pc 10, a jump to 0 gets
      // -15.
      return op32(opcode, target - (pc() + 5));
   }

   // Yields forever.
   GameFile idle()
   {
      // end is taken before the yield, so the jump lands back on op(144) and the script yields
      // each time it resumes.
      int end = pc();
      return op(144).jump(29, end);
   }

   // A function; returns its index.
   int function(int flags, int entryPc, int savedArgs, int frameSize)
   {
      functions.addElement(new int[] {flags, entryPc, savedArgs, frameSize});
      return functions.size() - 1;
   }

   // Calls native id through a native function entry.
   GameFile callNative(int id)
   {
      // Native entries have flags 4 and keep the native id in entryPc; every call adds a fresh
      // entry, so the function table grows with each native call written.
      return call(function(4, id, 0, 0));
   }

   GameFile call(int function)
   {
      // The function index goes out as two bytes, low byte first.
      return op(64, function, function >> 8);
   }

   // Raw handle of a constant string.
   int constant(String text)
   {
      constants.addElement(text);
      // Index + 2, matching VmRuntime.stringOf, which keeps 0 and 1 for no constant.
      return constants.size() + 1;
   }

   // A new object of the class with FIELDS fields; returns its handle.
   int object(int classIndex)
   {
      // The base is the current memory length, so objects lie one after another, each with its
      // class index as word 0.
      bases.addElement(new Integer(memory.size()));
      memory.addElement(new Integer(classIndex));
      for (int i = 0; i < FIELDS; i++)
      {
         memory.addElement(new Integer(0));
      }
      return bases.size() - 1;
   }

   int field(int handle, int field)
   {
      return ((Integer)bases.elementAt(handle)).intValue() + 1 + field;
   }

   void set(int handle, int field, int value)
   {
      memory.setElementAt(new Integer(value), field(handle, field));
   }

   byte[] bytes(int entryFunction) throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      data.writeInt(code.size());
      data.write(code.toByteArray());
      // fieldOffsets[n] = n + 1 skips word 0, the class index.
      data.writeInt(FIELDS);
      for (int i = 0; i < FIELDS; i++)
      {
         data.writeInt(i + 1);
      }
      data.writeInt(functions.size());
      for (int i = 0; i < functions.size(); i++)
      {
         int[] f = (int[])functions.elementAt(i);
         data.writeByte(f[0]);
         data.writeInt(f[1]);
         data.writeInt(f[2]);
         data.writeInt(f[3]);
      }
      data.writeInt(classes.length);
      for (int i = 0; i < classes.length; i++)
      {
         ints(data, classes[i]);
      }
      ints(data, instances);
      data.writeInt(constants.size());
      for (int i = 0; i < constants.size(); i++)
      {
         data.writeUTF((String)constants.elementAt(i));
      }
      ints(data, globals);
      ints(data, values(memory));
      ints(data, values(bases));
      data.writeInt(entryFunction);
      data.writeInt(stackSize);
      data.writeUTF(tileImage);
      data.writeInt(tiles.length / 4);
      for (int i = 0; i < tiles.length; i++)
      {
         data.writeInt(tiles[i]);
      }
      // map holds width, height, stride, rows and the x and y origin, in the order load reads
      // them.
      for (int i = 0; i < map.length; i++)
      {
         data.writeInt(map[i]);
      }
      data.writeBoolean(usePageB);
      data.writeBoolean(usePageC);
      data.writeInt(sounds.length);
      for (int i = 0; i < sounds.length; i++)
      {
         data.writeUTF(sounds[i]);
      }
      return out.toByteArray();
   }

   // Loads the game with the code from pc 0 as the entry function of object 0.
   void load() throws Exception
   {
      // The entry function is added last, with savedArgs 1 and a frame size of 8, which CallTest's
      // stack check counts on; every load() or write() adds one more entry.
      VmRuntime.load(new ByteArrayInputStream(bytes(function(0, 0, 1, 8))));
   }

   void write(String path) throws Exception
   {
      FileOutputStream out = new FileOutputStream(path);
      out.write(bytes(function(0, 0, 1, 8)));
      out.close();
   }

   // Writes the example game: each frame a filled rectangle and a line of text, then a yield.
   public static void main(String[] args) throws Exception
   {
      GameFile game = new GameFile();
      game.push(0, 0, 128).callNative(0x66);
      game.push(20, 40, 136, 60).callNative(0x68);
      game.push(255, 255, 255).callNative(0x66);
      game.push(game.constant("Hello from the script"), 88, 64, 0, 1).callNative(0x73);
      // Jumps back to pc 0 after each yield, so the drawing repeats.
      game.op(144).jump(29, 0);
      game.write(args[0]);
   }

   private static int[] values(Vector vector)
   {
      int[] values = new int[vector.size()];
      for (int i = 0; i < values.length; i++)
      {
         values[i] = ((Integer)vector.elementAt(i)).intValue();
      }
      return values;
   }

   private static void ints(DataOutputStream data, int[] values) throws Exception
   {
      data.writeInt(values.length);
      for (int i = 0; i < values.length; i++)
      {
         data.writeInt(values[i]);
      }
   }
}
