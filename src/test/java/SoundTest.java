/*
 * Checks the sound natives: starting and stopping by id, asking whether a sound plays, playing a
 * file with a loop count, volume clamping, and pause and resume. Sound ids index game.sounds. The
 * file player's state is read from SoundPlayer's private filePlayer field by reflection.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends GameTest
{
   @Test
   public void soundsStartStopAndTellWhetherTheyPlay() throws Exception
   {
      GameFile game = new GameFile();
      game.sounds = new String[] {"tune.mid"};
      // After native 0xA7 starts id 0, native 0xA9 reports 1. Passing -1 to native 0xA8 stops it,
      // and the query gives 0.
      game.push(0).callNative(0xA7).push(0).callNative(0xA9).op(45, 1).push(-1).callNative(0xA8);
      // After native 0xAD, and after 0xAF, with 0, the query reads 1.
      game.push(0).callNative(0xA9).op(45, 2).push(0).callNative(0xAD).push(0).callNative(0xA9).op(45, 3);
      game.push(0).callNative(0xA8).push(0).callNative(0xAF).push(0).callNative(0xA9).op(45, 4);
      // Id 5 has no entry in the one-sound list. Nothing about it is asserted beyond the run
      // completing.
      game.push(-1).callNative(0xA8).push(5).callNative(0xA7).idle();
      run(game);
      assertEquals(1, memory(1));
      assertEquals(0, memory(2));
      assertEquals(1, memory(3));
      assertEquals(1, memory(4));
   }

   @Test
   public void withoutSoundsTheIdIsIgnored() throws Exception
   {
      // With no sound player the query reads 0, and the frame does not create a player.
      CGame.soundPlayer = null;
      GameFile game = new GameFile();
      game.push(0).callNative(0xA7).push(0).callNative(0xA9).op(45, 1).idle();
      run(game);
      assertEquals(0, memory(1));
      assertEquals(null, CGame.soundPlayer);
   }

   @Test
   public void fileIsPlayedWithALoopCountStoppingTheOthers() throws Exception
   {
      GameFile game = new GameFile();
      game.sounds = new String[] {"tune.mid"};
      // After the file call with 2 and 1, the query for sound 0 reads 0. stopPlayers then stops
      // the file player for later tests.
      game.push(0).callNative(0xA7).push(game.constant("tune.mid"), 2, 1).callNative(0xAE);
      game.push(0).callNative(0xA9).op(45, 1).idle();
      run(game);
      assertEquals(0, memory(1));
      SoundPlayer.stopPlayers();
   }

   @Test
   public void volumeIsClampedAndPauseResumesWhatPlayed() throws Exception
   {
      GameFile game = new GameFile();
      game.sounds = new String[] {"tune.mid"};
      // A volume of 150 reads back through 0xAB as 100. After -5, native 0xB0 reads 0.
      game.push(150).callNative(0xAA).callNative(0xAB).op(45, 1).push(-5).callNative(0xAA).callNative(0xB0).op(45, 2);
      game.push(0).callNative(0xA7).push(0).callNative(0xAF).push(game.constant("tune.mid"), 3, 0).callNative(0xAE);
      // Native 0xB1 pauses and 0xB2 resumes. The query reads 0 while paused and 1 after.
      game.callNative(0xB1).push(0).callNative(0xA9).op(45, 3).op(144);
      game.callNative(0xB2).push(0).callNative(0xA9).op(45, 4).push(3).callNative(0xAC).op(144);
      game.push(-1).callNative(0xA8).callNative(0xB1).callNative(0xB2).idle();
      run(game);
      // The file player is prefetched after the first frame, started after the frame that runs
      // 0xB2, and prefetched again after the last pause.
      assertEquals(Player.PREFETCHED, filePlayer().getState());
      CGame.game.frame();
      assertEquals(Player.STARTED, filePlayer().getState());
      CGame.game.frame();
      assertEquals(Player.PREFETCHED, filePlayer().getState());
      assertEquals(100, memory(1));
      assertEquals(0, memory(2));
      assertEquals(0, memory(3));
      assertEquals(1, memory(4));
      assertEquals(3, GameState.soundSelect);
   }

   static Player filePlayer() throws Exception
   {
      Field field = SoundPlayer.class.getDeclaredField("filePlayer");
      field.setAccessible(true);
      return (Player)field.get(null);
   }
}
