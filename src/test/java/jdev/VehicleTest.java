/*
 * With the hero at 60 health beside the vehicle, pressing 7 makes it drive: it takes the vehicle's
 * frames, state[5] of 5 and health 100, and the vehicle's state[7] goes negative. Pressing 7 again
 * restores the hero's frames, state[5] of 10 and its 60 health, and brings back the vehicle with
 * behaviour 23.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.Test;

public class VehicleTest {
    @Test
    public void sevenBesideTheVehicleDrivesItAndSevenAgainStepsOutWithTheHerosOwnHealth() throws Exception {
        GameMap map = Phone.play();
        Actor vehicle = Phone.sprite(23);
        int[][] heroFrames = map.hero.frames;
        Phone.pause();
        map.hero.state[13] = 60;
        Phone.place(map.hero, 17, 9, 0);
        Phone.resume();
        Phone.press('7');
        Phone.waitFor("driving", () -> map.hero.frames == vehicle.frames);
        assertEquals(5, map.hero.state[5]);
        assertTrue(vehicle.state[7] < 0);
        assertEquals(100, map.hero.state[13]);
        Phone.hold(Phone.LEFT, 400);
        Phone.press('7');
        Phone.waitFor("on foot", () -> map.hero.frames == heroFrames);
        assertEquals(10, map.hero.state[5]);
        assertEquals(60, map.hero.state[13]);
        assertTrue(vehicle.state[7] >= 0);
        assertEquals(23, vehicle.flags >> 4 & 0x3f);
    }
}
