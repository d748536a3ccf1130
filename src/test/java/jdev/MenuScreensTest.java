/*
 * Drives the start menu with key presses and checks the cursor, the sound toggle, the help and
 * about pages, and the text wrapper. All tests share one MIDlet, started once with sound on. Each
 * test must end back at the start menu, because the next test's @Before waits for screen state 100
 * with options shown and would time out otherwise.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start menu and the pages it opens; each test starts and ends at the start menu. */
public class MenuScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu(true);
    }

    @Before
    public void atTheStartMenu() throws Exception {
        Phone.waitFor("start menu", () -> Phone.screenState() == 100 && Phone.get(Phone.canvas, "options") != null);
    }

    static int cursor() {
        return (Integer) Phone.get(Phone.canvas, "cursor");
    }

    /**
     * Presses DOWN until the cursor reaches item, so item must be a valid index or the loop never
     * stops.
     */
    static void choose(int item) throws Exception {
        while (cursor() != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    @Test
    public void theCursorWrapsAndSoundTogglesItsMark() throws Exception {
        assertEquals(6, ((String[]) Phone.get(Phone.canvas, "options")).length);
        // UP from item 0 wraps to the last of the six items, 5, and DOWN from there wraps back to
        // 0.
        Phone.press(Phone.UP);
        assertEquals(5, cursor());
        Phone.press(Phone.DOWN);
        assertEquals(0, cursor());
        boolean sound = Phone.canvas.soundOn;
        choose(2);
        Phone.waitFor("sound toggled", () -> Phone.canvas.soundOn == !sound);
        atTheStartMenu();
        choose(2);
        Phone.waitFor("sound toggled back", () -> Phone.canvas.soundOn == sound);
    }

    @Test
    public void helpScrollsAndBackReturns() throws Exception {
        choose(3);
        Phone.waitFor("help", () -> Phone.screenState() == 3);
        assertTrue((Integer) Phone.get(Phone.canvas, "pageCount") > 1);
        Phone.press(Phone.DOWN);
        assertEquals(1, cursor());
        Phone.press(Phone.UP);
        assertEquals(0, cursor());
        Phone.press(Phone.RIGHT_SOFT);
        atTheStartMenu();
    }

    @Test(timeout = 10000)
    public void aWordWiderThanTheLineIsCutWhereTheLineEnds() {
        String word = "Catpatrolwalksthestreetsallnightlongandneverstopsforanything";
        // The long word is cut mid-word on each line. Joining the lines gives back the text with
        // its spaces but without the newline, so the wrapper drops the line break but no other
        // character.
        String text = word + " go " + word + "\n" + word;
        int width = MenuCanvas.screenWidth - 8;
        String[] lines = Phone.canvas.wrapText(text, width);
        for (String line : lines) {
            assertTrue(line, Phone.canvas.font.stringWidth(line) <= width);
        }
        assertEquals(text.replace("\n", ""), String.join("", lines));
    }

    @Test
    public void aboutShowsThePictureAndBackReturns() throws Exception {
        choose(4);
        Phone.waitFor("about", () -> Phone.screenState() == 4);
        assertEquals(2, Phone.canvas.pictureFrames.size());
        Phone.press(Phone.RIGHT_SOFT);
        atTheStartMenu();
        // Leaving the about page empties pictureFrames, which held two frames while it showed.
        assertEquals(0, Phone.canvas.pictureFrames.size());
    }
}
