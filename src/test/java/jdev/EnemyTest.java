/*
 * Both tests share one game started before the class and watch the map sprite Phone.sprite(1). The
 * first follows its patrol to its far waypoint and back, with the map highlight staying off. The
 * second empties the waypoints, places the enemy and the hero by hand, and waits in turn for the
 * highlight, the turn to facing 2 and a drop in the hero's health.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EnemyTest {
    static GameMap map;

    @BeforeClass
    public static void play() throws Exception {
        map = Phone.play();
    }

    @Test
    public void theEnemyPatrolsItsWaypoints() throws Exception {
        Actor enemy = Phone.sprite(1);
        assertEquals(2, enemy.waypoints.size());
        Phone.waitFor("the far waypoint", () -> enemy.state[0] == 17 && enemy.state[1] == 7);
        Phone.waitFor("the way back", () -> enemy.state[0] < 15);
        assertFalse(map.highlight);
    }

    @Test
    public void theEnemySpotsTheHeroTurnsAndShoots() throws Exception {
        Actor enemy = Phone.sprite(1);
        Phone.pause();
        enemy.waypoints.removeAllElements();
        Phone.place(enemy, 14, 8, 3);
        enemy.setAnimation(3, 5);
        // ahead of the enemy on its left, out of the narrow aim it shoots along
        Phone.place(map.hero, 13, 7, 3);
        map.hero.position[0] -= 6;
        Phone.resume();
        Phone.waitFor("spotted", () -> map.highlight);
        Phone.waitFor("turned to the hero", () -> enemy.state[9] == 2);
        Phone.waitFor("shot", () -> map.hero.state[13] < 100);
    }
}
