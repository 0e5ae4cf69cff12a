/*
 * Collects bytes in a buffer from begin() on and, at end(), turns them into Base64 text that
 * toText() returns until the next end(); before any end() toText() returns an empty string.
 */
import java.io.ByteArrayOutputStream;

/**
 * Base64 of the bytes written between begin() and end().
 */
class TextEncoder
{
   private static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
   private ByteArrayOutputStream bytes;
   private String text = "";

   public void begin()
   {
      bytes = new ByteArrayOutputStream();
   }

   public void write(byte[] data)
   {
      bytes.write(data, 0, data.length);
   }

   public void end()
   {
      byte[] data = bytes.toByteArray();
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < data.length; i += 3)
      {
         int group = (data[i] & 0xff) << 16;
         if (i + 1 < data.length)
         {
            group |= (data[i + 1] & 0xff) << 8;
         }
         if (i + 2 < data.length)
         {
            group |= data[i + 2] & 0xff;
         }
         for (int j = 0; j < 4; j++)
         {
            // Position i + j - 1 is always in range for j = 0 and 1, so one trailing byte gives
            // two digits and "==", and two trailing bytes give three digits and "=".
            buffer.append(i + j - 1 < data.length ? DIGITS.charAt((group >> (18 - 6 * j)) & 0x3f) : '=');
         }
      }
      text = buffer.toString();
   }

   public String toText()
   {
      return text;
   }
}
