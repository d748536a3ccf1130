/*
 * Sets the hero's state[13] to 40 and attributes[0] to 0, then walks it left from cell (18, 2)
 * into the ammo pickup and then the health pickup. Each pickup shows its message, fills its count
 * to 100 and leaves its own state[7] negative.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class PickupsTest {
    @Test
    public void walkingIntoThePickupsShowsTheirMessagesAndFillsTheCounts() throws Exception {
        GameMap map = Phone.play();
        Actor health = Phone.sprite(21);
        Actor ammo = Phone.sprite(22);
        Phone.pause();
        map.hero.state[13] = 40;
        map.hero.attributes[0] = 0;
        Phone.place(map.hero, 18, 2, 3);
        Phone.resume();
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.waitFor("ammo message", () -> "Ammo refilled".equals(Phone.dialog()));
        Phone.canvas.keyReleased(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals(100, map.hero.attributes[0]);
        assertTrue(ammo.state[7] < 0);
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.waitFor("health message", () -> "Health restored".equals(Phone.dialog()));
        Phone.canvas.keyReleased(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals(100, map.hero.state[13]);
        assertTrue(health.state[7] < 0);
    }
}
