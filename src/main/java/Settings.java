/**
 * Settings kept for the game (native 0x93).
 */
class Settings
{
   public static int settingValue;
}
