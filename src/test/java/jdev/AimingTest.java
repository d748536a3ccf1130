/*
 * Plays a game and presses 7 to enter aiming (state[12] 1). Right turns the aim from 0 to 4 and up
 * raises the power from 30 to 34. 5 then throws, spending one of attributes[1] and none of
 * attributes[0], and 7 leaves aiming again.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class AimingTest {
    @Test
    public void sevenAimsArrowsTurnAndPowerFiveThrowsAndSevenLeaves() throws Exception {
        GameMap map = Phone.play();
        Phone.press('7');
        Phone.waitFor("aim mode", () -> map.hero.state[12] == 1);
        assertEquals(0, map.hero.aimAngle);
        assertEquals(30, map.hero.aimPower);
        Phone.press(Phone.RIGHT);
        assertEquals(4, map.hero.aimAngle);
        Phone.press(Phone.UP);
        assertEquals(34, map.hero.aimPower);
        int grenades = map.hero.attributes[1];
        int ammo = map.hero.attributes[0];
        Phone.press('5');
        assertEquals(grenades - 1, map.hero.attributes[1]);
        assertEquals(ammo, map.hero.attributes[0]);
        Phone.press('7');
        Phone.waitFor("aim mode left", () -> map.hero.state[12] == 0);
    }
}
