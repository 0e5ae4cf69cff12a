/**
 * A class of the game file: its vtable maps a virtual slot to a function index.
 */
class ClassInfo
{
   public int[] vtable;
}
