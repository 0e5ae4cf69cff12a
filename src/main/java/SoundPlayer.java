/*
 * Plays the game's sounds through MMAPI. Each sound id indexes names, and its player is created,
 * realised and given the volume on first use, then kept; a separate filePlayer is made fresh for
 * each playFile call. Every start stops the player first, may rewind it and may set a loop count,
 * and errors are printed to System.err rather than thrown. pause() records which players were
 * running so resume() restarts only those.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MMAPI players of the game file's sounds: sound id n is the n-th name.
 */
class SoundPlayer
{
   public static String[] names = new String[0];
   public static int volume = 100;
   private static Player[] players = new Player[0];
   private static Player filePlayer;
   private static Player[] paused = new Player[0];

   private static Player create(String name) throws Exception
   {
      // Only names ending in .wav, in any case, are opened as WAV; all others as MIDI.
      String type = name.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/midi";
      Player player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/" + name), type);
      player.realize();
      level(player);
      return player;
   }

   // Sets the player's VolumeControl, when it has one, to the volume.
   private static void level(Player player)
   {
      VolumeControl control = player == null ? null : (VolumeControl)player.getControl("VolumeControl");
      if (control != null)
      {
         control.setLevel(volume);
      }
   }

   // The player of sound id, created on first use; null when it cannot be had.
   private static Player player(int id)
   {
      if (id < 0 || id >= names.length)
      {
         return null;
      }
      // A new, empty cache is made whenever names holds more entries than it.
      if (players.length < names.length)
      {
         players = new Player[names.length];
      }
      try
      {
         if (players[id] == null)
         {
            players[id] = create(names[id]);
         }
      }
      catch (Exception e)
      {
         // A failed create leaves the entry null, so the next call tries again.
         System.err.println("sound " + id + ": " + e);
      }
      return players[id];
   }

   private static void start(int id, int loops, boolean rewind)
   {
      Player player = player(id);
      try
      {
         if (player != null)
         {
            // Stopping first lets a running sound start over; without rewind it carries on from
            // where it stopped.
            player.stop();
            if (rewind)
            {
               player.setMediaTime(0);
            }
            // Loop count 0 keeps the player's current count; 1 plays once and -1 loops until
            // stopped.
            if (loops != 0)
            {
               player.setLoopCount(loops);
            }
            player.start();
         }
      }
      catch (Exception e)
      {
         System.err.println("sound " + id + ": " + e);
      }
   }

   public void startPlayer(int id)
   {
      start(id, 0, false);
   }

   // Starts the sound again from the beginning.
   public void restartPlayer(int id)
   {
      start(id, 0, true);
   }

   public static void stopPlayers()
   {
      for (int i = 0; i < players.length; i++)
      {
         stop(players[i]);
      }
      stop(filePlayer);
   }

   private static void stop(Player player)
   {
      try
      {
         if (player != null)
         {
            player.stop();
         }
      }
      catch (Exception e)
      {
      }
   }

   public static boolean isPlaying(int id)
   {
      return id >= 0 && id < players.length && players[id] != null && players[id].getState() == Player.STARTED;
   }

   // Plays the sound once from the start.
   public static void play(int id)
   {
      start(id, 1, true);
   }

   public static void loop(int id)
   {
      start(id, -1, true);
   }

   public static void playFile(String name, int loops, boolean stopOthers)
   {
      if (stopOthers)
      {
         stopPlayers();
      }
      // The previous file player is only stopped before being replaced.
      stop(filePlayer);
      try
      {
         filePlayer = create(name);
         if (loops != 0)
         {
            filePlayer.setLoopCount(loops);
         }
         filePlayer.start();
      }
      catch (Exception e)
      {
         System.err.println("sound " + name + ": " + e);
      }
   }

   public static void setVolume(int v)
   {
      // Applied to existing players now, and to new ones as create levels them.
      volume = v;
      for (int i = 0; i < players.length; i++)
      {
         level(players[i]);
      }
      level(filePlayer);
   }

   public static int getVolume()
   {
      return volume;
   }

   // Stops the sounds that are playing; resume() starts them again.
   public static void pause()
   {
      // One extra entry at the end stands for filePlayer.
      paused = new Player[players.length + 1];
      for (int i = 0; i < paused.length; i++)
      {
         Player player = i < players.length ? players[i] : filePlayer;
         if (player != null && player.getState() == Player.STARTED)
         {
            paused[i] = player;
            stop(player);
         }
      }
   }

   public static void resume()
   {
      for (int i = 0; i < paused.length; i++)
      {
         try
         {
            if (paused[i] != null)
            {
               paused[i].start();
            }
         }
         catch (Exception e)
         {
         }
      }
      // Cleared so a second resume starts nothing.
      paused = new Player[0];
   }
}
