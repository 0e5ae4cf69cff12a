/**
 * An entry of the instance table, which opcodes 67 and 68 index with an object's word 0.
 */
class Instance
{
   public int classIndex;
}
