/*
 * Calls hitActor directly on one paused game. An inactive person, Phone.sprite(24), is not hit and
 * keeps its health. A hit enemy loses health and shows action 3, and the hero hit from 10 health
 * drops to 0 and shows action 4; these are the hurt and dead actions that characterRows builds.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HitActorTest {
    static GameMap map;

    @BeforeClass
    public static void play() throws Exception {
        map = Phone.play();
        // The game stays paused for the whole class, so only hitActor changes the states being
        // checked.
        Phone.pause();
    }

    @Test
    public void anInactiveTargetIsNotHit() {
        Actor person = Phone.sprite(24);
        byte health = person.state[13];
        assertFalse(map.hitActor(person, 0, person.position));
        assertEquals(health, person.state[13]);
    }

    @Test
    public void aHitLowersAnEnemysHealthAndPlaysItsHurtAction() {
        Actor enemy = Phone.sprite(1);
        byte health = enemy.state[13];
        assertTrue(map.hitActor(enemy, 0, enemy.position));
        assertTrue(enemy.state[13] < health);
        assertEquals(3, enemy.state[10]);
    }

    @Test
    public void theHeroHitDownToNoHealthPlaysItsDeathPose() {
        map.hero.state[13] = 10;
        assertTrue(map.hitActor(map.hero, 1, map.hero.position));
        assertEquals(0, map.hero.state[13]);
        assertEquals(4, map.hero.state[10]);
    }
}
