/*
 * Tests the scripted person beside a door. Bumping the person asks a question, and the answer
 * decides whether the door's tile at cellGrid[2][6] becomes 0; a choice dialog follows. The tests
 * share one game started in @BeforeClass, so the no-answer test compares against the tile it read
 * itself rather than a fixed value.
 */
package jdev;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptsTest {
    static GameMap map;

    @BeforeClass
    public static void play() throws Exception {
        map = Phone.play();
    }

    static int doorTile() {
        // The tile sits in bits 4 to 9 of the cell value; for 933, 933 >> 4 is 58 and 58 & 63 is
        // 58.
        return map.cellGrid[2][6] >> 4 & 63;
    }

    /** Walks the hero up into the person, who asks its question. */
    static void bumpThePerson() throws Exception {
        Phone.pause();
        Phone.place(map.hero, 11, 2, 2);
        Phone.resume();
        Phone.canvas.keyPressed(Phone.UP);
        Phone.waitFor("question", () -> "Shall I open the door for you?".equals(Phone.dialog()));
        Phone.canvas.keyReleased(Phone.UP);
    }

    @Test
    public void noKeepsTheDoorShutAndNothingIsChosen() throws Exception {
        bumpThePerson();
        int door = doorTile();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("answer", () -> "Then find another way.".equals(Phone.dialog()));
        Phone.press(Phone.SELECT);
        Phone.waitFor("choice", () -> Phone.dialog() != null && Phone.dialog().startsWith("Take"));
        Phone.press(Phone.SELECT);
        Phone.closeDialogsUntilPlay();
        assertEquals(door, doorTile());
    }

    @Test
    public void theOpenedDoorIsSavedOnceAndANewGameForgetsIt() throws Exception {
        bumpThePerson();
        Phone.press(Phone.SELECT);
        Phone.waitFor("answer", () -> "There, it is open.".equals(Phone.dialog()));
        Phone.closeDialogsUntilPlay();
        // The log's size is taken after the door opens and must be the same after a save and a
        // load, with the door still open.
        Vector<?> log = (Vector<?>) Phone.get(map, "eventLog");
        int changes = log.size();
        InGameMenuTest.saveThenLoad();
        assertEquals(0, doorTile());
        assertEquals(changes, log.size());
        // Item 5 asks to quit, and SELECT confirms. After that, a fresh game's own save and load
        // must show the door shut again.
        InGameMenuTest.choose(5);
        Phone.waitFor("quit question", () -> Phone.dialog() != null);
        Phone.press(Phone.SELECT);
        Phone.waitFor("start menu", () -> Phone.screenState() == 100 && Phone.get(Phone.canvas, "options") != null);
        Phone.newGame();
        InGameMenuTest.saveThenLoad();
        assertTrue(doorTile() != 0);
    }

    @Test
    public void yesOpensTheDoorAndTheChoiceRunsItsOwnEntries() throws Exception {
        bumpThePerson();
        int ammo = map.hero.attributes[0];
        Phone.press(Phone.SELECT);
        Phone.waitFor("answer", () -> "There, it is open.".equals(Phone.dialog()));
        assertEquals(0, doorTile());
        Phone.press(Phone.SELECT);
        Phone.waitFor("choice", () -> Phone.dialog() != null && Phone.dialog().startsWith("Take"));
        // Two entries down from where the choice starts is the entry that adds 20 to the ammo.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("gift", () -> "Here, ammo.".equals(Phone.dialog()));
        assertEquals(ammo + 20, map.hero.attributes[0]);
        Phone.closeDialogsUntilPlay();
    }
}
