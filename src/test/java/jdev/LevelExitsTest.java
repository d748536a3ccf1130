/*
 * Walks the hero out through the first level's exit and then through level 2's exit. Each exit
 * plays a two-frame timed intro before the next screen, and the second one leads to the start menu
 * with the map idle.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelExitsTest {
    @Test
    public void theExitsLoadLevelTwoThenTheEndingAndTheStartMenu() throws Exception {
        GameMap map = Phone.play();
        Phone.pause();
        Phone.place(map.hero, 2, 2, 3);
        Phone.resume();
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.waitFor("level 2 intro", () -> Phone.canvas.timedFrames.size() == 2);
        Phone.canvas.keyReleased(Phone.LEFT);
        // statValue(2, 0, false) is 0 on the first level, as NewGameTest shows, and 1 once level 2
        // has loaded.
        Phone.waitFor("level 2", () -> map.statValue(2, 0, false) == 1);
        Phone.closeDialogsUntilPlay();
        assertEquals(1, map.statValue(2, 0, false));
        assertEquals(0, map.hero.state[0]);
        assertEquals(18, map.hero.state[1]);
        Phone.pause();
        Phone.place(map.hero, 0, 2, 2);
        Phone.resume();
        Phone.canvas.keyPressed(Phone.UP);
        Phone.waitFor("ending", () -> Phone.canvas.timedFrames.size() == 2);
        Phone.canvas.keyReleased(Phone.UP);
        Phone.waitFor("start menu", () -> Phone.screenState() == 100);
        assertTrue(map.idle);
    }
}
