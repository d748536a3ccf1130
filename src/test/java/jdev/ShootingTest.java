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
    public void theNearestActorInTheLineOfFireIsAimedAt() throws Exception {
        Phone.pause();
        // two more guards, the farther one later in the sprite list
        map.spawnSprite(0, 0, 0, 0);
        map.spawnSprite(0, 0, 0, 0);
        Actor near = (Actor) map.sprites.elementAt(map.sprites.size() - 2);
        Actor far = (Actor) map.sprites.lastElement();
        Phone.place(map.hero, 15, 3, 3);
        // the far one straight ahead two cells west, the near one a little below that line
        Phone.place(far, 13, 3, 1);
        Phone.place(near, 14, 3, 1);
        near.position[0] -= 12;
        near.position[1] += 10;
        map.hero.steer();
        short[] aim = {map.hero.destination[0], map.hero.destination[1]};
        map.sprites.removeElement(near);
        map.sprites.removeElement(far);
        Phone.resume();
        // the near guard, pulled back toward the hero by its half width
        assertEquals(near.position[0] + 8, aim[0]);
        assertEquals(near.position[1], aim[1]);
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
