import javax.microedition.lcdui.Font;

/**
 * A font slot holding the MIDP font of a size (Font.SIZE_LARGE 16, SIZE_MEDIUM 0, SIZE_SMALL 8)
 * and style (STYLE_BOLD 1, STYLE_ITALIC 2), underlined or not.
 */
class AnimationPlayer extends SpriteSlot
{
   public AnimationPlayer(int size, int style, boolean underlined)
   {
      super(Font.getFont(Font.FACE_SYSTEM, style | (underlined ? Font.STYLE_UNDERLINED : 0), size));
   }
}
