/**
 * One entry of the function table: a script function, or a native when flags has bit value 4
 * (entryPc is then the native id).
 */
class CallFrame
{
   public int flags;
   public int entryPc;
   public int savedArgs;
   public int frameSize;
}
