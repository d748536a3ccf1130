/*
 * Loads level data through the canvas and checks it against what the readers expect. One test
 * drives setAnimation over every facing and every action from 0 to 9 except 2 for each sprite-set
 * animation. The other checks each level's restart cell and that no third level loads.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resources as the game's readers take them. */
public class GameDataTest {
    static GameMap map;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu(false);
        map = Phone.map();
    }

    @Test
    public void everyRowThatSetAnimationPicksExists() {
        assertTrue(Phone.canvas.loadLevelData(0, map, false));
        // the hero on foot (state 10) and driving (state 5), then every map sprite as it stands
        int[] states = {10, 5, 0};
        // The last sprite-set entry is left out of this loop and only checked for its four rows at
        // the end.
        for (int s = 0; s < map.tileSets[1].length - 1; s++) {
            int index = map.tileSets[1][s];
            // Only the first entry, the hero, is tried in states 10 and 5 as well as 0.
            for (int state : s == 0 ? states : new int[] {0}) {
                Actor actor = new Actor(map, 0, 0);
                actor.initialize(1, 1, Phone.canvas.animations[index], Phone.canvas.animationKeys[index], 0, null);
                actor.state[5] = (byte) state;
                for (int action = 0; action <= 9; action++) {
                    for (int dir = 0; dir < 4; dir++) {
                        if (action != 2) {
                            actor.setAnimation(dir, action);
                            // state[7] is the row setAnimation chose, so it must index into
                            // frames.
                            assertTrue("animation " + index + " action " + action, actor.state[7] < actor.frames.length);
                        }
                    }
                }
            }
        }
        assertEquals(4, Phone.canvas.animations[map.tileSets[1][map.tileSets[1].length - 1]].length);
    }

    @Test
    public void eachLevelsRestartCellIsOpenFloor() {
        // Cells are given as {x, y}, while cellGrid is indexed [y][x].
        int[][] restart = {{19, 2}, {0, 18}};
        for (int level = 0; level < restart.length; level++) {
            assertTrue(Phone.canvas.loadLevelData(level, map, false));
            int cell = map.cellGrid[restart[level][1]][restart[level][0]];
            // The first field must hold a floor value, and the second, where walls and doors go,
            // must be empty.
            assertTrue((cell >> map.layout[1] & map.cellMasks[0]) > 0);
            assertEquals(0, cell >> map.layout[2] & map.cellMasks[1]);
        }
        // Only two levels exist, so index 2 fails to load.
        assertFalse(Phone.canvas.loadLevelData(2, map, false));
        Phone.canvas.releaseLevelData(map);
    }
}
