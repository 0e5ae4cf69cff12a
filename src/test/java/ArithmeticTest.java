/*
 * Builds small scripts with GameFile, runs them and checks the words they store: each op(45, n) is
 * matched by a check of memory(n) after the run, and op(144) closes each script.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArithmeticTest extends GameTest
{
   @Test
   public void scriptComputesWithOperatorsJumpsSwitchLocalsGlobalsAndConstants() throws Exception
   {
      GameFile game = new GameFile();
      game.globals = new int[] {11, 22};
      game.push(7, 5).op(1).push(3).op(3).push(4).op(2).push(5).op(5).op(45, 1);
      game.push(6, 3).op(20).push(1).op(26).op(24).op(45, 2);
      game.push(-16).push(2).op(17).push(0xff).op(11).op(45, 3);
      game.push(0);
      int jump = game.pc();
      game.op(30, 10, 0, 0, 0).push(99).op(45, 4);
      game.push(7).op32(90, 2).word(5).word(0).word(7).word(5).push(98).op(45, 5).push(8).op(38, 0).op(36, 0).op(45, 5);
      game.op(72, 1).op(45, 6);
      // data points one past the push opcode below, at its operand bytes 0x81 0x80 0x34 0x12; read
      // as 16 bits they give 0x8081, which is -32639 signed.
      int data = game.pc() + 1;
      game.push(0x12348081).op(93);
      game.op32(80, data).op(45, 7).op(82, 0xf6).op(149, 0xf6).op(2).op(45, 8).op(173, 3).op(45, 9);
      game.op(144);
      run(game);
      assertEquals(2, memory(1));
      assertEquals(0, memory(2));
      assertEquals(0xfc, memory(3));
      assertEquals(0, memory(4));
      assertEquals(8, memory(5));
      assertEquals(22, memory(6));
      assertEquals(-32639, memory(7));
      assertEquals(-256, memory(8));
      assertEquals(259, memory(9));
   }

   @Test
   public void jumpOffsetsCountFromTheEndOfTheFiveByteInstruction() throws Exception
   {
      GameFile game = new GameFile();
      game.op(163, 5, 0, 0, 0).push(1).op(45, 1);
      game.op(28, 5, 0, 0, 0).push(1).op(45, 2);
      game.push(1).op(33, 5, 0, 0, 0).push(1).op(45, 3);
      game.push(1).op(164, 5, 0, 0, 0).push(1).op(45, 4);
      int back = game.pc();
      game.op(42, 5).op(7).op(94).op(45, 5).push(3).op(20);
      // The offset is counted as GameFile.jump counts it, from the end of this five-byte jump back
      // to the pc saved before the loop.
      game.op(33, back - (game.pc() + 5), 0, 0, 0);
      game.op(144);
      run(game);
      assertEquals(0, memory(1));
      assertEquals(0, memory(2));
      assertEquals(0, memory(3));
      assertEquals(1, memory(4));
      assertEquals(3, memory(5));
   }

   @Test
   public void switchWithoutAMatchFallsThroughPastTheTable() throws Exception
   {
      GameFile game = new GameFile();
      // With value 6 matching no entry, the push of 1 after the table's last word runs, so
      // memory(1) ends as 1.
      game.push(6).op32(90, 2).word(5).word(5).word(7).word(5).push(1).op(45, 1).op(144);
      run(game);
      assertEquals(1, memory(1));
   }

   @Test
   public void localsReachTheCallersWordsBelowTheFrame() throws Exception
   {
      GameFile game = new GameFile();
      // -3 & 0xff writes the negative local index as the single operand byte 253.
      game.op(121, 9, 0).op(129, 0, 1).op(36, 1).op(45, 1).op(36, -3 & 0xff).op(45, 2);
      game.op(160).op(1).op(45, 3).op(159).op(45, 4).op(144);
      run(game);
      assertEquals(9, memory(1));
      assertEquals(-1, memory(2));
      assertEquals(9, memory(3));
      assertEquals(0, memory(4));
   }

   @Test
   public void constantsAreSignedOrUnsignedAsTheOpcodeSays() throws Exception
   {
      GameFile game = new GameFile();
      // op(83, 0, 0x80) gives 0x8000 little-endian, -32768 signed; 0x1ff keeps the byte 0xff, -1;
      // 0x17fff keeps 0x7fff, 32767.
      game.op(83, 0, 0x80).op(45, 1).push(0x1ff).op(85).op(45, 2).push(0x17fff).op(86).op(45, 3);
      // Three adds over the four bytes give 1 + 2 + 3 - 1 = 5, so 0xff is read as -1.
      game.op(95, 1, 2, 3, 0xff).op(1).op(1).op(1).op(45, 4).op(150, 200).op(1).op(1).op(45, 5);
      game.op(162).op(161).op(1).op(176, 1).op(1).op(45, 6);
      int data = game.pc() + 1;
      // Opcode 79 reads the first data byte, 0x81, as -127, and opcode 81 reads the whole word.
      game.push(0x12348081).op(93).op32(79, data).op(45, 7).op32(81, data).op(45, 8).op(144);
      run(game);
      assertEquals(-32768, memory(1));
      assertEquals(-1, memory(2));
      assertEquals(32767, memory(3));
      assertEquals(5, memory(4));
      assertEquals(600, memory(5));
      assertEquals(1026, memory(6));
      assertEquals(-127, memory(7));
      assertEquals(0x12348081, memory(8));
   }
}
