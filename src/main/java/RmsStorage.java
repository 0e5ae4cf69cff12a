import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Records on MIDP RecordStore. The last boolean of a call closes the store afterwards; closeAll()
 * closes any left open.
 */
class RmsStorage
{
   private static Hashtable open = new Hashtable();

   private static RecordStore open(String name, boolean create) throws Exception
   {
      RecordStore store = (RecordStore)open.get(name);
      if (store == null)
      {
         store = RecordStore.openRecordStore(name, create);
         open.put(name, store);
      }
      return store;
   }

   private static void close(String name)
   {
      RecordStore store = (RecordStore)open.remove(name);
      try
      {
         if (store != null)
         {
            store.closeRecordStore();
         }
      }
      catch (Exception e)
      {
      }
   }

   public static boolean existsRecord(String name, boolean close)
   {
      try
      {
         open(name, false);
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
      finally
      {
         if (close)
         {
            close(name);
         }
      }
   }

   // Whether a store of that name exists.
   public static boolean isResource(String name)
   {
      return existsRecord(name, true);
   }

   // Record 1 of the store, or null.
   public static byte[] readResource(String name)
   {
      try
      {
         return open(name, false).getRecord(1);
      }
      catch (Exception e)
      {
         return null;
      }
      finally
      {
         close(name);
      }
   }

   // Replaces record 1; 1 on success, 0 on failure.
   public static int writeRecord(String name, byte[] data, int off, int len, boolean close)
   {
      try
      {
         RecordStore store = open(name, true);
         if (store.getNumRecords() == 0)
         {
            store.addRecord(data, off, len);
         }
         else
         {
            store.setRecord(1, data, off, len);
         }
         return 1;
      }
      catch (Exception e)
      {
         return 0;
      }
      finally
      {
         if (close)
         {
            close(name);
         }
      }
   }

   // Adds empty records until the store holds wanted or storage is full; returns how many it holds.
   public static int countRecords(String name, int wanted, boolean close)
   {
      int count = 0;
      try
      {
         RecordStore store = open(name, true);
         count = store.getNumRecords();
         while (count < wanted)
         {
            store.addRecord(null, 0, 0);
            count++;
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
         if (close)
         {
            close(name);
         }
      }
      return count;
   }

   public static void closeAll()
   {
      Enumeration names = open.keys();
      while (names.hasMoreElements())
      {
         close((String)names.nextElement());
      }
   }
}
