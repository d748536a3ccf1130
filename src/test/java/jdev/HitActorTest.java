package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HitActorTest {
    static GameMap map;

    @BeforeClass
    public static void play() throws Exception {
        Phone.startToMenu(false);
        map = Phone.newGame();
        Phone.pause();
    }

    static Actor spriteWithBehaviour(int behaviour) {
        for (int i = 0; i < map.sprites.size(); i++) {
            Actor actor = (Actor) map.sprites.elementAt(i);
            if (actor.frames != null && (actor.flags >> 4 & 0x3f) == behaviour) {
                return actor;
            }
        }
        throw new AssertionError("no sprite of behaviour " + behaviour);
    }

    @Test
    public void anInactiveTargetIsNotHit() {
        Actor person = spriteWithBehaviour(24);
        byte health = person.state[13];
        assertFalse(map.hitActor(person, 0, person.position));
        assertEquals(health, person.state[13]);
    }

    @Test
    public void aHitLowersAnEnemysHealthAndPlaysItsHurtAction() {
        Actor enemy = spriteWithBehaviour(1);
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
