/*
 * Runs on one shared game. A lone press turns the hero without moving it, holding LEFT moves it
 * and scrolls the view, a wall stops it, and the HUD draws its four icon colours.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkingTest {
    static GameMap map;

    @BeforeClass
    public static void play() throws Exception {
        map = Phone.play();
    }

    @Test
    public void theFirstPressTurnsThenTheHeroStepsAndTheViewFollows() throws Exception {
        short y = map.hero.position[1];
        // a press right after another repeats it; past the key cooldown it only turns
        Thread.sleep(900);
        Phone.press('2');
        assertEquals(2, map.hero.state[9]);
        assertEquals(y, map.hero.position[1]);
        Phone.pause();
        Phone.place(map.hero, 15, 3, 3);
        short viewX = map.viewState[6];
        Phone.resume();
        Phone.hold(Phone.LEFT, 600);
        // cellOrigin fills the array with the pixel origin of the start cell (15, 3), so the
        // hero's x must now lie below it.
        assertTrue(map.hero.position[0] < map.cellOrigin(15, 3, new short[2])[0]);
        assertTrue(viewX < map.viewState[6]);
    }

    @Test
    public void wallsBlock() throws Exception {
        Phone.pause();
        Phone.place(map.hero, 7, 8, 3);
        Phone.resume();
        Phone.hold(Phone.LEFT, 1000);
        // the wall column stands at x 6: the hero's box stops less than a step from its edge
        int left = map.hero.position[0] - (map.hero.flags >> 16 & 0xff);
        // Bits 16 to 23 of flags give the amount taken off position[0]. With 24-pixel cells, cell
        // 7 starts at 168, so the box's left edge must land in 168 to 171.
        assertTrue(left >= 7 * 24 && left < 7 * 24 + 4);
    }

    @Test
    public void theHudShowsHealthAndBothAmmoCounts() throws Exception {
        Image screen = Image.createImage(MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        Phone.pause();
        map.dirtyFlags = 127;
        map.paint(screen.getGraphics());
        Phone.resume();
        int[] hud = new int[MenuCanvas.screenWidth * 36];
        // Copies the bottom 36 rows, where the HUD is drawn, using the screen width as scan
        // length.
        screen.getRGB(hud, 0, MenuCanvas.screenWidth, 0, MenuCanvas.screenHeight - 36, MenuCanvas.screenWidth, 36);
        int[] icons = {0xE04040, 0xC0C040, 0x40A040, 0xF0F0F0};
        for (int icon : icons) {
            boolean shown = false;
            for (int pixel : hud) {
                shown |= (pixel & 0xFFFFFF) == icon;
            }
            assertTrue(Integer.toHexString(icon), shown);
        }
    }
}
