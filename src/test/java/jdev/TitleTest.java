/*
 * At the title, screen state 0, any key (here DOWN) opens the sound prompt, 102. RIGHT_SOFT
 * answers no, leading to the start menu, 100, with sound off.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
    @Test
    public void titleCountsDownUntilAKeyThenTheSoundPromptTakesTheAnswer() throws Exception {
        Phone.start();
        assertEquals(0, Phone.screenState());
        Phone.press(Phone.DOWN);
        Phone.waitFor("sound prompt", () -> Phone.screenState() == 102);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("start menu", () -> Phone.screenState() == 100);
        assertFalse(Phone.canvas.soundOn);
    }
}
