/*
 * Starts with sound on and follows a new game from the start menu. The menu music (midi 0) gives
 * way to the intro music (midi 1) and its player is closed. The opening dialog then shows a
 * portrait, and play begins on the first level at cell (18, 2).
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGamePlaysTheIntroWithMusicThenTheOpeningDialogWithAPortrait() throws Exception {
        MenuCanvas canvas = Phone.startToMenu(true);
        assertTrue(canvas.soundOn);
        Phone.waitFor("menu music", () -> Phone.map().musicPlayer != null && Phone.map().midiId == 0);
        Player menuMusic = Phone.map().musicPlayer;
        // DOWN then SELECT opens a two-entry stage list, where SELECT takes the first stage.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("stage list", () -> Phone.get(canvas, "options") != null
                && ((String[]) Phone.get(canvas, "options")).length == 2);
        Phone.press(Phone.SELECT);
        Phone.waitFor("intro", () -> canvas.timedFrames.size() == 2);
        assertEquals(4, ((int[]) canvas.timedFrames.elementAt(1)).length);
        Phone.waitFor("intro music", () -> Phone.map().musicPlayer != null && Phone.map().midiId == 1);
        assertEquals(Player.CLOSED, menuMusic.getState());
        Phone.waitFor("opening dialog", () -> Phone.dialog() != null);
        assertTrue(Phone.dialog().startsWith("The way out"));
        assertNotNull(Phone.get(canvas, "portrait"));
        GameMap map = Phone.closeDialogsUntilPlay();
        assertEquals(0, map.statValue(2, 0, false));
        assertEquals(18, map.hero.state[0]);
        assertEquals(2, map.hero.state[1]);
    }
}
