package jdev;

import static org.junit.Assert.*;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Test;

public class SoundTest {
    static void shootTheEnemy(GameMap map) throws Exception {
        Actor enemy = Phone.sprite(1);
        Phone.pause();
        enemy.waypoints.removeAllElements();
        enemy.idle = true;
        enemy.state[13] = 100;
        enemy.setAnimation(1, 5);
        Phone.place(enemy, 13, 3, 1);
        Phone.place(map.hero, 15, 3, 3);
        Phone.resume();
        Phone.press('5');
        Phone.waitFor("hit", () -> enemy.state[13] < 100);
    }

    @Test
    public void playersAreMadeForMusicAndShotsOnlyWithSoundOn() throws Exception {
        Phone.startToMenu(false);
        GameMap map = Phone.newGame();
        shootTheEnemy(map);
        assertNull(map.musicPlayer);
        assertNull(map.sfxPlayer);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("game menu", () -> Phone.get(Phone.canvas, "options") != null);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.closeDialogsUntilPlay();
        assertTrue(Phone.canvas.optionOn);
        assertNotNull(map.musicPlayer);
        assertEquals(0, map.midiId);
        shootTheEnemy(map);
        // the host makes a WAV player only where the machine has an audio line; the game goes on either way
        if (AudioSystem.isLineSupported(new Line.Info(Clip.class))) {
            assertNotNull(map.sfxPlayer);
            assertEquals(2, map.sfxId);
        }
        Phone.closeDialogsUntilPlay();
    }
}
