/*
 * With sound off, shooting the enemy makes no music or effect player. Turning sound on from the
 * in-game menu (two DOWN, then SELECT) starts the menu music, midi 0, and the next shot makes an
 * effect player for sound 2.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    static void shootTheEnemy() throws Exception {
        Actor enemy = Phone.enemyAhead();
        // The wait only needs health to drop below this starting value.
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
        Phone.waitFor("menu music", () -> Phone.canvas.soundOn && map.musicPlayer != null && map.midiId == 0);
        shootTheEnemy();
        Phone.waitFor("shot sound", () -> map.sfxPlayer != null && map.sfxId == 2);
        Phone.closeDialogsUntilPlay();
    }
}
