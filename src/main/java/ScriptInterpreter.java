/*
 * Executes a compact stack-machine bytecode, read from VmRuntime.bytecode, for one script object,
 * and implements the numbered native functions that scripts call. run() fetches an opcode, decodes
 * its little-endian operands and acts on the int stack, on the shared Memory.memory heap (objects
 * are located through Memory.bases) and on VmRuntime tables. Calls go through enterFrame(), which
 * either builds a frame on this interpreter's stack or hands a flagged function to
 * executeNative(); ids of 200 and above go on to executeExtendedNative(). pc, sp, frameBase and
 * stack persist between calls, so when run() returns on a yield opcode or a stopping native, the
 * next run() continues from the saved pc. Helper methods manage the growable slot tables for
 * images, strings and byte buffers held in GameState and VmRuntime.
 */
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one script's execution state. The static fields are shared by all instances.
 */
class ScriptInterpreter
{
   /**
    * When true, logMessage() prints crash reports to standard output. Otherwise they reach only
    * GameState.reportCrash().
    */
   public static boolean debugMode = false;

   /**
    * Index into VmRuntime.bytecode of the next byte to read. run() advances it while decoding
    * operands, and branches add signed offsets to it.
    */
   public int pc;
   /**
    * Index of the first free stack cell, so the top value is stack[sp - 1]. Pushes write
    * stack[sp++] and pops read stack[--sp].
    */
   public int sp;
   /**
    * Index in stack of local slot 0 of the current frame. The three cells below it hold the saved
    * return pc, the caller's frameBase and the argument count, and the arguments lie below those,
    * as enterFrame() lays them out.
    */
   public int frameBase;
   /**
    * Handle of the object this interpreter runs for. A value of 0 skips the visibility check in
    * run(). Native 37 and opcode 74 stop the script when they release this handle.
    */
   public int objectId;
   public int argCount;
   public boolean halted;
   /**
    * One array holds the operands, frame headers, arguments and locals of every nested call.
    * Indexing past either end throws, and run() turns the throw into a crash report.
    */
   public int[] stack;

   /**
    * Address and value of the opcode being executed, kept so that crash reports can name them.
    * Both are reset to -1 on each entry to run().
    */
   int lastPc;
   int lastOpcode;

   /**
    * Created on first use by native 600 and then shared by every interpreter.
    */
   public static BoundsCalculator geometry;

   public ScriptInterpreter(int objectId, int entryPc, int argCount, int stackSize)
   {
      // Starts with an empty stack and frameBase 0, with no frame header, so the entry code's
      // local slots index from stack[0].
      pc = entryPc;
      sp = 0;
      frameBase = 0;
      this.argCount = argCount;
      this.objectId = objectId;
      stack = new int[stackSize];
   }

   // Interprets bytecode for this object until the script returns or yields.
   public void run()
   {
      // Reset so that a crash before the first fetch reports -1 rather than values left from an
      // earlier run.
      lastPc = -1;
      lastOpcode = -1;
      try
      {
         // An object with a non-zero handle may be skipped before any bytecode runs, depending on
         // a state field of that object.
         if (objectId != 0)
         {
            int base = Memory.bases[objectId];
            int state = Memory.memory[base + VmRuntime.fieldOffsets[42]];
            // State 1 gates on visibility. The object's stored box (min and max X, min and max Y)
            // is compared with the clip rectangle, and the script does not run when the box lies
            // wholly outside it. A box that only touches a clip edge still runs, because only
            // strict comparisons reject it.
            if (state == 1)
            {
               int minX = Memory.memory[base + VmRuntime.fieldOffsets[43]];
               int maxX = Memory.memory[base + VmRuntime.fieldOffsets[44]];
               int minY = Memory.memory[base + VmRuntime.fieldOffsets[45]];
               int maxY = Memory.memory[base + VmRuntime.fieldOffsets[46]];
               if (maxX < GameState.clipX || maxY < GameState.clipY
                  || minX > GameState.clipX + GameState.clipWidth
                  || minY > GameState.clipY + GameState.clipHeight)
               {
                  return;
               }
            }
            else if (state == 2)
            {
               // State 2 skips the script entirely. pc is left untouched, so a later run() with
               // another state continues where the script stopped.
               return;
            }
         }

         // The loop ends only through a return: the yield opcode, a call or return that reports a
         // stop, dropping this interpreter's own handle, or an exception caught below.
         while (true)
         {
            // Scratch registers shared by all cases. Each case decodes into them before use.
            int operand;
            int second;
            int third;
            int fourth;
            int jump;

            // Opcode bytes are read unsigned, 0 to 255. Operand bytes are read raw, so an operand
            // without & 0xff is a signed byte from -128 to 127. Multi-byte operands are
            // little-endian with only the top byte left signed, which gives a signed result.
            int opcode = VmRuntime.bytecode[pc++] & 0xff;
            // Recorded after pc has advanced, so lastPc is pc - 1, the opcode's own address.
            lastOpcode = opcode;
            lastPc = pc - 1;
            switch (opcode)
            {
               // Opcode 0 does nothing.
               case 0:
                  break;
               // Binary arithmetic pops the right operand and overwrites the left one in place, so
               // the stack shrinks by one. For example, 7 and then 2 under opcode 2 leave 5.
               case 1:
                  sp--;
                  stack[sp - 1] += stack[sp];
                  break;
               case 2:
                  sp--;
                  stack[sp - 1] -= stack[sp];
                  break;
               case 3:
                  sp--;
                  stack[sp - 1] *= stack[sp];
                  break;
               // Integer division truncates toward zero, so -7 and 2 give -3 here and -1 under
               // opcode 5. A zero divisor throws ArithmeticException, which the outer handler
               // turns into a crash report.
               case 4:
                  sp--;
                  stack[sp - 1] /= stack[sp];
                  break;
               case 5:
                  sp--;
                  stack[sp - 1] %= stack[sp];
                  break;
               // Negation, increment and decrement change the top value in place without moving
               // sp.
               case 6:
                  stack[sp - 1] *= -1;
                  break;
               case 7:
                  stack[sp - 1] += 1;
                  break;
               case 8:
                  stack[sp - 1] -= 1;
                  break;
               // Changes a local directly. The signed byte index allows negative offsets, which
               // reach the frame header and arguments below frameBase.
               case 9:
                  operand = VmRuntime.bytecode[pc++];
                  stack[frameBase + operand] += 1;
                  break;
               case 10:
                  operand = VmRuntime.bytecode[pc++];
                  stack[frameBase + operand] -= 1;
                  break;
               case 11:
                  sp--;
                  stack[sp - 1] &= stack[sp];
                  break;
               case 12:
                  sp--;
                  stack[sp - 1] |= stack[sp];
                  break;
               case 13:
                  sp--;
                  stack[sp - 1] ^= stack[sp];
                  break;
               case 14:
                  stack[sp - 1] = ~stack[sp - 1];
                  break;
               // Shift counts come from the stack, and Java uses only their low five bits, so a
               // count of 33 shifts by 1. Opcode 16 keeps the sign and opcode 17 fills with zeros.
               case 15:
                  sp--;
                  stack[sp - 1] = stack[sp - 1] << stack[sp];
                  break;
               case 16:
                  sp--;
                  stack[sp - 1] = stack[sp - 1] >> stack[sp];
                  break;
               case 17:
                  sp--;
                  stack[sp - 1] = stack[sp - 1] >>> stack[sp];
                  break;
               // Comparisons replace their two operands with 1 or 0, so the conditional jumps only
               // need to test for zero.
               case 18:
                  sp--;
                  stack[sp - 1] = (stack[sp - 1] == stack[sp]) ? 1 : 0;
                  break;
               case 19:
                  sp--;
                  stack[sp - 1] = (stack[sp - 1] != stack[sp]) ? 1 : 0;
                  break;
               case 20:
                  sp--;
                  stack[sp - 1] = (stack[sp - 1] < stack[sp]) ? 1 : 0;
                  break;
               case 21:
                  sp--;
                  stack[sp - 1] = (stack[sp - 1] > stack[sp]) ? 1 : 0;
                  break;
               case 22:
                  sp--;
                  stack[sp - 1] = (stack[sp - 1] <= stack[sp]) ? 1 : 0;
                  break;
               case 23:
                  sp--;
                  stack[sp - 1] = (stack[sp - 1] >= stack[sp]) ? 1 : 0;
                  break;
               // Logical not maps 0 to 1 and every other value to 0.
               case 24:
                  stack[sp - 1] = (stack[sp - 1] == 0) ? 1 : 0;
                  break;
               // Both operands are already evaluated, so these logical and/or opcodes do not
               // short-circuit. They only normalise the result to 0 or 1.
               case 25:
                  sp--;
                  stack[sp - 1] = (stack[sp - 1] != 0 && stack[sp] != 0) ? 1 : 0;
                  break;
               case 26:
                  sp--;
                  stack[sp - 1] = (stack[sp - 1] != 0 || stack[sp] != 0) ? 1 : 0;
                  break;
               // Jumps occupy five bytes: the offset field is padded to four bytes, so after
               // reading a one- or two-byte offset pc skips the rest before adding it. The offset
               // is relative to the end of the instruction. A jump at 100 with byte -10 reads up
               // to 102, pads to 105 and lands at 95.
               case 27:
                  jump = VmRuntime.bytecode[pc++];
                  pc += 3;
                  pc += jump;
                  break;
               case 28:
                  jump = VmRuntime.bytecode[pc++] & 0xff | VmRuntime.bytecode[pc++] << 8;
                  pc += 2;
                  pc += jump;
                  break;
               // All four offset bytes are consumed by decoding, so no padding step is needed.
               case 29:
                  jump = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                  pc += jump;
                  break;
               // Conditional jumps always pop the condition. Opcodes 30 to 32 branch when it is 0.
               // The fall-through path adds 4 to step over the unread operand field, so both paths
               // treat the instruction as five bytes long.
               case 30:
                  if (stack[--sp] == 0)
                  {
                     jump = VmRuntime.bytecode[pc++];
                     pc += 3;
                     pc += jump;
                  }
                  else
                  {
                     pc += 4;
                  }
                  break;
               case 31:
                  if (stack[--sp] == 0)
                  {
                     jump = VmRuntime.bytecode[pc++] & 0xff | VmRuntime.bytecode[pc++] << 8;
                     pc += 2;
                     pc += jump;
                  }
                  else
                  {
                     pc += 4;
                  }
                  break;
               case 32:
                  if (stack[--sp] == 0)
                  {
                     jump = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                        | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                     pc += jump;
                  }
                  else
                  {
                     pc += 4;
                  }
                  break;
               // Opcodes 33 to 35 mirror 30 to 32 but branch when the popped value is non-zero.
               case 33:
                  if (stack[--sp] != 0)
                  {
                     jump = VmRuntime.bytecode[pc++];
                     pc += 3;
                     pc += jump;
                  }
                  else
                  {
                     pc += 4;
                  }
                  break;
               case 34:
                  if (stack[--sp] != 0)
                  {
                     jump = VmRuntime.bytecode[pc++] & 0xff | VmRuntime.bytecode[pc++] << 8;
                     pc += 2;
                     pc += jump;
                  }
                  else
                  {
                     pc += 4;
                  }
                  break;
               case 35:
                  if (stack[--sp] != 0)
                  {
                     jump = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                        | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                     pc += jump;
                  }
                  else
                  {
                     pc += 4;
                  }
                  break;
               // Pushes a local by signed 8-bit index. Opcode 37 does the same with a signed
               // 16-bit index.
               case 36:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + operand];
                  break;
               case 37:
                  operand = VmRuntime.bytecode[pc++] & 0xff | VmRuntime.bytecode[pc++] << 8;
                  stack[sp++] = stack[frameBase + operand];
                  break;
               // Opcodes 38 and 39 pop into a local. Opcode 40 clears a local to 0 without
               // touching the stack.
               case 38:
                  operand = VmRuntime.bytecode[pc++];
                  stack[frameBase + operand] = stack[--sp];
                  break;
               case 39:
                  operand = VmRuntime.bytecode[pc++] & 0xff | VmRuntime.bytecode[pc++] << 8;
                  stack[frameBase + operand] = stack[--sp];
                  break;
               case 40:
                  operand = VmRuntime.bytecode[pc++];
                  stack[frameBase + operand] = 0;
                  break;
               // Multiply-accumulate on the top three values. With 5, 3 and 4 on top (4 topmost),
               // the result is 5 + 3 * 4 = 17, and sp drops by two.
               case 41:
                  stack[sp - 3] += stack[sp - 2] * stack[sp - 1];
                  sp -= 2;
                  break;
               // Opcodes 42 to 44 push a word of Memory.memory at an absolute address. The address
               // is given as an unsigned byte, an unsigned 16-bit value or a full 32-bit value.
               case 42:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[operand];
                  break;
               case 43:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  stack[sp++] = Memory.memory[operand];
                  break;
               case 44:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                  stack[sp++] = Memory.memory[operand];
                  break;
               // Opcodes 45 to 47 pop the top value and store it at an absolute Memory.memory
               // address, with the same three operand widths.
               case 45:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[operand] = stack[--sp];
                  break;
               case 46:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  Memory.memory[operand] = stack[--sp];
                  break;
               case 47:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                  Memory.memory[operand] = stack[--sp];
                  break;
               // Field load. The top value is an object handle, Memory.bases maps it to the
               // object's first word, and the unsigned operand is the field's word offset. The
               // handle is replaced by the field value.
               case 48:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + operand];
                  break;
               case 49:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + operand];
                  break;
               // A field store expects the handle on top and the value beneath it, and pops both.
               case 50:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[stack[sp - 1]] + operand] = stack[sp - 2];
                  sp -= 2;
                  break;
               case 51:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  Memory.memory[Memory.bases[stack[sp - 1]] + operand] = stack[sp - 2];
                  sp -= 2;
                  break;
               // Opcodes 52 to 55 address fields of the current frame's first argument, found at
               // stack[frameBase - argumentCount - 3]. With two arguments and frameBase 20, that
               // is stack[15]. The combined opcodes below use the same expression for the
               // receiver.
               case 52:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand];
                  break;
               case 53:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand];
                  break;
               // Receiver stores pop the value from the top. The receiver itself is not on the
               // operand stack.
               case 54:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand] = stack[sp - 1];
                  sp--;
                  break;
               case 55:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand] = stack[sp - 1];
                  sp--;
                  break;
               // Element reads expect the array handle below the index. Both are replaced by the
               // element that VmRuntime.getByte, getShort or getInt returns.
               case 56:
                  stack[sp - 2] = VmRuntime.getByte(stack[sp - 2], stack[sp - 1]);
                  sp--;
                  break;
               case 57:
                  stack[sp - 2] = VmRuntime.getShort(stack[sp - 2], stack[sp - 1]);
                  sp--;
                  break;
               case 58:
                  stack[sp - 2] = VmRuntime.getInt(stack[sp - 2], stack[sp - 1]);
                  sp--;
                  break;
               case 59:
                  // Three-operand helpers take (stack[sp-2], stack[sp-1], stack[sp-3]), so the
                  // third argument is pushed first. Native 234 calls setByte as (handle, index,
                  // value), which makes the push order value, handle, index.
                  VmRuntime.setByte(stack[sp - 2], stack[sp - 1], stack[sp - 3]);
                  sp -= 3;
                  break;
               case 60:
                  VmRuntime.setShort(stack[sp - 2], stack[sp - 1], stack[sp - 3]);
                  sp -= 3;
                  break;
               case 61:
                  VmRuntime.setInt(stack[sp - 2], stack[sp - 1], stack[sp - 3]);
                  sp -= 3;
                  break;
               // Replaces an object handle with the low 24 bits of the object's first word. The
               // foreach opcodes 145 to 147 read the same bits as the element count.
               case 62:
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]]] & 0xffffff;
                  break;
               case 63:
                  // Calls through functions[] by an unsigned index, 0 to 255 here and 0 to 65535
                  // in opcode 64. A true result from enterFrame means a native asked to stop, so
                  // run() returns at once.
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (enterFrame(VmRuntime.functions[operand]))
                  {
                     return;
                  }
                  break;
               case 64:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  if (enterFrame(VmRuntime.functions[operand]))
                  {
                     return;
                  }
                  break;
               // Virtual call. The top value is an argument count n, popped first, and the
               // receiver is then n + 1 cells below the new top. With sp 10 and 2 on top, sp
               // becomes 9 and the receiver is stack[6]. The receiver object's first word indexes
               // classTable, and that class's vtable maps the operand to a function index.
               case 65:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  try
                  {
                     if (enterFrame(VmRuntime.functions[VmRuntime.classTable[
                        Memory.memory[Memory.bases[stack[--sp - 1 - stack[sp]]]]].vtable[operand]]))
                     {
                        return;
                     }
                  }
                  catch (Throwable t)
                  {
                     // A failure while resolving or entering this call is reported here. The loop
                     // then carries on with the next instruction instead of leaving run() as the
                     // outer handler does.
                     String crash = "crash in callVirtual function:" + "\nex=" + t.toString();
                     crash = crash + "\nPC=" + Integer.toHexString(lastPc);
                     crash = crash + "\nRMCObjId=" + objectId;
                     crash = crash + "\ndetectProbs=Off";
                     crash = crash + "\nStack=" + sp + "/" + stack.length;
                     logMessage(crash);
                     GameState.reportCrash(500000, crash);
                  }
                  break;
               // Same lookup with a 16-bit vtable index, but without the local handler, so
               // failures reach the outer crash report.
               case 66:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  if (enterFrame(VmRuntime.functions[VmRuntime.classTable[
                     Memory.memory[Memory.bases[stack[--sp - 1 - stack[sp]]]]].vtable[operand]]))
                  {
                     return;
                  }
                  break;
               // Opcodes 67 and 68 read the receiver from the top without popping a count. Its
               // first word indexes VmRuntime.instances, and the class comes from that entry's
               // classIndex.
               case 67:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (enterFrame(VmRuntime.functions[VmRuntime.classTable[
                     VmRuntime.instances[Memory.memory[Memory.bases[stack[sp - 1]]]].classIndex].vtable[operand]]))
                  {
                     return;
                  }
                  break;
               case 68:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  if (enterFrame(VmRuntime.functions[VmRuntime.classTable[
                     VmRuntime.instances[Memory.memory[Memory.bases[stack[sp - 1]]]].classIndex].vtable[operand]]))
                  {
                     return;
                  }
                  break;
               // The three returns differ only in what they leave for the caller: nothing, the
               // callee's top value, or the receiver. Each one stops run() when the saved return
               // pc is negative.
               case 69:
                  if (returnFromFrame())
                  {
                     return;
                  }
                  break;
               case 70:
                  if (returnWithTop())
                  {
                     return;
                  }
                  break;
               case 71:
                  if (returnIndexedValue())
                  {
                     return;
                  }
                  break;
               // Pushes VmRuntime.loadGlobal() of an unsigned 8-bit or 16-bit index.
               case 72:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = VmRuntime.loadGlobal(operand);
                  break;
               case 73:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  stack[sp++] = VmRuntime.loadGlobal(operand);
                  break;
               // Pops a handle and drops it. When the handle is this interpreter's own object,
               // run() returns right after the drop.
               case 74:
                  operand = stack[--sp];
                  if (operand == objectId)
                  {
                     VmRuntime.dropHandle(operand);
                     return;
                  }
                  VmRuntime.dropHandle(operand);
                  break;
               // Opcodes 75 to 77 pop an element count and push a new buffer handle from
               // VmRuntime.allocBuffer, with element sizes of 1, 2 and 4.
               case 75:
                  operand = stack[--sp];
                  stack[sp++] = VmRuntime.allocBuffer(operand, 1);
                  break;
               case 76:
                  operand = stack[--sp];
                  stack[sp++] = VmRuntime.allocBuffer(operand, 2);
                  break;
               case 77:
                  operand = stack[--sp];
                  stack[sp++] = VmRuntime.allocBuffer(operand, 4);
                  break;
               case 78:
                  Memory.releaseObject(stack[--sp]);
                  break;
               // Opcodes 79 to 81 push VmRuntime.loadValue of a 32-bit operand, with sizes 1, 2
               // and 4.
               case 79:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                  stack[sp++] = VmRuntime.loadValue(operand, 1);
                  break;
               case 80:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                  stack[sp++] = VmRuntime.loadValue(operand, 2);
                  break;
               case 81:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                  stack[sp++] = VmRuntime.loadValue(operand, 4);
                  break;
               // Constant pushes: signed 8-bit, signed 16-bit and 32-bit. Opcode 83 with bytes
               // 0xFE 0xFF pushes -2.
               case 82:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = operand;
                  break;
               case 83:
                  operand = VmRuntime.bytecode[pc++] & 0xff | VmRuntime.bytecode[pc++] << 8;
                  stack[sp++] = operand;
                  break;
               case 84:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                  stack[sp++] = operand;
                  break;
               // Sign-extends the low byte of the top value. 0x1FF keeps 0xFF, whose top bit is
               // set, and becomes -1, while 0x17F becomes 127.
               case 85:
                  operand = stack[sp - 1] & 0xff;
                  if ((operand & 0x80) != 0)
                  {
                     operand |= 0xffffff00;
                  }
                  stack[sp - 1] = operand;
                  break;
               // The 16-bit form: 0x18000 keeps 0x8000 and becomes -32768.
               case 86:
                  operand = stack[sp - 1] & 0xffff;
                  if ((operand & 0x8000) != 0)
                  {
                     operand |= 0xffff0000;
                  }
                  stack[sp - 1] = operand;
                  break;
               // Leaves the top value unchanged when VmRuntime.compareWith against the unsigned
               // operand returns zero or more. It replaces the value with 0 when the result is
               // negative.
               case 88:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (VmRuntime.compareWith(stack[sp - 1], operand) < 0)
                  {
                     stack[sp - 1] = 0;
                  }
                  break;
               case 89:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  if (VmRuntime.compareWith(stack[sp - 1], operand) < 0)
                  {
                     stack[sp - 1] = 0;
                  }
                  break;
               case 90:
                  // switch table: count, then (value, offset) pairs
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                  // The value is popped before the table is scanned. A matching entry's offset is
                  // relative to the end of that entry, not of the table. With entries (5, 20) and
                  // (9, 40) and a value of 9, the first entry's offset is skipped with pc += 4,
                  // and pc lands 40 bytes past the end of the second entry. With no match, pc ends
                  // just after the table and execution continues there.
                  int caseValue = stack[--sp];
                  for (int i = 0; i < operand; i++)
                  {
                     if ((VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                           | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24) == caseValue)
                     {
                        int offset = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                           | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;
                        pc += offset;
                        break;
                     }
                     pc += 4;
                  }
                  break;
               // Pushes 1 in place of the top value when VmRuntime.compareWith against the operand
               // returns zero or more, and 0 otherwise.
               case 91:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  int comp = VmRuntime.compareWith(stack[sp - 1], operand);
                  stack[sp - 1] = (comp >= 0) ? 1 : 0;
                  break;
               case 92:
                  operand = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8;
                  int compWide = VmRuntime.compareWith(stack[sp - 1], operand);
                  stack[sp - 1] = (compWide >= 0) ? 1 : 0;
                  break;
               // Opcode 93 drops the top value and 94 duplicates it.
               case 93:
                  sp--;
                  break;
               case 94:
                  stack[sp] = stack[sp - 1];
                  sp++;
                  break;
               // Opcodes 95 to 97 push four, three or two signed byte constants, in operand order.
               case 95:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = operand;
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = second;
                  third = VmRuntime.bytecode[pc++];
                  stack[sp++] = third;
                  fourth = VmRuntime.bytecode[pc++];
                  stack[sp++] = fourth;
                  break;
               case 96:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = operand;
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = second;
                  third = VmRuntime.bytecode[pc++];
                  stack[sp++] = third;
                  break;
               case 97:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = operand;
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = second;
                  break;
               // Opcodes 98 to 143 fuse two or three of the simpler loads and stores into one
               // dispatch. Each operand keeps the width and signedness of the opcode it replaces:
               // locals and constants use signed bytes, while field offsets and global addresses
               // use unsigned bytes.
               case 98:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + second];
                  break;
               // Follows two fields in a row. The first field of the handle on top is itself taken
               // as a handle, and that handle's second field replaces the top.
               case 99:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + operand];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + second];
                  break;
               // Reads two receiver fields, looking the receiver up once.
               case 100:
                  operand = stack[frameBase - stack[frameBase - 1] - 3];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[operand] + second];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[operand] + third];
                  break;
               // Pushes a constant and then treats it as an object handle, so this reads a field
               // of a fixed handle.
               case 101:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = operand;
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + second];
                  break;
               // Opcodes 102 to 104 push a signed byte constant followed by a local, a global word
               // or a receiver field.
               case 102:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = operand;
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + second];
                  break;
               case 103:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = operand;
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[second];
                  break;
               case 104:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = operand;
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + second];
                  break;
               // Opcodes 105 to 108 start by pushing a local. They then push a constant, replace
               // the local with a field of the handle it holds, or push a global word or receiver
               // field after it.
               case 105:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = second;
                  break;
               case 106:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + operand];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + second];
                  break;
               case 107:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + operand];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[second];
                  break;
               case 108:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + operand];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + second];
                  break;
               // Opcodes 109 to 112 replace the top handle with one of its fields and then push a
               // constant, a local, a global word or a receiver field.
               case 109:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = second;
                  break;
               case 110:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + second];
                  break;
               case 111:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + operand];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[second];
                  break;
               case 112:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp - 1] = Memory.memory[Memory.bases[stack[sp - 1]] + operand];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + second];
                  break;
               // Opcodes 113 to 116 push a global word and then a constant, a local or a receiver
               // field. Opcode 114 instead uses the global word as a handle and pushes one of its
               // fields.
               case 113:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = second;
                  break;
               case 114:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[second] + third];
                  break;
               case 115:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + second];
                  break;
               case 116:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[operand];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + second];
                  break;
               // Opcodes 117 to 120 push a receiver field followed by a constant, a local or a
               // global word. Opcode 118 instead dereferences the receiver field as a handle.
               case 117:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = second;
                  break;
               case 118:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[second] + third];
                  break;
               case 119:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + second];
                  break;
               case 120:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[second];
                  break;
               // Stores a signed byte constant into a local. The value operand comes before the
               // slot operand.
               case 121:
                  operand = VmRuntime.bytecode[pc++];
                  second = VmRuntime.bytecode[pc++];
                  stack[frameBase + second] = operand;
                  break;
               // Pops a value into a field of the object whose handle is the signed byte constant.
               case 122:
                  operand = VmRuntime.bytecode[pc++];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[operand] + second] = stack[--sp];
                  break;
               // Opcodes 123 and 124 store a constant directly into a receiver field or a global
               // word without touching the stack.
               case 123:
                  operand = VmRuntime.bytecode[pc++];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + second] = operand;
                  break;
               case 124:
                  operand = VmRuntime.bytecode[pc++];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[second] = operand;
                  break;
               // Opcodes 125 to 128 pop a handle and copy one of its fields to a local, a receiver
               // field or a global word. Opcode 126 instead treats that field as a second handle
               // and pops the value stored beneath the first handle into the second handle's
               // field.
               case 125:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[Memory.bases[stack[--sp]] + operand];
                  third = VmRuntime.bytecode[pc++];
                  stack[frameBase + third] = second;
                  break;
               case 126:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[Memory.bases[stack[--sp]] + operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[second] + third] = stack[--sp];
                  break;
               case 127:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[Memory.bases[stack[--sp]] + operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + third] = second;
                  break;
               case 128:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[Memory.bases[stack[--sp]] + operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[third] = second;
                  break;
               // Opcodes 129 to 132 copy a local into another local, a receiver field or a global
               // word. Opcode 130 instead uses the local as a handle and pops a value into its
               // field.
               case 129:
                  operand = VmRuntime.bytecode[pc++];
                  second = stack[frameBase + operand];
                  third = VmRuntime.bytecode[pc++];
                  stack[frameBase + third] = second;
                  break;
               case 130:
                  operand = VmRuntime.bytecode[pc++];
                  second = stack[frameBase + operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[second] + third] = stack[--sp];
                  break;
               case 131:
                  operand = VmRuntime.bytecode[pc++];
                  second = stack[frameBase + operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + third] = second;
                  break;
               case 132:
                  operand = VmRuntime.bytecode[pc++];
                  second = stack[frameBase + operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[third] = second;
                  break;
               // Opcodes 133 to 136 do the same starting from a global word, with 135 using it as
               // a handle.
               case 133:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[third] = second;
                  break;
               case 134:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[operand];
                  third = VmRuntime.bytecode[pc++];
                  stack[frameBase + third] = second;
                  break;
               case 135:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[second] + third] = stack[--sp];
                  break;
               case 136:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + third] = second;
                  break;
               // Stores the top value into the first local and replaces it with the second local.
               // When both operands name the same slot, the result is a plain copy with sp
               // unchanged, which the first branch does in one step.
               case 137:
                  operand = VmRuntime.bytecode[pc++];
                  second = VmRuntime.bytecode[pc++];
                  if (second == operand)
                  {
                     stack[frameBase + second] = stack[sp - 1];
                  }
                  else
                  {
                     stack[frameBase + operand] = stack[--sp];
                     stack[sp++] = stack[frameBase + second];
                  }
                  break;
               // Opcodes 138 to 143 push three values in one step, mixing locals, receiver fields
               // and signed byte constants. Opcode 143 dereferences a receiver field as a handle
               // before pushing its constant.
               case 138:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + operand];
                  second = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + second];
                  third = VmRuntime.bytecode[pc++];
                  stack[sp++] = third;
                  break;
               case 139:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = second;
                  third = VmRuntime.bytecode[pc++];
                  stack[sp++] = third;
                  break;
               case 140:
                  operand = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + second];
                  third = VmRuntime.bytecode[pc++];
                  stack[sp++] = third;
                  break;
               case 141:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = second;
                  third = VmRuntime.bytecode[pc++];
                  stack[sp++] = third;
                  break;
               case 142:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand];
                  second = VmRuntime.bytecode[pc++];
                  stack[sp++] = stack[frameBase + second];
                  third = VmRuntime.bytecode[pc++];
                  stack[sp++] = third;
                  break;
               case 143:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  second = Memory.memory[Memory.bases[stack[frameBase - stack[frameBase - 1] - 3]] + operand];
                  third = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = Memory.memory[Memory.bases[second] + third];
                  fourth = VmRuntime.bytecode[pc++];
                  stack[sp++] = fourth;
                  break;
               // Yields. run() returns with pc already past this opcode, so the next call to run()
               // continues with the following instruction.
               case 144:
                  return;

               case 145:
               {
                  // iterate to the next non-zero element, or jump past the loop when done
                  jump = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;

                  // The loop state sits in the top five cells: the array handle at sp - 5, an
                  // upper index at sp - 4, the next index at sp - 2 and a local slot number at sp
                  // - 1. The cell at sp - 3 is not read here. A negative index starts at 0, and
                  // the upper index is capped at the array length.
                  int objHandle = stack[sp - 5];
                  int count = Memory.memory[Memory.bases[objHandle]] & 0xffffff;
                  int limit = stack[sp - 4];
                  int index = stack[sp - 2];
                  int localSlot = stack[sp - 1];

                  if (index < 0)
                  {
                     index = 0;
                  }
                  if (limit > count)
                  {
                     limit = count;
                  }

                  while (true)
                  {
                     // The jump offset is relative to the end of the four-byte operand.
                     if (index >= limit)
                     {
                        pc += jump;
                        break;
                     }
                     // Take elements 0, 7, 0, 9 starting at index 0. The first pass stores 7 in
                     // the local and leaves index 2, the second pass stores 9 and leaves 4, and
                     // the third pass jumps.
                     int element = VmRuntime.getInt(objHandle, index);
                     index++;
                     if (element != 0)
                     {
                        stack[frameBase + localSlot] = element;
                        break;
                     }
                  }

                  // Written back even after the jump, so the stored index holds the clamped value.
                  stack[sp - 2] = index;
                  break;
               }

               // Opcodes 146 and 147 walk the same five-cell state without skipping zeros. Each
               // step assigns the element at the clamped index to the local and adds one to the
               // stored index.
               case 146:
               {
                  jump = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;

                  int objHandle = stack[sp - 5];
                  int count = Memory.memory[Memory.bases[objHandle]] & 0xffffff;
                  int limit = stack[sp - 4];
                  int index = stack[sp - 2];
                  int localSlot = stack[sp - 1];

                  if (index < 0)
                  {
                     index = 0;
                  }
                  if (limit > count)
                  {
                     limit = count;
                  }

                  if (index >= limit)
                  {
                     pc += jump;
                  }
                  else
                  {
                     int element = VmRuntime.getInt(objHandle, index);
                     stack[frameBase + localSlot] = element;
                     stack[sp - 2]++;
                  }
                  break;
               }

               case 147:
               {
                  jump = VmRuntime.bytecode[pc++] & 0xff | (VmRuntime.bytecode[pc++] & 0xff) << 8
                     | (VmRuntime.bytecode[pc++] & 0xff) << 16 | VmRuntime.bytecode[pc++] << 24;

                  int objHandle = stack[sp - 5];
                  int count = Memory.memory[Memory.bases[objHandle]] & 0xffffff;
                  int limit = stack[sp - 4];
                  int index = stack[sp - 2];
                  int localSlot = stack[sp - 1];

                  if (index < 0)
                  {
                     index = 0;
                  }
                  if (limit > count)
                  {
                     limit = count;
                  }

                  if (index >= limit)
                  {
                     pc += jump;
                  }
                  else
                  {
                     int element = VmRuntime.getInt(objHandle, index);
                     stack[frameBase + localSlot] = element;
                     stack[sp - 2]++;
                  }
                  break;
               }

               // Discards the five loop cells once iteration is over.
               case 148:
                  sp -= 5;
                  break;
               // Pushes an unsigned byte, 0 to 255, unlike the signed opcode 82.
               case 149:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = operand;
                  break;
               // Pushes the same unsigned byte three times.
               case 150:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = operand;
                  stack[sp++] = operand;
                  stack[sp++] = operand;
                  break;
               // Opcodes 151 to 154 push locals 0 to 3, and 155 to 158 pop into them, with no
               // operand byte.
               case 151:
                  stack[sp++] = stack[frameBase];
                  break;
               case 152:
                  stack[sp++] = stack[frameBase + 1];
                  break;
               case 153:
                  stack[sp++] = stack[frameBase + 2];
                  break;
               case 154:
                  stack[sp++] = stack[frameBase + 3];
                  break;
               case 155:
                  stack[frameBase] = stack[--sp];
                  break;
               case 156:
                  stack[frameBase + 1] = stack[--sp];
                  break;
               case 157:
                  stack[frameBase + 2] = stack[--sp];
                  break;
               case 158:
                  stack[frameBase + 3] = stack[--sp];
                  break;
               // Pushes the last argument, which enterFrame() leaves just below the three header
               // cells.
               case 159:
                  stack[sp++] = stack[frameBase - 4];
                  break;
               // Pushes local 0 followed by a 0.
               case 160:
                  stack[sp++] = stack[frameBase];
                  stack[sp++] = 0;
                  break;
               case 161:
                  stack[sp++] = 0;
                  break;
               case 162:
                  stack[sp++] = 1;
                  break;
               // Opcode 163 jumps forward only. Its byte is unsigned, 0 to 255, with the same
               // padding and end-relative offset as opcode 27. Opcode 164 is the conditional form
               // and branches on zero.
               case 163:
                  jump = VmRuntime.bytecode[pc++] & 0xff;
                  pc += 3;
                  pc += jump;
                  break;
               case 164:
                  if (stack[--sp] == 0)
                  {
                     jump = VmRuntime.bytecode[pc++] & 0xff;
                     pc += 3;
                     pc += jump;
                  }
                  else
                  {
                     pc += 4;
                  }
                  break;
               case 165:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  // Banked call: the unsigned byte picks an entry in the selected block of 256.
                  // Opcode 167 with byte 5 calls functions[768 + 5] = functions[773].
                  if (enterFrame(VmRuntime.functions[operand + 256]))
                  {
                     return;
                  }
                  break;
               case 166:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (enterFrame(VmRuntime.functions[operand + 512]))
                  {
                     return;
                  }
                  break;
               case 167:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (enterFrame(VmRuntime.functions[operand + 768]))
                  {
                     return;
                  }
                  break;
               case 168:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (enterFrame(VmRuntime.functions[operand + 1024]))
                  {
                     return;
                  }
                  break;
               case 169:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (enterFrame(VmRuntime.functions[operand + 1280]))
                  {
                     return;
                  }
                  break;
               case 170:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (enterFrame(VmRuntime.functions[operand + 1536]))
                  {
                     return;
                  }
                  break;
               case 171:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (enterFrame(VmRuntime.functions[operand + 1792]))
                  {
                     return;
                  }
                  break;
               case 172:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  if (enterFrame(VmRuntime.functions[operand + 2048]))
                  {
                     return;
                  }
                  break;
               // Pushes the unsigned byte plus a bank base, so opcode 174 with byte 5 pushes 517.
               case 173:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = operand + 256;
                  break;
               case 174:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = operand + 512;
                  break;
               case 175:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = operand + 768;
                  break;
               case 176:
                  operand = VmRuntime.bytecode[pc++] & 0xff;
                  stack[sp++] = operand + 1024;
                  break;
               // An unknown opcode is reported but does not stop the loop. Only its opcode byte
               // has been consumed, so the next byte is fetched as an opcode.
               default:
                  System.err.println("did not find opcode " + opcode);
                  GameState.showError("undefined OpCode called: " + opcode);
                  break;
            }
         }
      }
      catch (Throwable t)
      {
         // Any Throwable inside the loop, such as an out-of-range stack or memory index, ends this
         // run() with a crash report naming the last opcode and its address. pc stays wherever
         // decoding had reached.
         String crash = "crash in interpreter:" + "\nex=" + t.toString();
         crash = crash + "\nPC=" + Integer.toHexString(lastPc);
         crash = crash + "\nOpcode=" + lastOpcode;
         crash = crash + "\nObjId=" + objectId;
         crash = crash + "\nStack=" + sp + "/" + stack.length;
         // Marks the report when the failing interpreter is the shared event interpreter.
         if (this == VmRuntime.eventInterpreter)
         {
            crash = crash + "\ncrash in event obj";
         }
         logMessage(crash);
         GameState.reportCrash(500000, crash);
      }
   }

   // Runs a native function; returns true when the script must stop.
   public boolean executeNative(int id)
   {
      // Ids from 200 up go to the extended table, whose handler never asks run() to stop.
      if (id >= 200)
      {
         return executeExtendedNative(id);
      }

      // Each native pops its arguments in reverse of the order the script pushed them, and pushes
      // at most one result. Every case returns from inside the switch except 48.
      try
      {
         int addr;
         int value;
         int handle;
         int h;
         int w;
         String text;
         switch (id)
         {
            // Natives 1 and 2 take their argument off the stack and do nothing further with it.
            case 1:
               addr = stack[--sp];
               return false;
            case 2:
               addr = stack[--sp];
               int textHandle = Memory.memory[Memory.bases[addr] + VmRuntime.fieldOffsets[14]];
               return false;
            // Sends the message from the object's string slot to GameState.reportCrash as an
            // assertion with code -1, then lets the script continue.
            case 3:
               addr = stack[--sp];
               int msgHandle = Memory.memory[Memory.bases[addr] + VmRuntime.fieldOffsets[14]];
               int len = VmRuntime.strings[msgHandle].length;
               text = "Assertion:\n" + VmRuntime.getString(msgHandle);
               GameState.reportCrash(-1, text);
               return false;
            // Selects a key mapping table. A rejected selection is only logged.
            case 5:
               if (!KeyMapper.setMapping(stack[--sp]))
               {
                  System.err.println("set_key_mapping: invalid mapping table selected");
               }
               return false;
            // Translates a key code through KeyMapper.keyMap and pushes the result.
            case 6:
               value = stack[--sp];
               stack[sp++] = KeyMapper.keyMap[value];
               return false;
            // Pushes a random value from 0 to 65535 by keeping the low 16 bits.
            case 7:
               stack[sp++] = GameState.random.nextInt() & 0xffff;
               return false;
            // Requests exit. While GameState.exitDepth is positive, the exit is deferred: the
            // depth is cleared, exitPending is set and the script continues. Otherwise exit code 0
            // is set, CGame.running is cleared and true ends run().
            case 8:
               GameState.exitRequested = true;
               if (GameState.exitDepth > 0)
               {
                  GameState.exitDepth = 0;
                  GameState.exitPending = true;
                  return false;
               }
               GameState.exitCode = 0;
               CGame.running = false;
               return true;
            // Copies CGame.lastX, lastY and lastZ into three fields of the object passed.
            case 9:
            {
               addr = stack[--sp];
               int x = CGame.lastX;
               int y = CGame.lastY;
               int z = CGame.lastZ;
               Memory.memory[Memory.bases[addr] + VmRuntime.fieldOffsets[11]] = x;
               Memory.memory[Memory.bases[addr] + VmRuntime.fieldOffsets[12]] = y;
               Memory.memory[Memory.bases[addr] + VmRuntime.fieldOffsets[13]] = z;
               return false;
            }
            // Writes the device identifier from getImei(), which may be empty, into the object's
            // string slot.
            case 10:
               addr = stack[--sp];
               handle = Memory.memory[Memory.bases[addr] + VmRuntime.fieldOffsets[14]];
               text = getImei();
               System.err.println("device ID: " + text);
               VmRuntime.setString(handle, text);
               return false;
            // Pops, in order, the name object, the text object, the maximum size and the
            // constraints. A name handle of 0 gives an empty name.
            case 11:
               try
               {
                  int nameObj = stack[--sp];
                  int textObj = stack[--sp];
                  int maxSize = stack[--sp];
                  int constraints = stack[--sp];
                  // The string's slot is passed negated to beginGame().
                  int negatedSlot = -Memory.memory[Memory.bases[textObj] + VmRuntime.fieldOffsets[14]];
                  if (nameObj == 0)
                  {
                     CGame.gameName = "";
                  }
                  else
                  {
                     CGame.gameName = VmRuntime.getString(Memory.memory[Memory.bases[nameObj] + VmRuntime.fieldOffsets[14]]);
                  }

                  // waitingInput is set before beginGame() starts the input screen. The loop that
                  // follows holds this thread until other code clears the flag, rearming
                  // KeyMapper.waitTarget every 50 ms. Any exception in this native is swallowed
                  // and the script continues.
                  GameState.waitingInput = true;
                  CGame.beginGame(negatedSlot, maxSize, constraints);

                  // block until the input screen is closed
                  while (GameState.waitingInput)
                  {
                     KeyMapper.waitTarget = KeyMapper.waitBase + 2;
                     try
                     {
                        Thread.sleep(50);
                     }
                     catch (Exception ignore)
                     {
                     }
                  }
               }
               catch (Exception ex)
               {
               }
               return false;
            // Natives 12 to 15 fill string slots with fixed text or system property text, or push
            // -1.
            case 12:
               addr = stack[--sp];
               handle = Memory.memory[Memory.bases[addr] + VmRuntime.fieldOffsets[14]];
               VmRuntime.setString(handle, "getPlatformVersion not supported");
               return false;
            case 13:
               stack[sp++] = -1;
               return false;
            case 14:
               stack[sp++] = -1;
               return false;
            case 15:
               addr = stack[--sp];
               handle = Memory.memory[Memory.bases[addr] + VmRuntime.fieldOffsets[14]];
               text = System.getProperty("microedition.platform");
               VmRuntime.setString(handle, text);
               return false;
            case 19:
            case 20:
            case 21:
            case 22:
            {
               // Arguments come off in reverse push order: the script pushes dest first and the
               // height last.
               int height = stack[--sp];
               int width = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               int dest = stack[--sp];
               VmRuntime.setBounds(dest, x, y, width, height);
               return false;

            }
            // Pops a string object and then an index. Index 0 sets the left label, 1 sets the
            // right label, and other indexes are ignored.
            case 25:
               addr = stack[--sp];
               handle = stack[--sp];
               text = readString(addr, false);
               switch (handle)
               {
                  case 0:
                     CGame.leftLabel = text;
                     return false;
                  case 1:
                     CGame.rightLabel = text;
                     return false;
               }
               return false;
            case 26:
               addr = stack[--sp];
               handle = Memory.memory[Memory.bases[addr] + VmRuntime.fieldOffsets[14]];
               text = System.getProperty("microedition.locale");
               VmRuntime.setString(handle, text);
               return false;
            case 27:
               stack[sp++] = 0;
               return false;
            // Stores KeyMapper.frameMs, which native 31 reads back.
            case 30:
               KeyMapper.frameMs = stack[--sp];
               return false;
            // Pushes the stored frame period. When that is 0 or negative, it pushes 1000 /
            // frameRate instead, so a rate of 20 gives 50.
            case 31:
               value = KeyMapper.frameMs;
               if (value <= 0)
               {
                  value = 1000 / KeyMapper.frameRate;
               }
               stack[sp++] = value;
               return false;
            // Any non-zero argument pauses.
            case 32:
               value = stack[--sp];
               GameState.paused = (value != 0);
               return false;
            case 33:
               stack[sp++] = VmRuntime.interpreterCount;
               return false;
            // Pushes the object handle of the interpreter at the given index. It pushes 0 when the
            // index is out of range or the entry is null.
            case 34:
               value = stack[--sp];
               handle = 0;
               if (value >= 0 && value < VmRuntime.interpreterCount)
               {
                  ScriptInterpreter other = VmRuntime.interpreters[value];
                  if (other != null)
                  {
                     handle = other.objectId;
                  }
               }
               stack[sp++] = handle;
               return false;
            case 35:
               stack[sp++] = GameState.sceneId;
               return false;
            case 36:
               // Popped in reverse, so the script pushes needle, from and to in that order.
               int to = stack[--sp];
               int from = stack[--sp];
               int needle = stack[--sp];
               value = VmRuntime.searchInt(needle, from, to);
               stack[sp++] = value;
               return false;
            // Releases an object. Releasing this interpreter's own object returns true, so run()
            // stops at once.
            case 37:
               value = stack[--sp];
               if (value == objectId)
               {
                  VmRuntime.releaseObject(value);
                  return true;
               }
               VmRuntime.releaseObject(value);
               return false;
            case 38:
               value = stack[--sp];
               VmRuntime.setTarget(value);
               return false;
            case 39:
               stack[sp++] = VmRuntime.timeBase;
               return false;
            case 40:
               value = stack[--sp];
               VmRuntime.activeIndex = value;
               return false;
            case 41:
               value = stack[--sp];
               VmRuntime.freeString(value);
               return false;
            case 42:
               value = stack[--sp];
               KeyMapper.lastKey = value;
               return false;
            case 43:
               stack[sp++] = 0x1901;
               return false;
            // Looks up an application property. The name object is pushed first and the target
            // string object second. The value, or an empty string, goes into the target, and 1 is
            // pushed when the property was found, 0 otherwise.
            case 44:
               int targetObj = stack[--sp];
               int nameObj = stack[--sp];
               value = 0;
               int dest = Memory.memory[Memory.bases[targetObj] + VmRuntime.fieldOffsets[14]];
               text = readString(nameObj, false);
               String result = CGame.midlet.getAppProperty(text);
               if (result != null)
               {
                  VmRuntime.setString(dest, result);
                  value = 1;
               }
               else
               {
                  VmRuntime.setString(dest, "");
               }
               stack[sp++] = value;
               return false;
            // Unsupported natives still pop all their arguments, so the script's stack stays
            // balanced.
            case 45:
               int d = stack[--sp];
               int c = stack[--sp];
               int b = stack[--sp];
               int a = stack[--sp];
               int e = stack[--sp];
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            case 46:
               int arg = stack[--sp];
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            // Pushes this interpreter's object handle, or 0 when called from the event
            // interpreter.
            case 47:
               handle = 0;
               if (this != VmRuntime.eventInterpreter)
               {
                  handle = objectId;
               }
               stack[sp++] = handle;
               return false;
            // The only case that leaves the switch by break. After popping its argument it reaches
            // the return true below and stops run().
            case 48:
               sp--;
               break;
            // Pops a value and then an object reference, and passes them to
            // VmRuntime.startFunction with the reference first.
            case 49:
               value = stack[--sp];
               int objRef = stack[--sp];
               VmRuntime.startFunction(objRef, value);
               return false;
            // Combines a position object with a shape object prepared by native 0x9B. The shape's
            // left and top offsets are added to the position, and the shape's width and height are
            // copied, into four fields of the target. With position (100, 40) and offsets (-8,
            // -16), the box starts at (92, 24).
            case 50:
            {
               int shapeObj = stack[--sp];
               int boundsTarget = stack[--sp];
               int positionObj = stack[--sp];
               int left = Memory.memory[Memory.bases[positionObj] + VmRuntime.fieldOffsets[47]] + Memory.memory[Memory.bases[shapeObj] + VmRuntime.fieldOffsets[5]];
               int top = Memory.memory[Memory.bases[positionObj] + VmRuntime.fieldOffsets[48]] + Memory.memory[Memory.bases[shapeObj] + VmRuntime.fieldOffsets[6]];
               int width = Memory.memory[Memory.bases[shapeObj] + VmRuntime.fieldOffsets[3]];
               int height = Memory.memory[Memory.bases[shapeObj] + VmRuntime.fieldOffsets[4]];
               Memory.memory[Memory.bases[boundsTarget] + VmRuntime.fieldOffsets[71]] = left;
               Memory.memory[Memory.bases[boundsTarget] + VmRuntime.fieldOffsets[72]] = top;
               Memory.memory[Memory.bases[boundsTarget] + VmRuntime.fieldOffsets[73]] = width;
               Memory.memory[Memory.bases[boundsTarget] + VmRuntime.fieldOffsets[74]] = height;
               return false;
            }
            // Natives 60 to 69 store strings into GameState text fields, converting the popped
            // value with VmRuntime.stringOf. Native 63 first pops a pending index.
            case 60:
               value = stack[--sp];
               GameState.textA = VmRuntime.stringOf(value);
               return false;
            case 61:
               value = stack[--sp];
               GameState.textB = VmRuntime.stringOf(value);
               return false;
            case 62:
               value = stack[--sp];
               GameState.textC = VmRuntime.stringOf(value);
               return false;
            case 63:
               value = stack[--sp];
               GameState.pendingIndex = value;
               value = stack[--sp];
               GameState.textD = VmRuntime.stringOf(value);
               return false;
            case 65:
               value = stack[--sp];
               GameState.textE = VmRuntime.stringOf(value);
               return false;
            case 66:
               value = stack[--sp];
               GameState.textF = VmRuntime.stringOf(value);
               return false;
            // A value of "*" clears the active filter and disables filtering. Any other value
            // enables filtering and requests a redraw.
            case 67:
               value = stack[--sp];
               GameState.textG = VmRuntime.stringOf(value);
               if (GameState.textG.equals("*"))
               {
                  GameState.activeFilter = null;
                  GameState.filterEnabled = false;
               }
               else
               {
                  GameState.redrawNeeded = true;
                  GameState.filterEnabled = true;
               }
               return false;
            case 68:
               value = stack[--sp];
               GameState.textH = VmRuntime.stringOf(value);
               return false;
            case 69:
               value = stack[--sp];
               GameState.textI = VmRuntime.stringOf(value);
               return false;
            // Pops right, bottom, left and top and keeps them as shorts, so values outside -32768
            // to 32767 wrap. boxFlag is cleared and boxSet records that a box was given.
            case 0x46:
               int boxRight = stack[--sp];
               int boxBottom = stack[--sp];
               int boxLeft = stack[--sp];
               int boxTop = stack[--sp];
               GameState.boxLeft = (short)boxLeft;
               GameState.boxTop = (short)boxTop;
               GameState.boxBottom = (short)boxBottom;
               GameState.boxRight = (short)boxRight;
               GameState.boxFlag = false;
               GameState.boxSet = true;
               return false;
            // Stores a string, a position and alignment flags for later drawing.
            case 0x47:
               int atFlags = stack[--sp];
               int atY = stack[--sp];
               int atX = stack[--sp];
               int textObj = stack[--sp];
               GameState.textString = readString(textObj, false);
               GameState.textX = atX;
               GameState.textY = atY;
               GameState.textAlign = atFlags;
               return false;
            // Stores tile metrics as shorts and marks the tiles dirty.
            case 0x48:
               int tileSize = stack[--sp];
               int tileH = stack[--sp];
               int tileW = stack[--sp];
               GameState.tileSize = (short)tileSize;
               GameState.tileH = (short)tileH;
               GameState.tileW = (short)tileW;
               GameState.tilesDirty = true;
               return false;
            // Natives 0x49 and 0x4A take the same seven arguments, and the text is read in raw
            // form through stringOf.
            case 0x49:
               GameState.scrollH = stack[--sp];
               GameState.scrollW = stack[--sp];
               GameState.scrollFlag = (stack[--sp] != 0);
               GameState.scrollBase = stack[--sp];
               GameState.scrollY = stack[--sp];
               GameState.scrollX = stack[--sp];
               GameState.scrollText = readString(stack[--sp], true);
               return false;
            case 0x4A:
               GameState.scrollH = stack[--sp];
               GameState.scrollW = stack[--sp];
               GameState.scrollFlag = (stack[--sp] != 0);
               GameState.scrollBase = stack[--sp];
               GameState.scrollY = stack[--sp];
               GameState.scrollX = stack[--sp];
               GameState.scrollText = readString(stack[--sp], true);
               return false;
            // Pops four flags, each non-zero value meaning true. It then resets the view to 0, 0
            // and refreshes every object through VmRuntime.refreshAll.
            case 0x4B:
               int vScroll = stack[--sp];
               int hScroll = stack[--sp];
               int lockMouse = stack[--sp];
               int curvedTiles = stack[--sp];
               GameState.curvedTiles = (curvedTiles != 0);
               GameState.tilesDirty = (lockMouse != 0);
               GameState.hScroll = (hScroll != 0);
               GameState.vScroll = (vScroll != 0);
               GameState.updateView(0, 0);
               VmRuntime.refreshAll();
               return false;
            case 0x4C:
               value = stack[--sp];
               GameState.pageIndex = value;
               return false;
            case 0x4D:
               value = stack[--sp];
               GameState.frameTick = value;
               return false;
            // Reads the map cell at index x + y * mapStride from the page chosen by id and by the
            // usePageB and usePageC switches. Any exception while reading, such as an index out of
            // range, is caught and leaves 0 as the result.
            case 0x52:

            case 0x54:

            case 0x56:
            {
               int inY = stack[--sp];
               int inX = stack[--sp];
               int depth = inX + inY * GameState.mapStride;
               short cell = 0;
               try
               {
                  switch (id)
                  {
                     case 0x52:
                        cell = GameState.bytePageA[depth];
                        break;

                     case 0x54:
                        if (GameState.usePageB)
                        {
                           cell = GameState.bytePageB[depth];
                        }
                        else
                        {
                           cell = GameState.shortPageA[depth];
                        }
                        break;

                     case 0x56:
                        if (GameState.usePageC)
                        {
                           cell = GameState.bytePageC[depth];
                        }
                        else
                        {
                           cell = GameState.shortPageB[depth];
                        }
                        break;
                  }
               }
               catch (Exception ignored)
               {
               }
               stack[sp++] = cell;
               return false;

            }
            // Pops the value and then y and x, and writes the cell at x + y * mapStride. Writes to
            // the second and third pages also refresh and request a repaint. An index out of range
            // is not caught here, so it reaches the crash report below.
            case 0x53:

            case 0x55:

            case 0x57:
            {
               value = stack[--sp];
               int outY = stack[--sp];
               int outX = stack[--sp];
               int idx = outX + outY * GameState.mapStride;
               switch (id)
               {
                  case 0x53:
                     GameState.bytePageA[idx] = (byte)value;
                     return false;

                  case 0x55:
                     if (GameState.usePageB)
                     {
                        GameState.bytePageB[idx] = (byte)value;
                     }
                     else
                     {
                        GameState.shortPageA[idx] = (short)value;
                     }
                     GameState.refresh();
                     GameState.needsPaint = true;
                     GameState.redrawNeeded = true;
                     return false;

                  case 0x57:
                     if (GameState.usePageC)
                     {
                        GameState.bytePageC[idx] = (byte)value;
                     }
                     else
                     {
                        GameState.shortPageB[idx] = (short)value;
                     }
                     GameState.refresh();
                     GameState.needsPaint = true;
                     GameState.redrawNeeded = true;
                     return false;
               }
               return false;
            }
            // Native 0x58 pushes 0, and 0x59 discards its argument.
            case 0x58:
               stack[sp++] = 0;
               return false;
            case 0x59:
               addr = stack[--sp];
               return false;
            // Pops x and then y of the point to centre on. The view's top-left is that point minus
            // half the view minus 1, clamped to the upper limit first and to 0 last, so a negative
            // limit yields 0. With viewWidth 176 and x 50, left is 50 - 88 - 1 = -39, clamped to
            // 0. The results go to two global words, and scrollTo receives y before x.
            case 0x5B:
            {
               int centerX = stack[--sp];
               int centerY = stack[--sp];
               int left = centerX - (GameState.viewWidth >> 1) - 1;
               int top = centerY - (GameState.viewHeight >> 1) - 1;
               int maxLeft = GameState.mapWidth * GameState.mapHeight - GameState.viewWidth - 1;
               int maxTop = GameState.mapStride * GameState.mapRows - GameState.viewHeight - 1;
               if (left > maxLeft) left = maxLeft;
               if (top > maxTop) top = maxTop;
               if (left < 0) left = 0;
               if (top < 0) top = 0;
               Memory.memory[VmRuntime.fieldOffsets[33]] = left;
               Memory.memory[VmRuntime.fieldOffsets[32]] = top;
               GameState.scrollTo(centerY, centerX);
               return false;
            }
            case 0x5C:
               value = stack[--sp];
               GameState.rotation = value;
               return false;
            case 0x5D:
            {
               int limitBottom = stack[--sp];
               int limitRight = stack[--sp];
               int limitTop = stack[--sp];
               int limitLeft = stack[--sp];
               // negative limits leave the current bound unchanged
               if (limitLeft >= 0)
               {
                  // Limits are scaled by 128 through << 7. A left limit of 3 with mapRows 16 and
                  // originY 8 gives (48 + 8) << 7 = 7168.
                  GameState.boundLeft = (limitLeft * GameState.mapRows + GameState.originY) << 7;
               }
               if (limitRight >= 0)
               {
                  GameState.boundRight = (limitRight * GameState.mapRows - GameState.originY) << 7;
               }
               if (limitTop >= 0)
               {
                  GameState.boundTop = (limitTop * GameState.mapHeight + GameState.originX) << 7;
               }
               if (limitBottom >= 0)
               {
                  GameState.boundBottom = (limitBottom * GameState.mapHeight - GameState.originX) << 7;
               }
               return false;
            }
            // Only span types 0 to 2 are applied. Types 0 and 1 span rows and take the map stride
            // as width, type 2 spans width and takes mapWidth rows, and other types change
            // nothing.
            case 0x5E:
            {
               int spanAnchor = stack[--sp];
               int spanSize = stack[--sp];
               int spanType = stack[--sp];
               if (spanType >= 0 && spanType <= 2)
               {
                  GameState.spanSize = spanSize;
                  GameState.spanMode = spanType;
                  GameState.anchorY = spanAnchor;
                  switch (spanType)
                  {
                     case 0:
                     case 1:
                        GameState.spanRows = spanSize;
                        GameState.spanWidth = GameState.mapStride;
                        break;
                     case 2:
                        GameState.spanWidth = spanSize;
                        GameState.spanRows = GameState.mapWidth;
                        break;
                  }
                  GameState.recalcSpan();
                  GameState.needsPaint = true;
                  GameState.redrawNeeded = true;
               }
               return false;
            }
            // Natives 0x63 and 0x64 are accepted and do nothing.
            case 0x63:
               return false;
            case 0x64:
               return false;
            // Pops blue, green and red, storing each as a short.
            case 0x66:
               value = stack[--sp];
               GameState.colorB = (short)value;
               value = stack[--sp];
               GameState.colorG = (short)value;
               value = stack[--sp];
               GameState.colorR = (short)value;
               return false;
            // The value popped second is passed first.
            case 0x67:
               value = stack[--sp];
               GameState.setBackground(stack[--sp], value);
               return false;
            // Pops x, y, width and height, so the script pushes them in reverse, and maps each id
            // to a draw operation code. drawOp receives them as height, width, y, x. For 0x6C, x
            // and y both 0 clear the fill rectangle instead of drawing.
            case 0x68:

            case 0x69:

            case 0x6A:

            case 0x6B:

            case 0x6C:
            {
               int opX = stack[--sp];
               int opY = stack[--sp];
               int opW = stack[--sp];
               int opH = stack[--sp];
               if (id == 0x6C && opX == 0 && opY == 0)
               {
                  GameState.fillHeight = GameState.fillWidth = GameState.fillY = GameState.fillX = 0;
                  return false;
               }
               int opCode = -1;
               switch (id)
               {
                  case 0x68:
                     opCode = 13;
                     break;
                  case 0x69:
                     opCode = 6;
                     break;
                  case 0x6A:
                     opCode = 7;
                     break;
                  case 0x6B:
                     opCode = 15;
                     break;
                  case 0x6C:
                     opCode = 12;
                     break;
               }
               GameState.drawOp(GameState.mode != 0, opCode, opH, opW, opY, opX);
               return false;

            }
            // Draws the image whose slot is in field 7 of the image object, with alignment 0, 1 or
            // 2 on each axis as drawImageAligned() applies it.
            case 0x6D:
            {
               int alignY = stack[--sp];
               int alignX = stack[--sp];
               int drawY = stack[--sp];
               int drawX = stack[--sp];
               int imageRef = stack[--sp];
               value = Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[7]];
               drawImageAligned(value, drawX, drawY, alignX, alignY);
               return false;
            }
            // Draws a sub-rectangle of an image. A clip rectangle of the requested size is set at
            // the anchored destination on layer 1, and the whole image is drawn shifted so the
            // source point lands on the clip's corner. With destX 100, srcX 32, width 16 and
            // anchor 1, shiftX is 8, the clip starts at 92, and the image is drawn at 100 - 32 - 8
            // = 60, which puts source column 32 at 92. Layer 0 is restored afterwards.
            case 0x6E:
            {
               int anchorV = stack[--sp];
               int anchorH = stack[--sp];
               int clipHeight = stack[--sp];
               int clipWidth = stack[--sp];
               int srcY = stack[--sp];
               int srcX = stack[--sp];
               int destY = stack[--sp];
               int destX = stack[--sp];
               int imageRef = stack[--sp];
               handle = Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[7]];
               int shiftY = 0;
               int shiftX = 0;
               if (anchorH == 2)
               {
                  shiftX = clipWidth;
               }
               else if (anchorH == 1)
               {
                  shiftX = clipWidth >> 1;
               }
               if (anchorV == 2)
               {
                  shiftY = clipHeight;
               }
               else if (anchorV == 1)
               {
                  shiftY = clipHeight >> 1;
               }
               GameState.setDrawLayer(1);
               GameState.drawOp(GameState.mode != 0, 16, destX - shiftX, destY - shiftY, clipWidth, clipHeight);
               drawImageAligned(handle, destX - srcX - shiftX, destY - srcY - shiftY, 0, 0);
               GameState.setDrawLayer(0);
               return false;
            }
            // Draws the tile selection that setSpriteBounds() stored in fields 0 to 2: first tile,
            // count and bit mask.
            case 0x6F:
            {
               int y = stack[--sp];
               int x = stack[--sp];
               handle = stack[--sp];
               drawTiles(Memory.memory[Memory.bases[handle] + VmRuntime.fieldOffsets[0]],
                  Memory.memory[Memory.bases[handle] + VmRuntime.fieldOffsets[1]],
                  x, y,
                  Memory.memory[Memory.bases[handle] + VmRuntime.fieldOffsets[2]]);
               return false;
            }
            // Draws a single tile, passing count 1 and mask 1.
            case 0x70:
            {
               int y = stack[--sp];
               int x = stack[--sp];
               drawTiles(stack[--sp], 1, x, y, 1);
               return false;
            }
            // Native 0x72 takes a string object and passes its slot negated. Native 0x73 takes a
            // value and passes it minus 2. Both use draw operation 3 with -32768 as the extra
            // value.
            case 0x72:
            case 0x73:
            {
               int align = stack[--sp];
               int width = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               int strHandle = stack[--sp];
               if (id == 0x72)
               {
                  strHandle = -Memory.memory[Memory.bases[strHandle] + VmRuntime.fieldOffsets[14]];
               }
               else
               {
                  strHandle -= 2;
               }
               GameState.drawOpExt(GameState.mode != 0, 3, x, y, width, align, strHandle, -32768);
               return false;
            }
            // Natives 0x74 and 0x75 read the string the same way but also pop a value, which is
            // passed to draw operation 4.
            case 0x74:

            case 0x75:
            {
               int align = stack[--sp];
               int width = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               value = stack[--sp];
               int strHandle = stack[--sp];
               if (id == 0x74)
               {
                  strHandle = -Memory.memory[Memory.bases[strHandle] + VmRuntime.fieldOffsets[14]];
               }
               else
               {
                  strHandle -= 2;
               }
               GameState.drawOpExt(GameState.mode != 0, 4, x, y, width, align, strHandle, value);
               return false;
            }
            // Draws the popped value with operation 5 and a format of 0.
            case 0x76:
            {
               int align = stack[--sp];
               int width = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               value = stack[--sp];
               GameState.drawOpExt(GameState.mode != 0, 5, x, y, width, align, 0, value);
               return false;
            }
            case 0x77:
            {
               int align = stack[--sp];
               int width = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               int decimals = stack[--sp];
               int digits = stack[--sp];
               value = stack[--sp];
               // Packs the minimum digits into the low four bits and the decimals above them, so 3
               // digits and 2 decimals give 0x23. More than 15 digits spill into the decimals' bits.
               GameState.drawOpExt(GameState.mode != 0, 5, x, y, width, align, digits | (decimals << 4), value);
               return false;
            }
            // Applies a sprite object's state to its slot in GameState.spriteSlots. Field 18 is
            // the slot, and fields 20 and 21 go to setFrame and frameIndex. Objects of kind 1 in
            // field 19 first pass field 23 and a packed value: the low four bits of field 24
            // shifted up by 12, ORed with field 25. Field 24 = 3 with field 25 = 5 gives 0x3005.
            // Out-of-range slots are ignored.
            case 0x78:
               value = stack[--sp];
               handle = Memory.memory[Memory.bases[value] + VmRuntime.fieldOffsets[18]];
               w = Memory.memory[Memory.bases[value] + VmRuntime.fieldOffsets[20]];
               h = Memory.memory[Memory.bases[value] + VmRuntime.fieldOffsets[21]];
               int spriteArg;
               int spriteBits;
               if (handle >= 0 && handle < GameState.spriteSlots.length)
               {
                  if (Memory.memory[Memory.bases[value] + VmRuntime.fieldOffsets[19]] == 1)
                  {
                     spriteArg = Memory.memory[Memory.bases[value] + VmRuntime.fieldOffsets[23]];
                     spriteBits = Memory.memory[Memory.bases[value] + VmRuntime.fieldOffsets[25]];
                     GameState.setSpriteAt(handle, spriteArg, ((Memory.memory[Memory.bases[value] + VmRuntime.fieldOffsets[24]] & 0x0f) << 12)
                        | spriteBits);
                  }
                  GameState.spriteSlots[handle].setFrame(w);
                  GameState.spriteSlots[handle].frameIndex = h;
                  GameState.activeSlot = (byte)handle;
               }
               return false;
            case 0x79:
            {
               int left = stack[--sp];
               int height = stack[--sp];
               int width = stack[--sp];
               int top = stack[--sp];
               // Right and bottom are exclusive ends. With top -10 and height 5, bottom is -5, so
               // nothing is drawn.
               int right = width + left;
               int bottom = top + height;
               // Draws only when the rectangle overlaps the view.
               if (bottom > 0 && top < GameState.viewHeight && right > 0 && left < GameState.viewWidth)
               {
                  GameState.drawOp(GameState.mode != 0, 14, top, width, bottom, right);
               }
               return false;
            }
            // Natives 0x82 to 0x8D are unsupported and only pop their arguments. Natives 0x84 to
            // 0x87 also push 0 as a result.
            case 0x82:
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            case 0x83:
               value = stack[--sp];
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            case 0x84:

            case 0x85:

            case 0x86:

            case 0x87:
               value = stack[--sp];
               stack[sp++] = 0;
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            // Sets the draw mode. Most draw natives pass mode != 0 as a flag, while 0x90 and the
            // masked-tile helper pass the mode itself.
            case 0x88:
               GameState.mode = stack[--sp];
               return false;
            case 0x89:
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            case 0x8A:
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            case 0x8B:
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            case 0x8C:
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               value = stack[--sp];
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            case 0x8D:
               value = stack[--sp];
               System.err.println("Method " + id + " is not supported on this system.");
               return false;
            // Natives 0x8E and 0x8F pass a rectangle to draw operations 25 and 26.
            case 0x8E:
            {
               int height = stack[--sp];
               int width = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               GameState.drawOp(GameState.mode != 0, 25, x, y, width, height);
               return false;
            }
            case 0x8F:
            {
               int height = stack[--sp];
               int width = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               GameState.drawOp(GameState.mode != 0, 26, x, y, width, height);
               return false;
            }
            // Draws a region of an image object's slot with a transform through drawOp8. The
            // script pushes the image object, source x and y, width, height, transform, then x and
            // y.
            case 0x90:
            {
               int y = stack[--sp];
               int x = stack[--sp];
               int transform = stack[--sp];
               int height = stack[--sp];
               int width = stack[--sp];
               int srcY = stack[--sp];
               int srcX = stack[--sp];
               handle = stack[--sp];
               handle = Memory.memory[Memory.bases[handle] + VmRuntime.fieldOffsets[7]];
               GameState.drawOp8(GameState.mode, handle, srcX, srcY, width, height, transform, x, y);
               return false;
            }
            // Like 0x6F, but with a region, transform and anchors for each tile. Native 0x92 draws
            // a single tile this way.
            case 0x91:
            {
               int anchorY = stack[--sp];
               int anchorX = stack[--sp];
               int transform = stack[--sp];
               int height = stack[--sp];
               int width = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               int arrayHandle = stack[--sp];
               drawMaskedTiles(Memory.memory[Memory.bases[arrayHandle] + VmRuntime.fieldOffsets[0]],
                  Memory.memory[Memory.bases[arrayHandle] + VmRuntime.fieldOffsets[1]],
                  x, y,
                  Memory.memory[Memory.bases[arrayHandle] + VmRuntime.fieldOffsets[2]],
                  width, height, transform, anchorX, anchorY);
               return false;
            }
            case 0x92:
            {
               int anchorY = stack[--sp];
               int anchorX = stack[--sp];
               int transform = stack[--sp];
               int height = stack[--sp];
               int width = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               drawMaskedTiles(stack[--sp], 1, x, y, 1,
                  width, height, transform, anchorX, anchorY);
               return false;
            }
            case 0x93:
               value = stack[--sp];
               Settings.settingValue = value;
               return false;
            // Paints the selected tiles from GameState.tileGroup with a transform. Bit i of the
            // mask enables tile first + i.
            case 0x94:
            {
               int transform = stack[--sp];
               int y = stack[--sp];
               int x = stack[--sp];
               handle = stack[--sp];
               int tile = Memory.memory[Memory.bases[handle] + VmRuntime.fieldOffsets[0]];
               int count = Memory.memory[Memory.bases[handle] + VmRuntime.fieldOffsets[1]];
               int mask = Memory.memory[Memory.bases[handle] + VmRuntime.fieldOffsets[2]];
               for (int i = 0; i < count; i++)
               {
                  if ((mask & 1) == 1)
                  {
                     GameState.tileGroup.paint(tile, x, y, transform);
                  }
                  tile++;
                  mask >>= 1;
               }
               return false;
            }
            case 0x95:
               ImageScaler.flush();
               return false;
            // Publishes a size to two global words. With an image handle, that is the image's
            // width and height. With handle 0 it is the view size, and -1 is passed to
            // setSpriteSource instead of a slot.
            case 0x96:
               handle = stack[--sp];
               value = -1;
               if (handle != 0)
               {
                  value = Memory.memory[Memory.bases[handle] + VmRuntime.fieldOffsets[7]];
                  w = GameState.images[value].getWidth();
                  h = GameState.images[value].getHeight();
                  Memory.memory[VmRuntime.fieldOffsets[39]] = w;
                  Memory.memory[VmRuntime.fieldOffsets[40]] = h;
               }
               else
               {
                  Memory.memory[VmRuntime.fieldOffsets[39]] = GameState.viewWidth;
                  Memory.memory[VmRuntime.fieldOffsets[40]] = GameState.viewHeight;
               }
               GameState.setSpriteSource(value);
               return false;
            // With a flag of 0, a kind 1 sprite's slot is only marked for freeing and the object's
            // fields are left alone. Otherwise, a kind 0 sprite looks up the slot whose slotId
            // equals field 22, and any other kind takes the first empty slot and fills it with a
            // new AnimationPlayer. The slot, or -1, goes to field 18, with frame 0 in field 20 and
            // the frame count in field 21; both are 0 when no slot was found.
            case 0x97:
               int spriteFlag = stack[--sp];
               int spriteObj = stack[--sp];
               int kind = Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[19]];
               w = 0;
               h = 0;
               if (spriteFlag == 0)
               {
                  value = Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[18]];
                  if (kind == 1 && value != -1 && GameState.spriteSlots[value] != null)
                  {
                     GameState.spriteSlots[value].pendingFree = true;
                  }
                  return false;
               }
               int freeSlot;
               if (kind == 0)
               {
                  int imageId = Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[22]];
                  freeSlot = findImageSlot(imageId);
               }
               else
               {
                  freeSlot = findImageSlot(-1);
                  if (freeSlot != -1)
                  {
                     GameState.spriteSlots[freeSlot] = new AnimationPlayer(8, 0, false);
                  }
               }
               if (freeSlot != -1)
               {
                  h = GameState.spriteSlots[freeSlot].getFrameAt(0);
                  w = GameState.spriteSlots[freeSlot].getFrameCount();
               }
               Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[18]] = freeSlot;
               Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[20]] = h;
               Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[21]] = w;
               return false;
            // Pops flags, a maximum frame, a value and the target object. Flag bit 0 sets flip
            // mode bit 0, bit 1 sets flip mode bit 1, and bit 2 requests reverse order, so flags 5
            // give flip mode 1 with reverse.
            case 0x98:
               int spriteFlags = stack[--sp];
               int maxFrame = stack[--sp];
               value = stack[--sp];
               int slotTarget = stack[--sp];
               h = 0;
               w = 0;
               freeSlot = findImageSlot(-1);
               if (freeSlot != -1)
               {
                  boolean flip = (spriteFlags & 1) != 0;
                  boolean rotate = (spriteFlags & 2) != 0;
                  boolean reverse = (spriteFlags & 4) != 0;
                  int flipMode = 0;
                  if (rotate)
                  {
                     flipMode |= 2;
                  }
                  if (flip)
                  {
                     flipMode |= 1;
                  }
                  // try animation sets until the frame count fits
                  int animIndex = 16;
                  GameState.spriteSlots[freeSlot] = new AnimationPlayer(animIndex, flipMode, reverse);
                  // Set 8 is kept even when it does not fit. Field 21 then receives the last frame
                  // index, frameCount - 1, whereas native 0x97 stores the count itself.
                  w = GameState.spriteSlots[freeSlot].getFrameCount() - 1;
                  if (w > maxFrame)
                  {
                     animIndex = 0;
                     GameState.spriteSlots[freeSlot] = new AnimationPlayer(animIndex, flipMode, reverse);
                     w = GameState.spriteSlots[freeSlot].getFrameCount() - 1;
                     if (w > maxFrame)
                     {
                        animIndex = 8;
                        GameState.spriteSlots[freeSlot] = new AnimationPlayer(animIndex, flipMode, reverse);
                        w = GameState.spriteSlots[freeSlot].getFrameCount() - 1;
                     }
                  }
                  h = GameState.spriteSlots[freeSlot].getFrameAt(0);
               }
               // With no empty slot, -1 and two zeros are stored.
               Memory.memory[Memory.bases[slotTarget] + VmRuntime.fieldOffsets[18]] = freeSlot;
               Memory.memory[Memory.bases[slotTarget] + VmRuntime.fieldOffsets[20]] = h;
               Memory.memory[Memory.bases[slotTarget] + VmRuntime.fieldOffsets[21]] = w;
               return false;
            // Re-applies a sprite object's frame fields only when its slot is the active one. Kind
            // 1 sprites set their packed value as 0x78 does and return; other kinds are committed
            // with commitSprite().
            case 0x9A:
               spriteObj = stack[--sp];
               value = Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[18]];
               if (GameState.activeSlot == value)
               {
                  int startFrame = Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[20]];
                  int currentFrame = Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[21]];
                  GameState.spriteSlots[value].setFrame(startFrame);
                  GameState.spriteSlots[value].frameIndex = currentFrame;
                  if (Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[19]] == 1)
                  {
                     spriteArg = Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[23]];
                     spriteBits = Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[25]];
                     GameState.setSpriteAt(value, spriteArg,
                        ((Memory.memory[Memory.bases[spriteObj] + VmRuntime.fieldOffsets[24]] & 0xF) << 12) | spriteBits);
                     return false;
                  }
                  GameState.commitSprite();
               }
               return false;
            // Pops mask, count, first tile and target, and records the selection and its box
            // through setSpriteBounds().
            case 0x9B:
               int boundsMask = stack[--sp];
               int boundsCount = stack[--sp];
               int boundsStart = stack[--sp];
               value = stack[--sp];
               setSpriteBounds(value, boundsStart, boundsCount, boundsMask);
               return false;
            // Natives 0xA0 to 0xA2 subtract 2 from the popped value before querying GameState
            // labels, the same offset that 0x73 applies to drawn text.
            case 0xA0:
               value = stack[--sp] - 2;
               stack[sp++] = GameState.labelWidth(value);
               return false;
            case 0xA1:
               value = stack[--sp] - 2;
               stack[sp++] = GameState.labelHeight(value);
               return false;
            case 0xA2:
               value = stack[--sp] - 2;
               handle = stack[--sp];
               VmRuntime.setString(Memory.memory[Memory.bases[handle] + VmRuntime.fieldOffsets[14]], GameState.labelAt(value));
               return false;
            case 0xA5:
               value = stack[--sp];
               int index = stack[--sp];
               GameState.setFlag(index, value);
               return false;
            case 0xA6:
               stack[sp++] = 1;
               return false;
            // Starts a sound, creating the player on first use. Nothing happens until
            // CGame.soundReady is set.
            case 0xA7:
               int soundId = stack[--sp];
               if (!CGame.soundReady)
               {
                  return false;
               }
               if (CGame.soundPlayer == null)
               {
                  CGame.initSound();
               }
               CGame.soundPlayer.startPlayer(soundId);
               return false;
            // A value of -1 stops every player, and any other value restarts that one. Nothing
            // happens without a ready player.
            case 0xA8:
               int soundVal = stack[--sp];
               if (!CGame.soundReady || CGame.soundPlayer == null)
               {
                  return false;
               }
               if (soundVal == -1)
               {
                  CGame.soundPlayer.stopPlayers();
               }
               else
               {
                  CGame.soundPlayer.restartPlayer(soundVal);
               }
               return false;
            // Pushes 1 only when a player exists and the sound reports playing.
            case 0xA9:
               soundVal = stack[--sp];
               value = 0;
               if (CGame.soundPlayer != null && SoundPlayer.isPlaying(soundVal))
               {
                  value = 1;
               }
               stack[sp++] = value;
               return false;
            // Volume is clamped to 0 to 100, so 150 becomes 100 and -5 becomes 0.
            case 0xAA:
               soundVal = stack[--sp];
               if (soundVal < 0)
               {
                  soundVal = 0;
               }
               if (soundVal > 100)
               {
                  soundVal = 100;
               }
               SoundPlayer.setVolume(soundVal);
               return false;
            case 0xAB:
               value = SoundPlayer.volume;
               stack[sp++] = value;
               return false;
            case 0xAC:
               soundVal = stack[--sp];
               GameState.soundSelect = soundVal;
               return false;
            case 0xAD:
               soundVal = stack[--sp];
               SoundPlayer.play(soundVal);
               return false;
            // Plays the file named by the third popped value. The second value is passed through,
            // and the first, tested against 0, becomes a boolean.
            case 0xAE:
               soundVal = stack[--sp];
               value = stack[--sp];
               handle = stack[--sp];
               String filename = VmRuntime.stringOf(handle);
               SoundPlayer.playFile(filename, value, soundVal != 0);
               return false;
            case 0xAF:
               soundVal = stack[--sp];
               SoundPlayer.loop(soundVal);
               return false;
            case 0xB0:
               soundVal = SoundPlayer.getVolume();
               stack[sp++] = soundVal;
               return false;
            case 0xB1:
               SoundPlayer.pause();
               return false;
            case 0xB2:
               SoundPlayer.resume();
               return false;
            // Pushes the file's size, or -1 when GameState.fileSize returns 0 or less.
            case 0xBF:
               handle = stack[--sp];
               text = readString(handle, false);
               int size = GameState.fileSize(text);
               if (size <= 0) size = -1;
               stack[sp++] = size;
               return false;
            case 0xC0:
               value = stack[--sp];
               text = readString(value, false);
               stack[sp++] = recordExists(text) ? 1 : 0;
               return false;
            case 0xC1:
               RmsStorage.closeAll();
               return false;
            // Pops length, offset, source buffer and record name. It copies that many bytes from
            // the offset and pushes the result of RmsStorage.writeRecord.
            case 0xC2:
               value = stack[--sp];
               int offset = stack[--sp];
               int bufHandle = stack[--sp];
               handle = stack[--sp];
               text = readString(handle, false);
               stack[sp++] = saveRecordFromMemory(text, bufHandle, offset, value);
               return false;
            // Pushes 1 when RmsStorage.countRecords for the fixed store name reports at least the
            // requested number, and 0 otherwise.
            case 0xC3:
               value = stack[--sp];
               stack[sp++] = RmsStorage.countRecords("testRMS", value, true) >= value ? 1 : 0;
               return false;
            // Unknown native ids are logged and ignored, leaving the stack as it was.
            default:
               System.err.println("native command not found " + id);
               return false;
         }
         // Reached only from native 48.
         return true;
      }
      catch (Throwable t)
      {
         // Collects garbage before measuring free memory, so the report shows the heap after
         // collection. Returning false afterwards lets run() continue.
         System.gc();
         System.gc();
         System.gc();
         long freeMem = Runtime.getRuntime().freeMemory();
         String crash = "crash in native function 1:" + "\nload=" + GameState.loadMode;
         crash = crash + "\nload stage=" + GameState.loadStage + "\nheap=" + (freeMem / 1024) + "kb" + "\nex=" + t.toString();
         crash = crash + "\nPC=" + Integer.toHexString(lastPc) + "\nNF=" + id;
         crash = crash + "\nRMC ObjId=" + objectId + "\nStack=" + sp + "/" + stack.length;
         logMessage(crash);
         GameState.reportCrash(500000, crash);
      }
      return false;
   }

   /**
    * Runs native ids of 200 and above. Every path ends in return false, so these natives never
    * stop run(), and any exception becomes a crash report.
    */
   public boolean executeExtendedNative(int id)
   {
      try
      {
         switch (id)
         {
            // A non-zero flag allocates an image slot and stores it in field 7 of the image
            // object, clearing width, height and the loaded marker in fields 8 to 10. A flag of 0
            // frees the slot held in field 7.
            case 200:
            {
               int notifyValue = stack[--sp];
               int imageRef = stack[--sp];
               if (notifyValue != 0)
               {
                  int slot = allocImageSlot();
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[7]] = slot;
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[8]] = 0;
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[9]] = 0;
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[10]] = 0;
               }
               else
               {
                  int slot = Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[7]];
                  freeImageSlot(slot);
               }
               break;
            }

            // Loads an image file into the object's existing slot. On success the size fields are
            // set, field 10 becomes 1 and 1 is pushed. On failure the slot holds null, the fields
            // are untouched and 0 is pushed.
            case 201:
            {
               int pathObj = stack[--sp];
               int imageRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[7]];
               String path = readString(pathObj, false);
               GameState.images[slot] = GameState.loadImageFile(path, null);
               if (GameState.images[slot] != null)
               {
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[8]] = GameState.images[slot].getWidth();
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[9]] = GameState.images[slot].getHeight();
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[10]] = 1;
                  stack[sp++] = 1;
               }
               else
               {
                  stack[sp++] = 0;
               }
               break;
            }

            // Copies a script byte array, whose length is the low 24 bits of its first word, into
            // a Java array. It decodes that as an image into the object's slot and pushes 1 on
            // success.
            case 202:
            {
               int arrayHandle = stack[--sp];
               int imageRef = stack[--sp];
               int success = 0;
               int length = Memory.memory[Memory.bases[arrayHandle]] & 0xFFFFFF;
               byte[] data = new byte[length];
               for (int i = 0; i < length; i++)
               {
                  data[i] = (byte)VmRuntime.getByte(arrayHandle, i);
               }
               int slot = Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[7]];
               GameState.images[slot] = GameState.decodeImage(data);
               if (GameState.images[slot] != null)
               {
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[8]] = GameState.images[slot].getWidth();
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[9]] = GameState.images[slot].getHeight();
                  Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[10]] = 1;
                  success = 1;
               }
               stack[sp++] = success;
               break;
            }

            // Scales the source image into the destination's slot and records the requested size
            // rather than the size of the result.
            case 203:
            {
               int height = stack[--sp];
               int width = stack[--sp];
               int destRef = stack[--sp];
               int srcRef = stack[--sp];
               int dstSlot = Memory.memory[Memory.bases[destRef] + VmRuntime.fieldOffsets[7]];
               int srcSlot = Memory.memory[Memory.bases[srcRef] + VmRuntime.fieldOffsets[7]];
               GameState.images[dstSlot] = ImageScaler.scale(GameState.images[srcSlot], width, height);
               Memory.memory[Memory.bases[destRef] + VmRuntime.fieldOffsets[8]] = width;
               Memory.memory[Memory.bases[destRef] + VmRuntime.fieldOffsets[9]] = height;
               Memory.memory[Memory.bases[destRef] + VmRuntime.fieldOffsets[10]] = 1;
               break;
            }

            // Replaces the slot's image with a new blank image of the given size, clearing the old
            // reference first.
            case 204:
            {
               int height = stack[--sp];
               int width = stack[--sp];
               int imageRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[7]];
               GameState.images[slot] = null;
               GameState.images[slot] = Image.createImage(width, height);
               Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[8]] = width;
               Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[9]] = height;
               Memory.memory[Memory.bases[imageRef] + VmRuntime.fieldOffsets[10]] = 1;
               break;
            }

            // A non-zero flag allocates a character buffer slot for the string object's field 14.
            // A flag of 0 frees the slot it holds.
            case 210:
            {
               int notifyValue = stack[--sp];
               int stringRef = stack[--sp];
               if (notifyValue != 0)
               {
                  Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]] = allocCharBufferSlot();
               }
               else
               {
                  int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
                  freeCharBufferSlot(slot);
               }
               break;
            }

            case 211:
            case 212:
            case 213:
            case 214:
            {
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               switch (id)
               {
                  // Buffers hold one extra character, so the length is one less than the array. A
                  // fresh slot from allocCharBufferSlot() is char[1] and reports 0.
                  case 211:
                     stack[sp++] = VmRuntime.strings[slot].length - 1;
                     break;
                  // Label metrics take the slot negated, the same form native 0x72 passes for
                  // string objects.
                  case 212:
                     stack[sp++] = GameState.labelWidth(-slot);
                     break;
                  case 213:
                     stack[sp++] = GameState.labelHeight(-slot);
                     break;
                  // Text that is not a plain decimal integer, such as 12a, yields 0.
                  case 214:
                  {
                     String text = VmRuntime.getString(slot);
                     int val = 0;
                     try
                     {
                        val = Integer.parseInt(text);
                     }
                     catch (Exception ignored)
                     {
                     }
                     stack[sp++] = val;
                     break;
                  }
               }
               break;
            }

            // Writes the decimal form of an int, for example -42, into the string.
            case 215:
            {
               int value = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               VmRuntime.setString(slot, Integer.toString(value));
               break;
            }

            case 216:
            {
               int refHandle = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               VmRuntime.setString(slot, VmRuntime.stringOf(refHandle));
               break;
            }

            case 217:
            {
               int sourceRef = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               VmRuntime.setString(slot, readCharArrayString(sourceRef));
               break;
            }

            // Pops the source and then the destination string object. Native 218 copies the source
            // characters into a fresh array of the same length and sets the destination's flag to
            // -1, or empties the destination when the source has no buffer. Native 219 appends.
            // Any exception is swallowed and the script continues.
            case 218:
            case 219:
            {
               int sourceRef = stack[--sp];
               int destRef = stack[--sp];
               try
               {
                  int destSlot = Memory.memory[Memory.bases[destRef] + VmRuntime.fieldOffsets[14]];
                  int sourceSlot = Memory.memory[Memory.bases[sourceRef] + VmRuntime.fieldOffsets[14]];
                  switch (id)
                  {
                     case 218:
                     {
                        char[] src = VmRuntime.strings[sourceSlot];
                        if (src != null)
                        {
                           char[] dst = new char[src.length];
                           VmRuntime.strings[destSlot] = dst;
                           System.arraycopy(src, 0, dst, 0, src.length);
                           VmRuntime.stringFlags[destSlot] = -1;
                        }
                        else
                        {
                           VmRuntime.setString(destSlot, "");
                        }
                        break;
                     }
                     case 219:
                     {
                        String text2 = VmRuntime.getString(sourceSlot);
                        // a lone "|" is stored escaped
                        if (text2.compareTo("|") == 0)
                        {
                           text2 = "||";
                        }
                        VmRuntime.setString(destSlot, VmRuntime.getString(destSlot) + text2);
                        break;
                     }
                  }
               }
               catch (Exception ignored)
               {
               }
               break;
            }

            // Appends one character. Code 124, the bar character, is doubled as in native 219.
            case 220:
            {
               int charCode = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               if (charCode == 124)
               {
                  VmRuntime.setString(slot, VmRuntime.getString(slot) + "||");
               }
               else
               {
                  VmRuntime.setString(slot, VmRuntime.getString(slot) + (char)charCode);
               }
               break;
            }

            // Reads a raw character from the buffer, which can include the extra trailing cell. An
            // index outside the array gives 0.
            case 221:
            {
               int index = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               char ch = 0;
               try
               {
                  ch = VmRuntime.strings[slot][index];
               }
               catch (Exception ignored)
               {
               }
               stack[sp++] = ch;
               break;
            }

            // Pushes String.compareTo of the two texts: negative, 0 or positive.
            case 222:
            {
               int otherRef = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               int otherSlot = Memory.memory[Memory.bases[otherRef] + VmRuntime.fieldOffsets[14]];
               stack[sp++] = VmRuntime.getString(slot).compareTo(VmRuntime.getString(otherSlot));
               break;
            }

            // Pops start index, other string and target. Native 223 inserts the other text at the
            // start index. Native 224 pushes the index of the other text at or after start, or -1.
            case 223:

            case 224:
            {
               int startIndex = stack[--sp];
               int otherRef = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               int otherSlot = Memory.memory[Memory.bases[otherRef] + VmRuntime.fieldOffsets[14]];
               switch (id)
               {
                  case 223:
                  {
                     String head = VmRuntime.getString(slot).substring(0, startIndex);
                     head = head + VmRuntime.getString(otherSlot);
                     head = head + VmRuntime.getString(slot).substring(startIndex);
                     VmRuntime.setString(slot, head);
                     break;
                  }
                  case 224:
                  {
                     stack[sp++] = VmRuntime.getString(slot).indexOf(VmRuntime.getString(otherSlot), startIndex);
                     break;
                  }
               }
               break;
            }

            // Native 225 deletes characters from start up to end (exclusive); indexes out of range
            // there reach the crash report. Native 226 keeps that range instead: it caps end at
            // the length and empties the string when start is negative or beyond end. So hello
            // with 1 and 10 gives ello, and with 6 and 10 gives an empty string.
            case 225:

            case 226:
            {
               int end = stack[--sp];
               int start = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               switch (id)
               {
                  case 225:
                  {
                     String text = VmRuntime.getString(slot).substring(0, start);
                     text = text + VmRuntime.getString(slot).substring(end);
                     VmRuntime.setString(slot, text);
                     break;
                  }
                  case 226:
                  {
                     String text = VmRuntime.getString(slot);
                     if (end > text.length())
                     {
                        end = text.length();
                     }
                     if (start < 0 || start > end)
                     {
                        VmRuntime.setString(slot, "");
                     }
                     else
                     {
                        VmRuntime.setString(slot, text.substring(start, end));
                     }
                     break;
                  }
               }
               break;
            }

            case 227:
            {
               // With aXbXc, X and --, the result is a--b--c.
               int replacementRef = stack[--sp];
               int oldRef = stack[--sp];
               int targetRef = stack[--sp];
               int targetSlot = Memory.memory[Memory.bases[targetRef] + VmRuntime.fieldOffsets[14]];
               int refSlot = Memory.memory[Memory.bases[replacementRef] + VmRuntime.fieldOffsets[14]];
               String oldValue = VmRuntime.getString(Memory.memory[Memory.bases[oldRef] + VmRuntime.fieldOffsets[14]]);
               String newValue = VmRuntime.getString(refSlot);
               String source = VmRuntime.getString(targetSlot);
               StringBuffer buffer = new StringBuffer(source.length());
               int oldLength = oldValue.length();
               // Replaces every occurrence left to right. Matches do not overlap, and text
               // produced by a replacement is not searched again. An empty text to replace leaves
               // the string as it is.
               while (true)
               {
                  int idx = source.indexOf(oldValue, 0);
                  if (idx == -1 || oldLength == 0)
                  {
                     buffer.append(source);
                     VmRuntime.setString(targetSlot, buffer.toString());
                     break;
                  }
                  buffer.append(source.substring(0, idx));
                  buffer.append(newValue);
                  source = source.substring(idx + oldLength);
               }
               break;
            }

            // Re-encodes the text as UTF-8 bytes and decodes them with the Unicode charset. If
            // that fails, the text is stored back unchanged.
            case 228:
            {
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               String text = VmRuntime.getString(slot);
               try
               {
                  text = new String(text.getBytes("UTF-8"), "Unicode");
               }
               catch (Exception ignored)
               {
               }
               VmRuntime.setString(slot, text);
               break;
            }

            // Round-trips the text through UTF-8. A failure leaves it unchanged.
            case 229:
            {
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               String text = VmRuntime.getString(slot);
               try
               {
                  text = new String(text.getBytes("UTF-8"), "UTF-8");
               }
               catch (Exception ignored)
               {
               }
               VmRuntime.setString(slot, text);
               break;
            }

            // Native 231 first pops two extra values into GameState.argA and argB. The flag passed
            // to measureText always has bit 0 set and gains bit 1 for a non-zero argument, giving
            // 1 or 3. The slot is passed negated, twice.
            case 230:

            case 231:
            {
               if (id == 231)
               {
                  GameState.argA = stack[--sp];
                  GameState.argB = stack[--sp];
               }
               int flagValue = stack[--sp];
               int maxWidth = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               int flag = 1;
               if (flagValue != 0)
               {
                  flag |= 2;
               }
               stack[sp++] = GameState.measureText(flag, -slot, -slot, maxWidth);
               break;
            }

            // Pushes the width of the string, passed as a negated slot, within the maximum width.
            case 232:
            {
               int maxWidth = stack[--sp];
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               stack[sp++] = GameState.textWidth(-slot, maxWidth);
               break;
            }

            // Normalises escaping by unescaping and then escaping again through GameState.
            case 233:
            {
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               String text = VmRuntime.getString(slot);
               String unescaped = GameState.unescapeText(text);
               String escaped = GameState.escapeText(unescaped);
               VmRuntime.setString(slot, escaped);
               break;
            }

            // Pushes a new byte buffer holding the unescaped text in UTF-8. The buffer length is
            // the UTF-8 byte count, not the character count.
            case 234:
            {
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               String text = VmRuntime.getString(slot);
               text = GameState.unescapeText(text);
               byte[] data = text.getBytes("UTF-8");
               int byteArray = VmRuntime.allocBuffer(data.length, 1);
               for (int i = 0; i < data.length; i++)
               {
                  VmRuntime.setByte(byteArray, i, data[i]);
               }
               stack[sp++] = byteArray;
               break;
            }

            // Saves the text under a name read in raw form.
            case 235:
            {
               int stringRef = stack[--sp];
               int nameRef = stack[--sp];
               String value = readString(stringRef, false);
               String name = readString(nameRef, true);
               GameState.saveText(name, value);
               break;
            }

            // Loads the text saved under a raw name into the target string.
            case 236:
            {
               int targetRef = stack[--sp];
               int nameRef = stack[--sp];
               String name = readString(nameRef, true);
               String value = GameState.loadText(name);
               VmRuntime.setString(Memory.memory[Memory.bases[targetRef] + VmRuntime.fieldOffsets[14]], value);
               break;
            }

            // Pushes Java's String.hashCode of the text; for example, ab gives 97 * 31 + 98 =
            // 3105.
            case 237:
            {
               int stringRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               int hash = VmRuntime.getString(slot).hashCode();
               stack[sp++] = hash;
               break;
            }

            // Encodes the source text's UTF-8 bytes with a TextEncoder, calling begin, write and
            // end in that order before reading toText, and stores the result in the target string.
            // An encoding failure leaves the target unchanged.
            case 238:
            {
               int targetRef = stack[--sp];
               int sourceRef = stack[--sp];
               int sourceSlot = Memory.memory[Memory.bases[sourceRef] + VmRuntime.fieldOffsets[14]];
               int encoderSlot = Memory.memory[Memory.bases[targetRef] + VmRuntime.fieldOffsets[14]];
               String text = VmRuntime.getString(sourceSlot);
               byte[] data = null;
               try
               {
                  data = text.getBytes("UTF-8");
               }
               catch (Exception e)
               {
                  break;
               }
               TextEncoder encoder = new TextEncoder();
               encoder.begin();
               encoder.write(data);
               encoder.end();
               VmRuntime.setString(encoderSlot, encoder.toText());
               break;
            }

            // Loads a named resource into a new byte buffer slot kept in field 26; native 291
            // reads the name in raw form. When nothing loads, the buffer object is dropped and the
            // cell six below the new top is set to 0.
            case 290:
            case 291:
            {
               int nameRef = stack[--sp];
               int bufferRef = stack[--sp];
               boolean raw = (id == 291);
               String resourceName = readString(nameRef, raw);
               int fileSlot = loadResourceSlot(resourceName);
               if (fileSlot >= 0)
               {
                  Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[26]] = fileSlot;
               }
               else
               {
                  VmRuntime.dropHandle(bufferRef);
                  stack[sp - 6] = 0;
               }
               break;
            }

            // Pops a data array, an enable flag and the buffer object. Enable 0 frees the slot in
            // field 26. Otherwise the array's bytes are copied into a new slot, and the read
            // position in field 27 is reset to 0.
            case 292:
            {
               int dataRef = stack[--sp];
               int enable = stack[--sp];
               int bufferRef = stack[--sp];
               if (enable == 0)
               {
                  int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[26]];
                  freeByteBufferSlot(slot);
               }
               else
               {
                  int length = Memory.memory[Memory.bases[dataRef]] & 0xFFFFFF;
                  int slot = allocByteBufferSlot(length);
                  Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[26]] = slot;
                  Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[27]] = 0;
                  for (int i = 0; i < length; i++)
                  {
                     VmRuntime.byteBuffers[slot][i] = (byte)VmRuntime.getByte(dataRef, i);
                  }
               }
               break;
            }

            // Pushes the total byte length, regardless of the read position.
            case 293:
            {
               int bufferRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[26]];
               stack[sp++] = VmRuntime.byteBuffers[slot].length;
               break;
            }

            case 294:
            {
               // little-endian signed read of 1 to 4 bytes
               int size = stack[--sp];
               int bufferRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[26]];
               int offset = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[27]];
               // An overrun pushes -1 and leaves the position where it was. Reading bytes FE FF
               // with size 2 gives 0xFFFE, which is sign-extended to -2, and advances the position
               // by 2.
               if (offset + size > VmRuntime.byteBuffers[slot].length)
               {
                  stack[sp++] = -1;
                  break;
               }
               int result = 0;
               int shift = 0;
               for (int i = 0; i < size; i++)
               {
                  result |= (VmRuntime.byteBuffers[slot][offset] & 0xFF) << shift;
                  shift += 8;
                  offset++;
               }
               switch (size)
               {
                  case 1:
                     if ((result & 0x80) != 0) result |= 0xFFFFFF00;
                     break;
                  case 2:
                     if ((result & 0x8000) != 0) result |= 0xFFFF0000;
                     break;
                  case 3:
                     if ((result & 0x800000) != 0) result |= 0xFF000000;
                     break;
               }
               stack[sp++] = result;
               Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[27]] = offset;
               break;
            }

            // Moves the read position by a signed delta with no range check. Later reads test the
            // new position.
            case 295:
            {
               int delta = stack[--sp];
               int bufferRef = stack[--sp];
               int offset = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[27]];
               Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[27]] = offset + delta;
               break;
            }

            // Copies up to length bytes from the read position into a script array, starting at
            // offset, limited by the bytes remaining and by the room in the destination. With 100
            // bytes, position 90 and length 20, the copy is 10 bytes, or 8 if the destination
            // holds 8 from offset 0. Pushes the count and advances the position by it.
            case 296:
            {
               int length = stack[--sp];
               int offset = stack[--sp];
               int destRef = stack[--sp];
               int bufferRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[26]];
               int pos = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[27]];
               int remaining = VmRuntime.byteBuffers[slot].length - pos;
               int copyLen = length > remaining ? remaining : length;
               int destLength = Memory.memory[Memory.bases[destRef]] & 0xFFFFFF;
               if (destLength - offset < copyLen)
               {
                  copyLen = destLength - offset;
               }
               for (int i = 0; i < copyLen; i++)
               {
                  VmRuntime.setByte(destRef, offset, VmRuntime.byteBuffers[slot][pos]);
                  pos++;
                  offset++;
               }
               Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[27]] = pos;
               stack[sp++] = copyLen;
               break;
            }

            case 297:
            {
               // reads a zero-terminated UTF-16LE string
               int stringRef = stack[--sp];
               int bufferRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[26]];
               int offset = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[27]];
               int targetSlot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               int capacity = VmRuntime.byteBuffers[slot].length - offset;
               // The minimum of 10 only sizes the StringBuffer. Reading stops at a zero character
               // or when fewer than two bytes remain, and the position ends just after the
               // terminator.
               if (capacity <= 10) capacity = 10;
               StringBuffer buffer = new StringBuffer(capacity);
               byte[] data = VmRuntime.byteBuffers[slot];
               while (offset + 1 < data.length)
               {
                  // The shift sign-extends the high byte, but the cast to char keeps the low 16
                  // bits, so bytes 41 00 give A.
                  int value = (data[offset] & 0xFF) | (data[offset + 1] << 8);
                  offset += 2;
                  if (value == 0) break;
                  buffer.append((char)value);
               }
               VmRuntime.setString(targetSlot, buffer.toString());
               Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[27]] = offset;
               break;
            }

            // Write buffers use field 28 for the slot and field 29 for the write position. A zero
            // object handle frees the slot. Otherwise a slot of reserve bytes is allocated and the
            // position reset.
            case 300:
            {
               int reserve = stack[--sp];
               int objHandle = stack[--sp];
               int bufferRef = stack[--sp];
               if (objHandle == 0)
               {
                  int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[28]];
                  freeByteBufferSlot(slot);
               }
               else
               {
                  int slot = allocByteBufferSlot(reserve);
                  Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[28]] = slot;
                  Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[29]] = 0;
               }
               break;
            }

            // Writes bytes from 0 up to the write position, not the whole buffer, as a record
            // under the given name, and pushes the result.
            case 301:
            {
               int nameRef = stack[--sp];
               int bufferRef = stack[--sp];
               String name = readString(nameRef, false);
               int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[28]];
               int length = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[29]];
               int result = RmsStorage.writeRecord(name, VmRuntime.byteBuffers[slot], 0, length, true);
               stack[sp++] = result;
               break;
            }

            // Appends the low length bytes of value, least significant first, so 0x1234 with
            // length 2 writes 34 and then 12. When they do not fit, the buffer grows by 100 bytes.
            case 302:
            {
               int length = stack[--sp];
               int value = stack[--sp];
               int bufferRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[28]];
               int pos = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[29]];
               if (pos + length > VmRuntime.byteBuffers[slot].length)
               {
                  VmRuntime.byteBuffers[slot] = growByteArray(VmRuntime.byteBuffers[slot], 100);
               }
               int shift = 0;
               for (int i = 0; i < length; i++)
               {
                  VmRuntime.byteBuffers[slot][pos] = (byte)(value >> shift);
                  pos++;
                  shift += 8;
               }
               Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[29]] = pos;
               break;
            }

            // Copies length bytes from a script array. When they do not fit, the buffer grows by
            // the shortfall, with a minimum of 100: with capacity 50, position 40 and length 30,
            // it grows by 100.
            case 303:
            {
               int length = stack[--sp];
               int sourceOffset = stack[--sp];
               int sourceRef = stack[--sp];
               int bufferRef = stack[--sp];
               int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[28]];
               int pos = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[29]];
               int capacity = VmRuntime.byteBuffers[slot].length;
               if (pos + length > capacity)
               {
                  int need = pos + length - capacity;
                  if (need < 100) need = 100;
                  VmRuntime.byteBuffers[slot] = growByteArray(VmRuntime.byteBuffers[slot], need);
               }
               for (int i = 0; i < length; i++)
               {
                  VmRuntime.byteBuffers[slot][pos] = (byte)VmRuntime.getByte(sourceRef, sourceOffset);
                  pos++;
                  sourceOffset++;
               }
               Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[29]] = pos;
               break;
            }

            case 304:
            {
               // writes the string as zero-terminated UTF-16LE
               int stringRef = stack[--sp];
               int bufferRef = stack[--sp];
               int stringSlot = Memory.memory[Memory.bases[stringRef] + VmRuntime.fieldOffsets[14]];
               String text = VmRuntime.getString(stringSlot);
               int slot = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[28]];
               int pos = Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[29]];
               // The buffer grows while two bytes or fewer remain, so each pair, and the
               // terminator after the loop, fits. Each character is written low byte first.
               for (int i = 0; i < text.length(); i++)
               {
                  char ch = text.charAt(i);
                  if (pos + 2 >= VmRuntime.byteBuffers[slot].length)
                  {
                     VmRuntime.byteBuffers[slot] = growByteArray(VmRuntime.byteBuffers[slot], 100);
                  }
                  VmRuntime.byteBuffers[slot][pos++] = (byte)(ch & 0xFF);
                  VmRuntime.byteBuffers[slot][pos++] = (byte)(ch >> 8);
               }
               if (pos + 2 >= VmRuntime.byteBuffers[slot].length)
               {
                  VmRuntime.byteBuffers[slot] = growByteArray(VmRuntime.byteBuffers[slot], 100);
               }
               VmRuntime.byteBuffers[slot][pos++] = 0;
               VmRuntime.byteBuffers[slot][pos++] = 0;
               Memory.memory[Memory.bases[bufferRef] + VmRuntime.fieldOffsets[29]] = pos;
               break;
            }

            // Both ids switch GameState to state 2 and show the popped string as a message.
            case 325:

            case 326:
            {
               int messageRef = stack[--sp];
               String message = readString(messageRef, false);
               GameState.setState(2);
               GameState.showMessage(message);
               break;
            }

            // Tests two boxes stored as x, y, width and height in fields 71 to 74, the layout
            // natives 50 and 600 write, and pushes 1 when they overlap. Edges that only touch
            // count as overlap, so boxes spanning x 0 to 10 and 10 to 20 give 1.
            case 390:
            {
               int leftRef = stack[--sp];
               int rightRef = stack[--sp];
               int rightX1 = Memory.memory[Memory.bases[rightRef] + VmRuntime.fieldOffsets[71]];
               int rightY1 = Memory.memory[Memory.bases[rightRef] + VmRuntime.fieldOffsets[72]];
               int rightX2 = rightX1 + Memory.memory[Memory.bases[rightRef] + VmRuntime.fieldOffsets[73]];
               int rightY2 = rightY1 + Memory.memory[Memory.bases[rightRef] + VmRuntime.fieldOffsets[74]];
               int leftX1 = Memory.memory[Memory.bases[leftRef] + VmRuntime.fieldOffsets[71]];
               int leftY1 = Memory.memory[Memory.bases[leftRef] + VmRuntime.fieldOffsets[72]];
               int leftX2 = leftX1 + Memory.memory[Memory.bases[leftRef] + VmRuntime.fieldOffsets[73]];
               int leftY2 = leftY1 + Memory.memory[Memory.bases[leftRef] + VmRuntime.fieldOffsets[74]];
               boolean overlap = false;
               if (!(leftX2 < rightX1 || leftX1 > rightX2 || leftY2 < rightY1 || leftY1 > rightY2))
               {
                  overlap = true;
               }
               stack[sp++] = overlap ? 1 : 0;
               break;
            }

            case 515:
            {
               // fixed-point multiply
               int shift = stack[--sp];
               int factor = stack[--sp];
               int a = stack[--sp];
               // The product is formed in 64 bits before shifting. 3 << 16 times 1 << 15, shifted
               // by 16, gives 98304, which is 1.5 in 16.16 form.
               int result = (int)(((long)a * factor) >> shift);
               stack[sp++] = result;
               break;
            }

            case 516:
            {
               // fixed-point divide
               int shift = stack[--sp];
               int divisor = stack[--sp];
               int a = stack[--sp];
               int result = 0;
               if (divisor != 0)
               {
                  // A zero divisor gives 0. Otherwise, for example, 1 shifted by 16 and divided by
                  // 2 gives 32768.
                  result = (int)(((long)a << shift) / divisor);
               }
               stack[sp++] = result;
               break;
            }

            // Pops ten values, with the output object pushed last. Position, size, scale, pivot
            // and the reduced angle go to the shared BoundsCalculator. Its left and top, with
            // right minus left and bottom minus top as width and height, are written to fields 71
            // to 74. The angle is reduced with %, which keeps its sign, so 3700 becomes 100 and
            // -100 stays -100.
            case 600:
            {
               int outRef = stack[--sp];
               int scaleY = stack[--sp];
               int scaleX = stack[--sp];
               int pivotY = stack[--sp];
               int pivotX = stack[--sp];
               int angle = stack[--sp];
               int sizeH = stack[--sp];
               int sizeW = stack[--sp];
               int posY = stack[--sp];
               int posX = stack[--sp];
               if (geometry == null)
               {
                  geometry = new BoundsCalculator();
               }
               int rotation = angle % 3600;
               geometry.calculate(posX, posY, sizeW, sizeH, scaleX, scaleY, pivotX, pivotY, rotation);
               int left = geometry.left;
               int top = geometry.top;
               int right = geometry.right;
               int bottom = geometry.bottom;
               Memory.memory[Memory.bases[outRef] + VmRuntime.fieldOffsets[71]] = left;
               Memory.memory[Memory.bases[outRef] + VmRuntime.fieldOffsets[72]] = top;
               Memory.memory[Memory.bases[outRef] + VmRuntime.fieldOffsets[73]] = right - left;
               Memory.memory[Memory.bases[outRef] + VmRuntime.fieldOffsets[74]] = bottom - top;
               break;
            }

            // Natives 650 and 651 pop one object reference and do nothing more.
            case 650:
            {
               int objectRef = stack[--sp];
               break;
            }

            case 651:
            {
               int objectRef = stack[--sp];
               break;
            }

            default:
               System.err.println("native command not found " + id);
               break;
         }
      }
      catch (Throwable t)
      {
         // The report names the native id and the load mode. Unlike executeNative(), no garbage
         // collection runs first.
         String crash = "crash in native function 2:" + "\nload=" + GameState.loadMode;
         crash = crash + "\nex=" + t.toString() + "\nPC=" + Integer.toHexString(lastPc) + "\nNF=" + id;
         crash = crash + "\nRMC ObjId=" + objectId + "\nStack=" + sp + "/" + stack.length;
         logMessage(crash);
         GameState.reportCrash(500000, crash);
      }
      return false;
   }

   // Pushes return pc, frame base and argument count, then jumps to the function.
   public boolean enterFrame(CallFrame frame)
   {
      // A function with flag bit 4 set is native: its entryPc holds the native id. The native's
      // result is returned to the calling opcode, which leaves run() when it is true.
      if ((frame.flags & 4) != 0)
      {
         return executeNative(frame.entryPc);
      }

      // With sp 10, two arguments at 8 and 9 and frameSize 4, the header fills cells 10 to 12,
      // frameBase becomes 13 and sp becomes 17. The stored argument count comes from the frame
      // descriptor, and returnFromFrame() uses it to pop the arguments. Local cells are not
      // cleared, so they start with whatever the stack held.
      stack[sp++] = pc;
      stack[sp++] = frameBase;
      stack[sp++] = frame.savedArgs;
      frameBase = sp;
      sp += frame.frameSize;
      pc = frame.entryPc;
      return false;
   }

   /**
    * Reads the saved return pc. A negative value marks the bottom of the call chain: run() is told
    * to stop with sp and frameBase untouched, and -1 also releases the receiver object.
    */
   public boolean returnFromFrame()
   {
      pc = stack[frameBase - 3];
      if (pc < 0)
      {
         if (pc == -1)
         {
            VmRuntime.releaseObject(stack[frameBase - stack[frameBase - 1] - 3]);
         }
         return true;
      }

      int savedBase = stack[frameBase - 2];
      int savedArgs = stack[frameBase - 1];
      // Pops the arguments and header together. With frameBase 13 and 2 arguments, sp becomes 8,
      // the first argument's cell, and frameBase returns to the caller's.
      sp = frameBase - savedArgs - 3;
      frameBase = savedBase;
      return false;
   }

   public boolean returnWithTop()
   {
      // The value must be read before unwinding, because returnFromFrame() moves sp below it. It
      // is then pushed onto the caller's stack. The result tells, as returnFromFrame()'s does,
      // whether a sentinel return pc ends run().
      int top = stack[sp - 1];
      boolean stop = returnFromFrame();
      stack[sp++] = top;
      return stop;
   }

   /**
    * Returns the receiver, which is the first argument, to the caller. It is read before unwinding
    * discards it.
    */
   public boolean returnIndexedValue()
   {
      int receiver = stack[frameBase - stack[frameBase - 1] - 3];
      boolean stop = returnFromFrame();
      stack[sp++] = receiver;
      return stop;
   }

   /**
    * Returns the first non-empty value from a fixed list of system property keys, checked in
    * order. Exceptions from getProperty are ignored, and the result is an empty string when none
    * is set.
    */
   public String getImei()
   {
      String[] keys = {
         "com.sonyericsson.imei",
         "com.nokia.mid.imei",
         "com.nokia.imei",
         "com.nokia.IMEI",
         "com.motorola.IMEI",
         "com.siemens.IMEI",
         "com.siemens.imei",
         "com.samsung.imei",
         "com.lg.imei",
         "phone.imei",
         "IMEI"};

      String result = null;
      for (int i = 0; i < keys.length; i++)
      {
         result = null;
         try
         {
            result = System.getProperty(keys[i]);
         }
         catch (Exception ignored)
         {
         }
         if (result != null && result.length() > 0)
         {
            break;
         }
      }
      if (result == null)
      {
         result = "";
      }
      return result;
   }

   /**
    * Bit i of mask selects tile tileBase + i among count tiles, lowest bit first. Base 10, count 3
    * and mask 5 draw tiles 10 and 12. Bits beyond count are ignored.
    */
   public void drawTiles(int tileBase, int count, int x, int y, int mask)
   {
      for (int i = 0; i < count; i++)
      {
         if ((mask & 1) == 1)
         {
            GameState.drawTile(GameState.mode != 0, tileBase, x, y);
         }
         tileBase++;
         mask >>= 1;
      }
   }

   /**
    * Raw mode converts the value itself with VmRuntime.stringOf. Otherwise the value is a string
    * object, and the character slot in its field 14 is read.
    */
   public String readString(int value, boolean raw)
   {
      if (raw)
      {
         return VmRuntime.stringOf(value);
      }
      return VmRuntime.getString(Memory.memory[Memory.bases[value] + VmRuntime.fieldOffsets[14]]);
   }

   /**
    * Builds a Java string from a script char array whose length is the low 24 bits of its first
    * word.
    */
   public String readCharArrayString(int ref)
   {
      int len = Memory.memory[Memory.bases[ref]] & 0xFFFFFF;
      char[] chars = new char[len];
      VmRuntime.copyChars(ref, 0, chars, len);
      return new String(chars);
   }

   /**
    * Reuses the first free image slot. When all slots are in use, both parallel arrays grow by one
    * and the new last index is used, so images and imageUsed stay the same length as long as only
    * this method grows them.
    */
   public int allocImageSlot()
   {
      int found = -1;
      int len = GameState.imageUsed == null ? 0 : GameState.imageUsed.length;
      for (int i = 0; i < len; i++)
      {
         if (!GameState.imageUsed[i])
         {
            found = i;
            break;
         }
      }
      if (found == -1)
      {
         GameState.images = growImageArray(GameState.images);
         GameState.imageUsed = growBooleanArray(GameState.imageUsed);
         found = len;
      }
      GameState.imageUsed[found] = true;
      return found;
   }

   /**
    * Clears the image reference as well as the in-use flag.
    */
   public void freeImageSlot(int slot)
   {
      GameState.imageUsed[slot] = false;
      GameState.images[slot] = null;
   }

   // Slot 0 is never handed out.
   public int allocCharBufferSlot()
   {
      // An empty table is first grown to length 1, so the search starting at index 1 has cell 0
      // below it. The four parallel tables always grow together here.
      int len = VmRuntime.strings == null ? 0 : VmRuntime.strings.length;
      if (len == 0)
      {
         VmRuntime.strings = growCharArrays(VmRuntime.strings);
         VmRuntime.stringFlags = growShortArray(VmRuntime.stringFlags);
         VmRuntime.stringOwners = growShortArray(VmRuntime.stringOwners);
         VmRuntime.stringSizes = growShortArray(VmRuntime.stringSizes);
         len = 1;
      }
      int found = -1;
      for (int i = 1; i < len; i++)
      {
         if (VmRuntime.strings[i] == null)
         {
            found = i;
            break;
         }
      }
      // With strings of length 3 and slots 1 and 2 in use, all four tables grow to length 4 and
      // slot 3 is returned.
      if (found == -1)
      {
         VmRuntime.strings = growCharArrays(VmRuntime.strings);
         VmRuntime.stringFlags = growShortArray(VmRuntime.stringFlags);
         VmRuntime.stringOwners = growShortArray(VmRuntime.stringOwners);
         VmRuntime.stringSizes = growShortArray(VmRuntime.stringSizes);
         found = len;
      }
      // A slot counts as free only while its array is null, so the new slot gets a one-character
      // buffer to mark it taken.
      VmRuntime.strings[found] = new char[1];
      return found;
   }

   public void freeCharBufferSlot(int slot)
   {
      VmRuntime.strings[slot] = null;
   }

   /**
    * Returns the first null slot, or grows the table by one. With size 0 the slot stays null, and
    * the next call would hand it out again, so callers such as loadResourceSlot() fill it before
    * allocating again.
    */
   int allocByteBufferSlot(int size)
   {
      int len = VmRuntime.byteBuffers == null ? 0 : VmRuntime.byteBuffers.length;
      int found = -1;
      for (int i = 0; i < len; i++)
      {
         if (VmRuntime.byteBuffers[i] == null)
         {
            found = i;
            break;
         }
      }
      if (found == -1)
      {
         VmRuntime.byteBuffers = growByteArrays(VmRuntime.byteBuffers);
         found = len;
      }
      if (size > 0)
      {
         VmRuntime.byteBuffers[found] = new byte[size];
      }
      return found;
   }

   void freeByteBufferSlot(int slot)
   {
      VmRuntime.byteBuffers[slot] = null;
   }

   /**
    * Walks the bit mask as drawTiles() does, but passes the raw mode and a region, transform and
    * anchor for each tile.
    */
   void drawMaskedTiles(int tileBase, int count, int x, int y, int mask, int width, int height, int transform, int anchorX, int anchorY)
   {
      for (int i = 0; i < count; i++)
      {
         if ((mask & 1) == 1)
         {
            GameState.drawTileRegion(GameState.mode, tileBase, x, y, width, height, transform, anchorX, anchorY);
         }
         tileBase++;
         mask >>= 1;
      }
   }

   // Stores the tile selection and the bounding box of the selected tiles.
   public void setSpriteBounds(int targetHandle, int firstTile, int count, int mask)
   {
      Memory.memory[Memory.bases[targetHandle] + VmRuntime.fieldOffsets[0]] = firstTile;
      Memory.memory[Memory.bases[targetHandle] + VmRuntime.fieldOffsets[1]] = count;
      Memory.memory[Memory.bases[targetHandle] + VmRuntime.fieldOffsets[2]] = mask;
      // The box starts inverted at plus and minus 0xFFFFFF, so the first selected tile sets every
      // edge. Tiles with zero width or height are ignored. When no tile counts, the stored width
      // and height are -33554430, and left and top are 0xFFFFFF.
      int left = 0xFFFFFF;
      int right = -left;
      int top = 0xFFFFFF;
      int bottom = -top;

      for (int i = 0; i < count; i++)
      {
         if ((mask & 1) == 1)
         {
            int w = GameState.tileGroup.getWidth(firstTile);
            int h = GameState.tileGroup.getHeight(firstTile);
            if (w != 0 && h != 0)
            {
               int px = GameState.tileGroup.getX(firstTile);
               int tRight = px + w;
               int py = GameState.tileGroup.getY(firstTile);
               int tBottom = py + h;
               if (py < top)
               {
                  top = py;
               }
               if (tBottom > bottom)
               {
                  bottom = tBottom;
               }
               if (px < left)
               {
                  left = px;
               }
               if (tRight > right)
               {
                  right = tRight;
               }
            }
         }
         // The mask and the tile index advance together, including for tiles that are not
         // selected.
         mask >>= 1;
         firstTile++;
      }

      Memory.memory[Memory.bases[targetHandle] + VmRuntime.fieldOffsets[3]] = right - left;
      Memory.memory[Memory.bases[targetHandle] + VmRuntime.fieldOffsets[4]] = bottom - top;
      Memory.memory[Memory.bases[targetHandle] + VmRuntime.fieldOffsets[5]] = left;
      Memory.memory[Memory.bases[targetHandle] + VmRuntime.fieldOffsets[6]] = top;
   }

   /**
    * Creates the 32-entry sprite slot table on first use. An argument of -1 asks for the first
    * empty slot among the first 32. Any other value finds the slot whose slotId matches it. -1 is
    * returned when no slot qualifies.
    */
   public int findImageSlot(int baseValue)
   {
      if (GameState.spriteSlots == null)
      {
         GameState.spriteSlots = new SpriteSlot[32];
      }
      if (baseValue == -1)
      {
         for (int i = 0; i < 32; i++)
         {
            if (GameState.spriteSlots[i] == null)
            {
               return i;
            }
         }
      }
      else
      {
         for (int i = 0; i < GameState.spriteSlots.length; i++)
         {
            if (GameState.spriteSlots[i] != null && GameState.spriteSlots[i].slotId == baseValue)
            {
               return i;
            }
         }
      }
      return -1;
   }

   // Alignment 1 centers, 2 aligns to the right or bottom edge.
   public void drawImageAligned(int imageHandle, int posX, int posY, int alignX, int alignY)
   {
      // Any exception, such as a slot outside GameState.images, is swallowed and nothing is drawn.
      // A 40-pixel-wide image centred at x 100 is drawn from x 80.
      try
      {
         if (GameState.images[imageHandle] == null)
         {
            return;
         }
         int w = GameState.images[imageHandle].getWidth();
         int h = GameState.images[imageHandle].getHeight();
         if (alignX == 1)
         {
            posX -= (w >> 1);
         }
         else if (alignX == 2)
         {
            posX -= w;
         }
         if (alignY == 1)
         {
            posY -= (h >> 1);
         }
         else if (alignY == 2)
         {
            posY -= h;
         }
         GameState.drawImage(GameState.mode != 0, imageHandle, posX, posY);
      }
      catch (Exception ignored)
      {
      }
   }

   public boolean recordExists(String name)
   {
      return RmsStorage.existsRecord(name, true);
   }

   /**
    * The slot is allocated empty and filled at once. Names that RmsStorage treats as resources are
    * read from storage, and others from a file at / plus the name. A null result frees the slot
    * and returns -1.
    */
   int loadResourceSlot(String name)
   {
      int slot = allocByteBufferSlot(0);
      if (RmsStorage.isResource(name))
      {
         VmRuntime.byteBuffers[slot] = RmsStorage.readResource(name);
      }
      else
      {
         VmRuntime.byteBuffers[slot] = GameState.loadFileBytes("/" + name, false);
      }
      if (VmRuntime.byteBuffers[slot] == null)
      {
         freeByteBufferSlot(slot);
         slot = -1;
      }
      return slot;
   }

   /**
    * Copies length bytes from a script buffer, starting at base and reading one byte at a time
    * through readMemByte, into a record, and returns writeRecord's result.
    */
   public int saveRecordFromMemory(String name, int refHandle, int base, int length)
   {
      byte[] data = new byte[length];
      for (int i = 0; i < length; i++)
      {
         data[i] = (byte)VmRuntime.readMemByte(refHandle, base + i, 1);
      }
      return RmsStorage.writeRecord(name, data, 0, length, true);
   }

   /**
    * The grow helpers copy into a new array longer by extra and treat null as empty, so growing
    * null by 1 gives a one-element array. The one-argument forms grow by one, so each allocation
    * beyond capacity copies the whole table.
    */
   Image[] growImageArray(Image[] arr, int extra)
   {
      int len = arr == null ? 0 : arr.length;
      Image[] next = new Image[len + extra];
      for (int i = 0; i < len; i++)
      {
         next[i] = arr[i];
      }
      return next;
   }

   Image[] growImageArray(Image[] arr)
   {
      return growImageArray(arr, 1);
   }

   boolean[] growBooleanArray(boolean[] arr, int extra)
   {
      int len = arr == null ? 0 : arr.length;
      boolean[] next = new boolean[len + extra];
      for (int i = 0; i < len; i++)
      {
         next[i] = arr[i];
      }
      return next;
   }

   boolean[] growBooleanArray(boolean[] arr)
   {
      return growBooleanArray(arr, 1);
   }

   short[] growShortArray(short[] arr, int extra)
   {
      int len = arr == null ? 0 : arr.length;
      short[] next = new short[len + extra];
      for (int i = 0; i < len; i++)
      {
         next[i] = arr[i];
      }
      return next;
   }

   short[] growShortArray(short[] arr)
   {
      return growShortArray(arr, 1);
   }

   byte[] growByteArray(byte[] arr, int extra)
   {
      int len = arr == null ? 0 : arr.length;
      byte[] next = new byte[len + extra];
      for (int i = 0; i < len; i++)
      {
         next[i] = arr[i];
      }
      return next;
   }

   byte[] growByteArray(byte[] arr)
   {
      return growByteArray(arr, 1);
   }

   /**
    * The table of rows grows by one. The rows themselves are shared with the old table, not
    * copied.
    */
   byte[][] growByteArrays(byte[][] arr)
   {
      int len = arr == null ? 0 : arr.length;
      byte[][] next = new byte[len + 1][];
      for (int i = 0; i < len; i++)
      {
         next[i] = arr[i];
      }
      return next;
   }

   char[][] growCharArrays(char[][] arr)
   {
      int len = arr == null ? 0 : arr.length;
      char[][] next = new char[len + 1][];
      for (int i = 0; i < len; i++)
      {
         next[i] = arr[i];
      }
      return next;
   }

   public static void logMessage(String message)
   {
      if (debugMode)
      {
         System.out.println(message);
      }
   }
}
