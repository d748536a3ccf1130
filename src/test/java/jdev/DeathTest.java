/*
 * Lets the hero fall twice in one game. Answering yes restarts at cell (19, 2) with full health,
 * level stat back to 0 and attribute 0 at 30; answering no with the right soft key returns to the
 * start menu, screen state 100.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {
    /**
     * Changes stat 1 by -100 between pause and resume, then waits for the continue question.
     */
    static void fall(GameMap map) throws Exception {
        Phone.pause();
        map.hero.adjustStat(1, -100, true);
        Phone.resume();
        Phone.waitFor("continue question", () -> "You are down. Continue?".equals(Phone.dialog()));
    }

    @Test
    public void atNoHealthYesRestartsTheLevelAtItsRestartCellAndNoReturnsToTheMenu() throws Exception {
        GameMap map = Phone.play();
        fall(map);
        Phone.press(Phone.SELECT);
        Phone.waitFor("restart", () -> map.hero.state[0] == 19 && map.hero.state[13] == 100);
        assertEquals(2, map.hero.state[1]);
        assertEquals(0, map.statValue(2, 0, false));
        Phone.closeDialogsUntilPlay();
        assertEquals(30, map.hero.attributes[0]);
        fall(map);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("start menu", () -> Phone.screenState() == 100);
    }
}
