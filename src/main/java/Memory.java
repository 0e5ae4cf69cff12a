/**
 * Object memory. bases[] maps a handle to the index of the object's word 0 in memory[]; handle 0
 * is null.
 */
class Memory
{
   public static int[] memory;
   public static int[] bases;

   /**
    * Frees the handle for reuse by the next allocation. Releasing null does nothing.
    */
   public static void releaseObject(int h)
   {
      if (h > 0 && h < bases.length)
      {
         bases[h] = -1;
      }
   }
}
