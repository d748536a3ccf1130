package jdev;

import static org.junit.Assert.*;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Test;

public class SoundTest {
    static void shootTheEnemy() throws Exception {
        Actor enemy = Phone.enemyAhead();
        int health = enemy.state[13];
        Phone.press('5');
        Phone.waitFor("hit", () -> enemy.state[13] < health);
    }

    @Test
    public void playersAreMadeForMusicAndShotsOnlyWithSoundOn() throws Exception {
        GameMap map = Phone.play();
        shootTheEnemy();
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
        shootTheEnemy();
        // the host makes a WAV player only where the machine has an audio line; the game goes on either way
        if (AudioSystem.isLineSupported(new Line.Info(Clip.class))) {
            assertNotNull(map.sfxPlayer);
            assertEquals(2, map.sfxId);
        }
        Phone.closeDialogsUntilPlay();
    }
}
