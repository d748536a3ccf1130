package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShootingTest {
    static GameMap map;

    @BeforeClass
    public static void play() throws Exception {
        map = Phone.play();
    }

    @Test
    public void eachShotCostsAmmoAndHurtsTheEnemyAheadUntilItDies() throws Exception {
        Actor enemy = Phone.enemyAhead();
        int ammo = map.hero.attributes[0];
        Phone.press('5');
        Phone.waitFor("hurt", () -> enemy.state[10] == 3);
        assertEquals(75, enemy.state[13]);
        assertEquals(ammo - 1, map.hero.attributes[0]);
        for (int shot = 2; shot <= 4; shot++) {
            Phone.press('5');
        }
        // the hurt action runs to its end, then the enemy with no health left dies
        Phone.waitFor("death", () -> enemy.state[10] == 4);
        assertEquals(0, enemy.state[13]);
        assertEquals(ammo - 4, map.hero.attributes[0]);
    }

    @Test
    public void withNoAmmoTheHeroShowsItsEmptyPose() throws Exception {
        Phone.pause();
        map.hero.attributes[0] = 0;
        Phone.resume();
        Phone.canvas.keyPressed(Phone.SELECT);
        Phone.waitFor("empty pose", () -> map.hero.state[10] == 1);
        Phone.canvas.keyReleased(Phone.SELECT);
        assertEquals(0, map.hero.attributes[0]);
    }
}
