/*
 * Drives the left-soft-key menu in one shared game. choose opens the menu and picks an item by
 * position, moveHeroTo places the hero while paused, and save and load wrap choose with the
 * dialogs they raise. The @Before method closes any leftover dialogs, so each test starts in play
 * whatever the previous test left.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game menu of the left soft key; each test starts and ends in play. */
public class InGameMenuTest {
    static GameMap map;

    @BeforeClass
    public static void play() throws Exception {
        map = Phone.play();
    }

    @Before
    public void inPlay() throws Exception {
        Phone.closeDialogsUntilPlay();
    }

    /**
     * Items are picked by position: 0 Save, 1 Load, 2 Sound, 3 Help, 4 About and 5 Quit, the six
     * lines of the game menu strings.
     */
    static void choose(int item) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("game menu", () -> Phone.get(Phone.canvas, "options") != null);
        assertEquals(6, ((String[]) Phone.get(Phone.canvas, "options")).length);
        for (int k = 0; k < item; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    static void moveHeroTo(int x, int y) throws Exception {
        Phone.pause();
        // The hero is placed facing 3 between pause and resume.
        Phone.place(Phone.map().hero, x, y, 3);
        Phone.resume();
    }

    static void save(int x, int y) throws Exception {
        moveHeroTo(x, y);
        choose(0);
        Phone.waitFor("saved", () -> "Game saved".equals(Phone.dialog()));
        // Dismisses the "Game saved" message before returning to play.
        Phone.press(Phone.SELECT);
        Phone.closeDialogsUntilPlay();
    }

    /** Loads the save made at (x, y) and waits for the game loop's frame that loaded it to end. */
    static void load(int x, int y) throws Exception {
        choose(1);
        Phone.waitFor("load question", () -> "Load the saved game?".equals(Phone.dialog()));
        Phone.press(Phone.SELECT);
        // The hero reaching the saved cell marks the load as done.
        Phone.waitFor("loaded", () -> Phone.map().hero.state[0] == x && Phone.map().hero.state[1] == y);
        int frame = (Integer) Phone.get(Phone.canvas, "frameCounter");
        // Waiting for the frame counter to pass its value at the load keeps later checks from
        // running in the middle of that frame.
        Phone.waitFor("the frame of the load", () -> (Integer) Phone.get(Phone.canvas, "frameCounter") > frame);
        Phone.closeDialogsUntilPlay();
    }

    static void saveThenLoad() throws Exception {
        save(15, 4);
        // Moving off the saved cell first makes a restored position visible.
        moveHeroTo(17, 9);
        load(15, 4);
    }

    @Test
    public void saveThenLoadRestoresThePosition() throws Exception {
        saveThenLoad();
    }

    static int[] floorPixels() {
        int[] pixels = new int[map.bufferImage.getWidth() * map.bufferImage.getHeight()];
        // Pixels are copied row by row at full width, so equal arrays mean equal pictures.
        map.bufferImage.getRGB(pixels, 0, map.bufferImage.getWidth(), 0, 0, map.bufferImage.getWidth(), map.bufferImage.getHeight());
        return pixels;
    }

    @Test
    public void loadingFromTheNextLevelRedrawsTheSavedLevelsFloor() throws Exception {
        save(3, 2);
        moveHeroTo(2, 2);
        // Holding left from (2, 2) steps onto the '6' cell at (1, 2) of Level 1. Its cells entry
        // {0, 6} points at the sixth script, the level change to level 1, which statValue(2, 0,
        // false) then reports.
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.waitFor("level 2", () -> map.statValue(2, 0, false) == 1);
        Phone.canvas.keyReleased(Phone.LEFT);
        Phone.closeDialogsUntilPlay();
        // the same cell, so the view does not scroll
        moveHeroTo(3, 2);
        load(3, 2);
        // The load must bring back level 0.
        assertEquals(0, map.statValue(2, 0, false));
        Phone.pause();
        int[] shown = floorPixels();
        // Clearing the buffer and setting the viewport repaints the floor from scratch, so
        // matching pixels mean the load redrew the saved level's floor rather than keeping level
        // 2's.
        map.bufferImage = null;
        map.setViewport(map.hero.position[0], map.hero.position[1], false, true);
        int[] painted = floorPixels();
        Phone.resume();
        assertArrayEquals(painted, shown);
    }

    @Test
    public void soundHelpAndAboutReturnToPlay() throws Exception {
        // Sound toggles in place, while Help and About open screens 3 and 4, which the right soft
        // key leaves for play, screen state 101.
        boolean sound = Phone.canvas.soundOn;
        choose(2);
        Phone.waitFor("sound toggled", () -> Phone.canvas.soundOn == !sound);
        Phone.closeDialogsUntilPlay();
        choose(3);
        Phone.waitFor("help", () -> Phone.screenState() == 3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("play", () -> Phone.screenState() == 101);
        choose(4);
        Phone.waitFor("about", () -> Phone.screenState() == 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("play", () -> Phone.screenState() == 101);
    }

    @Test
    public void quitAsksSavesAndContinueRestoresThatGame() throws Exception {
        moveHeroTo(13, 6);
        choose(5);
        Phone.waitFor("quit question", () -> "Save and quit to the menu?".equals(Phone.dialog()));
        Phone.press(Phone.SELECT);
        Phone.waitFor("start menu", () -> Phone.screenState() == 100 && Phone.get(Phone.canvas, "options") != null);
        // Quitting to the menu releases the level, leaving cellGrid null.
        assertNull(map.cellGrid);
        // The first menu item, Continue, brings back the game saved on quit at (13, 6).
        Phone.press(Phone.SELECT);
        Phone.closeDialogsUntilPlay();
        Phone.waitFor("continued", () -> map.cellGrid != null && map.hero.state[0] == 13 && map.hero.state[1] == 6);
    }
}
