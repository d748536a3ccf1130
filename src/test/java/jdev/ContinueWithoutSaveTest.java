/*
 * Starts at the menu with startToMenu(false), selects the first item, and expects a dialog saying
 * "No saved game".
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueWithoutSaveTest {
    @Test
    public void continueWithNoSavedGameSaysSo() throws Exception {
        Phone.startToMenu(false);
        Phone.press(Phone.SELECT);
        Phone.waitFor("message", () -> Phone.dialog() != null);
        assertEquals("No saved game", Phone.dialog());
    }
}
