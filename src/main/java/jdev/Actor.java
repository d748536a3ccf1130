/*
 * Models one map actor: a sprite that animates, walks from cell to cell, aims at and strikes the
 * hero, and hands events to the map's scripts. Each tick a negative action passed to update
 * advances the frame in state[6] and applies the current action in state[10]. When a frame cycle
 * ends, update calls updateState, which picks the next action from the behaviour type in flags
 * bits 4-9. setAnimation is where a facing and an action become an animation row, and starting
 * action 2 runs attack. think decides what follows the end of action 4, steer keeps destination
 * pointed at the hero or at a sweeping look-ahead point, and load and save must handle the fields
 * in the same order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A map actor: an animated sprite with a position, a state byte block and movement logic.
public class Actor {
    /**
     * Read only while the actor has no frames: index 1 counts the spawns left, and indices 2 and
     * 0, with the actor's cell, go to spawnSprite once per tick.
     */
    protected byte[] spawnInfo;

    /**
     * Seven stat bytes. Indices 0 and 1 also serve as attack charges for slots 0 and 1; addStat
     * caps 0, 2 and 3 at 100 and 1 and 4 at 10, and a negative value freezes a stat.
     */
    protected byte[] attributes;

    /**
     * Map that owns this actor; movement, collision, sound, drawing and script calls all go
     * through it.
     */
    protected GameMap world;

    /**
     * Per-actor byte block: 0-1 current cell, 2-3 start cell, 4, 14 and 15 countdowns, 5 state ID,
     * 6 frame within the row, 7 animation row (negative hides the actor and makes it inactive), 8
     * script table, 9 facing 0-3, 10 current action, 12 attack mode, 13 a counter that action 3
     * tests. Indices up to 15 are used, so the block needs at least 16 bytes.
     */
    protected byte state[];

    /**
     * Animation rows, selected by state[7]; null marks a frameless actor, which is never drawn,
     * takes its size from the map layout and may spawn others.
     */
    protected int frames[][];

    /**
     * Extra frames drawn at target, or at the actor itself for type 23; setAnimation clears them
     * for every other type. A longer overlay stretches the frame cycle in update.
     */
    protected int overlayFrames[];

    // bits 0-3 frame delay, 4-9 behaviour type, 10-15 collision map, 16-23 half width, 24-31 half height
    protected int flags;

    /**
     * Pixel x and y in 0 and 1, a countdown in 2 that fires script 8 on reaching zero, and the
     * index of the waypoint being sought in 3.
     */
    protected short[] position;

    /**
     * Point where overlayFrames are drawn, set whenever an overlay is started.
     */
    protected short target[];

    /**
     * Result of the last updateVisibility call; a change fires script 5 or 12.
     */
    protected boolean visible;

    /**
     * Percent chance, tested against randomInt(100), that think turns the actor into a drop on
     * stage 0.
     */
    private byte encounterChance;

    /**
     * Distance passed to inSight and offsetPoint: 50 by default and 100 after setState(4).
     */
    short range;

    /**
     * byte[] cell pairs, visited in order and looped; position[3] indexes the current one.
     */
    protected Vector waypoints;

    /**
     * When true, updateState skips its turning and chasing branches and attack in any mode other
     * than 0 cannot hit the hero.
     */
    boolean idle;

    /**
     * Step of +2 or -2 that pulse adds to angle.
     */
    private byte pulseStep;

    /**
     * Aim or look-ahead point: steer and the aiming code write it, attack centres its hit square
     * on it, and drawOverlay marks it for the hero. steer may reassign it to the array exitPoint
     * returns.
     */
    protected short destination[];

    /**
     * Sweep value that pulse moves and steer passes to offsetPoint.
     */
    private byte angle;

    /**
     * Filled by traceSegment in steer, which gives it a fresh array on every call.
     */
    protected short[] box;

    /**
     * Resolves one strike around destination. state[12] of 1 or 4 picks slot 1 with half size 12,
     * any other value slot 0 with half size 4, so destination (100, 80) in slot 1 gives bounds
     * (88, 68, 112, 92). Mode 0 spends a charge from attributes[slot] and may hit any shown
     * animated sprite; any other mode can hit only the hero. Returns true if any hitActor call
     * reported a hit, after playing sound 2 for slot 0 or sound 1 for slot 1.
     */
    final boolean attack(int mode) {
        boolean flag = false;
        short[] pt = {
            destination[0], destination[1]
        };
        // This local array hides the range field inside the method.
        byte[] range = {
            4, 12
        };
        int slot = 0;
        switch (state[12]) {
        case 1:
        case 4:
            slot = 1;
            break;

        case 0:
        case 2:
        case 3:
            slot = 0;
            break;
        }
        short[] bounds = {
            (short) (pt[0] - range[slot]), (short) (pt[1] - range[slot]), (short) (pt[0] + range[slot]), (short) (pt[1] + range[slot])
        };
        switch (mode) {
        case 0:
            // With no charge left the strike becomes action 1 and state[15] gets 3, so the
            // attacker waits that many ticks before updateState runs again.
            if (attributes[slot] <= 0) {
                attributes[slot] = 0;
                setAnimation(state[9], 1);
                state[15] = 3;
            } else {
                attributes[slot]--;
                // Every sprite is tested on its own, so one strike can hit several; flag stays
                // true once any hitActor call succeeds.
                for (int j = 0; j < world.sprites.size(); j++) {
                    Actor sp;
                    if ((sp = (Actor) world.sprites.elementAt(j)).frames != null && sp.state[7] >= 0 && sp.overlaps(bounds, 0, 0) && world.hitActor(sp, slot, pt)) {
                        flag = true;
                    }
                }

            }
            break;

        default:
            if (!idle && world.hero.overlaps(bounds, 0, 0) && world.hitActor(world.hero, slot, pt)) {
                flag = true;
            }
            break;
        }
        if (flag) {
            world.playSound(2 - slot);
        }
        return flag;
    }

    /**
     * Starts overlay frames at a point; drawOverlay picks the overlay frame from state[6], clamped
     * to the overlay's length.
     */
    final void setOverlay(int overlay[], int x, int y) {
        overlayFrames = overlay;
        target[0] = (short) x;
        target[1] = (short) y;
    }

    /**
     * Non-positive sizes fall back to 4 position entries and 16 state bytes, the counts the
     * methods here index. The actor starts hidden (state[7] = -1) with no frames, range 50, a 20
     * percent encounter chance and the sweep climbing from angle 0.
     */
    public Actor(GameMap grid, int pos, int stSize) {
        idle = false;
        box = new short[4];
        range = 50;
        attributes = new byte[7];
        world = grid;
        if (pos <= 0) {
            pos = 4;
        }
        if (stSize <= 0) {
            stSize = 16;
        }
        position = new short[pos];
        target = new short[2];
        state = new byte[stSize];
        encounterChance = 20;
        state[7] = -1;
        waypoints = new Vector();
        destination = new short[2];
        angle = 0;
        pulseStep = 2;
    }

    /**
     * Adds v to stat i under these rules. A negative stat is frozen. The hero ignores indices
     * above 5, other actors ignore 0 and 1. A positive stat is floored at 0, so 30 with v = -128
     * becomes 0, but a stat already at 0 takes the full -128 and is frozen afterwards. Results are
     * capped at 100 for indices 0, 2 and 3 and at 10 for 1 and 4; 5 and 6 have no cap, so 120 + 20
     * wraps to -116 in the byte cast.
     */
    protected final void addStat(int i, int v) {
        if (attributes[i] < 0) {
            return;
        }
        if (this == world.hero) {
            if (i > 5) {
                return;
            }
        } else if (i < 2) {
            return;
        }
        if (attributes[i] > 0 && attributes[i] + v < 0) {
            v = -attributes[i];
        }
        int nv = attributes[i] + v;
        switch (i) {
        case 2:
        case 3:
        case 0:
            if (nv > 100) {
                nv = 100;
            }
            break;

        case 4:
        case 1:
            if (nv > 10) {
                nv = 10;
            }
            break;
        }
        attributes[i] = (byte) nv;
    }

    /**
     * Moves position[3] to the next waypoint and wraps to 0 after the last, so with three
     * waypoints index 2 goes to 0. An empty list leaves the index alone.
     */
    protected final void advanceWaypoint() {
        if (waypoints.size() <= 0) {
            return;
        }
        position[3]++;
        if (waypoints.size() <= position[3]) {
            position[3] = 0;
        }
    }

    /**
     * Picks the next action when update finds an action's cycle or countdown finished, branching
     * on the behaviour type. Frameless actors return at once and types 21 to 26 keep their current
     * action. delay lengthens the aiming countdown on stage 0 only.
     */
    private void updateState(int behaviour) {
        if (frames == null) {
            return;
        }
        byte delay = 0;
        if (world.stage == 0) {
            delay = world.aimDelay;
        }
        switch (behaviour) {
        case 0:
            // For state ID 10, setAnimation with action 5 selects row facing + 4 and resets
            // state[14] to 5, and with attack mode 0 the row moves on by 16, so facing 1 ends on
            // row 21. While state[14] is still positive nothing changes.
            if (state[5] == 10) {
                if (state[14] <= 0) {
                    setAnimation(state[9], 5);
                    if (state[12] == 0) {
                        state[7] += 16;
                    }
                }
            } else {
                setAnimation(state[9], 5);
            }
            break;

        case 6:
        {
            // Runs only while the map is highlighted and this actor is off screen: it pans the
            // view to the actor, walks it to cell (27, 2), then asks the player with strings[8]
            // before running the restart word.
            if (world.highlight && !visible) {
                short[] dest = {
                    (short) (MenuCanvas.screenWidth / 2 - world.viewState[6]), (short) (MenuCanvas.screenHeight / 2 - world.viewState[7])
                };
                // Each step is a tenth of the gap, by integer division: actor x 300 and start x
                // 100 give (300000 - 100000) / 10000 = 20, so nine steps reach 280 and the tenth
                // snaps to 300.
                int delta[] = {
                    (position[0] * 1000 - dest[0] * 1000) / 10000, (position[1] * 1000 - dest[1] * 1000) / 10000
                };
                boolean cont = true;
                byte count = 0;
                // scroll the view toward this actor in ten steps
                while (cont) {
                    count++;
                    if (count == 10) {
                        dest[0] = position[0];
                        dest[1] = position[1];
                        cont = false;
                    } else {
                        dest[0] += delta[0];
                        dest[1] += delta[1];
                    }
                    world.setViewport(dest[0], dest[1], false, false);
                    // The draw list is rebuilt with the hero first and then every sprite on each
                    // step, so moved sprites are re-sorted before refresh; 127 sets all seven low
                    // dirty bits.
                    world.sortedSprites.removeAllElements();
                    world.insertSprite(world.hero);
                    for (int j = 0; j < world.sprites.size(); j++) {
                        world.insertSprite((Actor) world.sprites.elementAt(j));
                    }

                    world.dirtyFlags = 127;
                    world.game.refresh();
                    world.game.pause(50);
                }

                setAnimation(state[9], 0);
                // walk toward cell (27, 2) until it is reached or every direction is blocked
                for (cont = true; cont;) {
                    // counters[0] is advanced inside this loop so the frame delay in flags bits
                    // 0-3 paces the walk as it paces update.
                    world.counters[0]++;
                    if (state[0] == 27 && state[1] == 2) {
                        state[7] = -1;
                        cont = false;
                    } else {
                        int anim;
                        // A move is tried only on passes where the frame advances; with a delay of
                        // 3 that is every third pass, each pass ending in pause(50).
                        if ((anim = flags & 0xf) < 2 || world.counters[0] % anim == 0) {
                            int frameCount = frames[state[7]].length;
                            if (state[6] + 1 < frameCount) {
                                state[6]++;
                            } else {
                                state[6] = 0;
                            }
                            byte turns[] = {
                                0, 0, 0, 0
                            };
                            // The target cell's origin is ranked by faceToward and the four
                            // facings are tried best first; an occupant that is the hero or hidden
                            // does not block.
                            short[] targ = world.cellOrigin(27, 2, null);
                            faceToward(turns, targ[0], targ[1]);
                            int collMapIdx = flags >> 10 & 0x3f;
                            for (int t = 0; t < turns.length; t++) {
                                short[] cell;
                                short destX = (cell = world.projectCell(position[0], position[1], collMapIdx, turns[t]))[0];
                                short destY = cell[1];
                                Actor hit;
                                if ((hit = world.occupantAt(destX, destY, flags >> 16 & 0xff, flags >> 24 & 0xff, this, true)) == null || hit == world.hero || hit.state[7] < 0) {
                                    if (state[9] != turns[t]) {
                                        setAnimation(turns[t], 0);
                                    }
                                    position[0] = destX;
                                    position[1] = destY;
                                    short iso[] = world.cellAt(position[0], position[1], null, true);
                                    state[0] = (byte) iso[0];
                                    state[1] = (byte) iso[1];
                                    world.setViewport(position[0], position[1], false, false);
                                    break;
                                }
                                // With every direction blocked the walk ends where it stands.
                                cont = t < turns.length - 1;
                            }

                        }
                    }
                    world.sortedSprites.removeAllElements();
                    world.insertSprite(world.hero);
                    for (int j = 0; j < world.sprites.size(); j++) {
                        world.insertSprite((Actor) world.sprites.elementAt(j));
                    }

                    world.dirtyFlags = 127;
                    world.game.refresh();
                    world.game.pause(50);
                }

                // Once the walk ends the player is asked with strings[8]; declining sets
                // world.idle and the restart word is not run.
                if (!world.game.confirm(world.game.strings[8])) {
                    world.idle = true;
                    break;
                }
                // Six rows, indexed by statValue(2, 0, false); the three entries of the chosen row
                // are packed into the word below.
                short nextMaps[][] = {
                    {
                        3, 2, 19
                    }, {
                        0, 18, 0
                    }, {
                        0, 12, 0
                    }, {
                        0, 13, 4
                    }, {
                        2, 12, 7
                    }, {
                        0, 13, 0
                    }
                };
                int restart[] = new int[1];
                // The level's timer is cleared, then the word gets row entry 0 in bits 0-1, entry
                // 1 from bit 2, entry 2 from bit 7, the level from bit 12, 1 at bit 20 and 4 at
                // bit 28. For level 0: 3 + (2 << 2) + (19 << 7) + (1 << 20) + (4 << 28) =
                // 1074792843. It is run through executeActions as a one-element table.
                world.timers[world.statValue(2, 0, false)] = 0;
                int level;
                restart[0] = nextMaps[level = world.statValue(2, 0, false)][0];
                restart[0] |= nextMaps[level][1] << 2;
                restart[0] |= nextMaps[level][2] << 7;
                restart[0] |= level << 12;
                restart[0] |= 1 << 20;
                restart[0] |= 4 << 28;
                world.executeActions(restart, 4, 1, world.flagAt(-1, 0, 0, false), world.textTables[0], this);
                break;
            }
            // When inSight succeeds, the actor aims at the hero's near edge. Facings 0 and 1
            // subtract, and 2 and 3 add, the hero's half height (facings 0, 2) or half width (1,
            // 3). Facing 0 with the hero at y 200 and half height 8 gives y 192.
            if (world.inSight(position, 24, 64, range, world.hero.position, state[9])) {
                byte[] heroOffsets = {
                    -1, -1, 1, 1
                };
                destination[0] = world.hero.position[0];
                destination[1] = world.hero.position[1];
                switch (state[9]) {
                case 0:
                case 2:
                    destination[1] += heroOffsets[state[9]] * (world.hero.flags >> 24 & 0xff);
                    break;

                case 1:
                case 3:
                    destination[0] += heroOffsets[state[9]] * (world.hero.flags >> 16 & 0xff);
                    break;
                }
                world.showCursor(true, destination[0], destination[1]);
                setAnimation(state[9], 1);
                // The countdown is 5 ticks, plus aimDelay on stage 0.
                state[15] = (byte) (5 + delay);
                overlayFrames = world.getOverlay(4);
                target[0] = world.hero.position[0];
                target[1] = world.hero.position[1];
            } else {
                // Out of sight, the actor takes a random facing in action 5.
                setAnimation(world.randomInt(4), 5);
            }
            break;
        }

        case 21:
        case 22:
            break;

        case 23:
        case 24:
        case 25:
        case 26:
            break;

        default:
            // Without world.highlight, actors walk their waypoint loop or stand and turn; with it,
            // the chase and aim branches below may run.
            if (!world.highlight) {
                if (waypoints.size() > 0) {
                    // position[3] picks the waypoint sought, and update advances it on arrival.
                    // Action 5 is set before the tries, so when all four facings are occupied the
                    // actor waits in place.
                    byte pt[] = (byte[]) waypoints.elementAt(position[3]);
                    short tile[] = world.cellOrigin(pt[0], pt[1], null);
                    byte dirs[] = {
                        0, 0, 0, 0
                    };
                    faceToward(dirs, tile[0], tile[1]);
                    int mask = flags >> 10 & 0x3f;
                    setAnimation(state[9], 5);
                    for (int k = 0; k < dirs.length; k++) {
                        short[] dest;
                        short destX = (dest = world.projectCell(position[0], position[1], mask, dirs[k]))[0];
                        short destY = dest[1];
                        Actor hit;
                        if ((hit = world.occupantAt(destX, destY, flags >> 16 & 0xff, flags >> 24 & 0xff, this, true)) == null || hit == world.hero || hit.state[7] < 0) {
                            setAnimation(dirs[k], 0);
                            break;
                        }
                    }

                } else if (!idle) {
                    // Without waypoints, state IDs 0 and 4 step to the next facing, 3 wrapping to
                    // 0, on every fifth call, as state[15] runs from 5 to 0; other IDs only stand.
                    if (state[15] > 0) {
                        state[15]--;
                    }
                    switch (state[5]) {
                    default:
                        break;

                    case 0:
                    case 4:
                        if (state[15] <= 0) {
                            state[9]++;
                            if (state[9] > 3) {
                                state[9] = 0;
                            }
                            state[15] = 5;
                        }
                        break;
                    }
                    setAnimation(state[9], 5);
                } else {
                    setAnimation(state[9], 5);
                }
            } else if ((!visible || world.stage != 0) && world.stage != 1) {
                setAnimation(state[9], 5);
                state[11] = 2;
            } else if (!idle) {
                moveSwitch:
                switch (state[5]) {
                default:
                    // For state ID 2 a finished aim (action 1) becomes the strike, action 2.
                    if (state[5] == 2 && state[10] == 1) {
                        setAnimation(state[9], 2);
                        break;
                    }
                    if (world.inSight(position, 24, 64, range, world.hero.position, state[9])) {
                        byte[] heroOffsets = {
                            -1, -1, 1, 1
                        };
                        destination[0] = world.hero.position[0];
                        destination[1] = world.hero.position[1];
                        switch (state[9]) {
                        case 0:
                        case 2:
                            destination[1] += heroOffsets[state[9]] * (world.hero.flags >> 24 & 0xff);
                            break;

                        case 1:
                        case 3:
                            destination[0] += heroOffsets[state[9]] * (world.hero.flags >> 16 & 0xff);
                            break;
                        }
                        world.showCursor(true, destination[0], destination[1]);
                        // State ID 2 aims first with action 1 and a countdown of 5 plus delay; the
                        // other IDs that reach here strike at once with action 2.
                        if (state[5] != 2) {
                            setAnimation(state[9], 2);
                        } else {
                            setAnimation(state[9], 1);
                            state[15] = (byte) (5 + delay);
                            overlayFrames = world.getOverlay(4);
                            target[0] = world.hero.position[0];
                            target[1] = world.hero.position[1];
                        }
                    } else {
                        // Out of sight, the actor heads for world.cursor, trying the four ranked
                        // facings; if all are occupied the labelled break leaves it in action 5.
                        short tile[] = world.cursor;
                        byte dirs[] = {
                            0, 0, 0, 0
                        };
                        faceToward(dirs, tile[0], tile[1]);
                        int mask = flags >> 10 & 0x3f;
                        setAnimation(state[9], 5);
                        int k = 0;
                        while (true) {
                            if (k >= dirs.length) {
                                break moveSwitch;
                            }
                            short[] dest;
                            short destX = (dest = world.projectCell(position[0], position[1], mask, dirs[k]))[0];
                            short destY = dest[1];
                            Actor hit;
                            if ((hit = world.occupantAt(destX, destY, flags >> 16 & 0xff, flags >> 24 & 0xff, this, true)) == null || hit == world.hero || hit.state[7] < 0) {
                                break;
                            }
                            k++;
                        }
                        setAnimation(dirs[k], 0);
                    }
                    break;

                case 6:
                    break;

                // State ID 4 faces the cursor on each call and, if the hero is in sight that way,
                // aims with action 1; a finished aim (action 1) strikes with action 2.
                case 4:
                    switch (state[10]) {
                    default:
                        byte dir = world.directionBetween(world.cursor, position);
                        setAnimation(dir, 5);
                        if (world.inSight(position, 24, 64, range, world.hero.position, dir)) {
                            byte[] heroOffsets = {
                                -1, -1, 1, 1
                            };
                            destination[0] = world.hero.position[0];
                            destination[1] = world.hero.position[1];
                            switch (state[9]) {
                            case 0:
                            case 2:
                                destination[1] += heroOffsets[state[9]] * (world.hero.flags >> 24 & 0xff);
                                break;

                            case 1:
                            case 3:
                                destination[0] += heroOffsets[state[9]] * (world.hero.flags >> 16 & 0xff);
                                break;
                            }
                            world.showCursor(true, destination[0], destination[1]);
                            setAnimation(dir, 1);
                            state[15] = (byte) (5 + delay);
                            overlayFrames = world.getOverlay(4);
                            target[0] = world.hero.position[0];
                            target[1] = world.hero.position[1];
                        }
                        break;

                    case 1:
                        setAnimation(state[9], 2);
                        break;
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Decides what follows the end of action 4; update calls it once state[14] has run out on a
     * finished cycle. Behaviour type 0 either calls hero.reset and swaps this actor's animation,
     * when attack mode is 1, or shows the restart prompt. Any other type runs script 2 and then,
     * by state ID, turns the actor into a drop, hides it, or plays overlay 3 once.
     */
    final void think() {
        if ((flags >> 4 & 0x3f) == 0) {
            if (state[12] == 1) {
                world.hero.reset();
                // tileSets[1][0] indexes the animation whose rows and key replace this actor's,
                // and hitActor with 5 is then applied to this actor at its own position.
                byte frameData = world.tileSets[1][0];
                frames = world.game.animations[frameData];
                flags = world.game.animationKeys[frameData];
                state[13] = world.hero.savedCounter;
                state[12] = 0;
                world.hitActor(this, 5, position);
            } else {
                // Declining the prompt sets world.idle; accepting packs and runs the same restart
                // word as behaviour type 6 in updateState.
                if (world.game.confirm(world.game.getLine(world.game.strings[8], 0))) {
                    short nextMaps[][] = {
                        {
                            3, 2, 19
                        }, {
                            0, 18, 0
                        }, {
                            0, 12, 0
                        }, {
                            0, 13, 4
                        }, {
                            2, 12, 7
                        }, {
                            0, 13, 0
                        }
                    };
                    int restart[] = new int[1];
                    world.timers[world.statValue(2, 0, false)] = 0;
                    int level;
                    restart[0] = nextMaps[level = world.statValue(2, 0, false)][0];
                    restart[0] |= nextMaps[level][1] << 2;
                    restart[0] |= nextMaps[level][2] << 7;
                    restart[0] |= level << 12;
                    restart[0] |= 1 << 20;
                    restart[0] |= 4 << 28;
                    world.executeActions(restart, 4, 1, world.flagAt(-1, 0, 0, false), world.textTables[0], this);
                } else {
                    world.idle = true;
                }
            }
            return;
        }
        update(2, 0);
        switch (state[5]) {
        default:
            // Outside state IDs 5 and 10, a 20 percent roll on stage 0 makes the actor a drop: it
            // takes the animation at tileSets[1][5], loses its script table, and setState(8) gives
            // it behaviour type 22, whose row is always 0. Otherwise it is hidden.
            if (world.stage == 0 && world.randomInt(100) < encounterChance) {
                int drop[] = {
                    world.tileSets[1][4], world.tileSets[1][5]
                };
                frames = world.game.animations[drop[1]];
                flags = world.game.animationKeys[drop[1]];
                state[8] = 0;
                setState(8, 0, 0);
                setAnimation(0, 5);
            } else {
                state[7] = -1;
            }
            break;

        case 5:
        case 10:
            // Two calls: the first starts overlay 3 at the actor and, if the hero meets the 24 by
            // 24 square around it, hits the hero with 4 for state ID 10 or 5 for state ID 5; the
            // next call, finding overlay 3 already set, hides the actor.
            if (overlayFrames != world.getOverlay(3)) {
                overlayFrames = world.getOverlay(3);
                target[0] = position[0];
                target[1] = position[1];
                short area[] = {
                    (short) (target[0] - 12), (short) (target[1] - 12), (short) (target[0] + 12), (short) (target[1] + 12)
                };
                if (world.hero.overlaps(area, 0, 0)) {
                    if (state[5] == 10) {
                        world.hitActor(world.hero, 4, target);
                    } else {
                        world.hitActor(world.hero, 5, target);
                    }
                }
            } else {
                state[7] = -1;
            }
            break;
        }
    }

    /**
     * update passes whether the frame cycle ended, or while walking whether the frame advanced;
     * returning true ends update early, skipping waypoints, steer and scripts 8 and 14.
     */
    boolean handleKey(int key, boolean cycleEnded) {
        // The hero overrides this to take the player's keys. Other actors take none, so update
        // goes on to waypoints and steering.
        return false;
    }

    /**
     * Draws the current row at the pixel position plus the map offset in viewState[6] and [7]. The
     * frame is clamped to the row because update may count state[6] up to a longer overlay: a
     * 3-frame row with state[6] at 5 draws frame 2. Type 23 always draws frame 0.
     */
    final void draw(Graphics g, short clip[]) {
        if (state[7] < 0) {
            return;
        }
        int x = position[0] + world.viewState[6];
        int y = position[1] + world.viewState[7];
        int frameNum = state[7];
        int animNum = frames[frameNum].length - 1;
        int animPos = state[6];
        int frame = Math.min(animPos, animNum);
        if ((flags >> 4 & 0x3f) == 23) {
            frame = 0;
        }
        world.game.drawSpriteGroup(g, frames[frameNum], x, y, frame, -1, clip);
    }

    /**
     * Draws the hero's aim marker at destination while attack mode is 1, then overlayFrames if
     * set: at the actor for type 23, at target otherwise, each using state[6] clamped to the
     * overlay length.
     */
    final void drawOverlay(Graphics g, short clip[]) {
        if (this == world.hero && state[12] == 1) {
            world.game.drawSpriteGroup(g, world.getOverlay(4), destination[0] + world.viewState[6], destination[1] + world.viewState[7], Math.min(state[6], world.getOverlay(4).length - 1), -1, clip);
        }
        if (overlayFrames == null) {
            return;
        }
        if ((flags >> 4 & 0x3f) == 23) {
            world.game.drawSpriteGroup(g, overlayFrames, position[0] + world.viewState[6], position[1] + world.viewState[7], Math.min(state[6], overlayFrames.length - 1), -1, clip);
        } else {
            world.game.drawSpriteGroup(g, overlayFrames, target[0] + world.viewState[6], target[1] + world.viewState[7], Math.min(state[6], overlayFrames.length - 1), -1, clip);
        }
    }

    /**
     * Ranks the four facings toward (x, y) into dirs, best first. The point is pushed ten times as
     * far along the same line, converted to a cell and compared with state[0], state[1]; the
     * larger axis fills dirs[0] toward and dirs[3] away, the other axis dirs[1] and dirs[2].
     * Facing 0 means rising cell y, 1 rising x, 2 falling y, 3 falling x. A difference of x 3, y
     * -1 gives {1, 2, 0, 3}. Ties go to the x axis and a zero difference counts as falling.
     */
    final void faceToward(byte[] dirs, int x, int y) {
        int px = (x - position[0]) * 10 + position[0];
        int py = (y - position[1]) * 10 + position[1];
        short iso[] = world.cellAt(px, py, null, true);
        px = iso[0] - state[0];
        py = iso[1] - state[1];
        if (Math.abs(py) > Math.abs(px)) {
            if (py > 0) {
                dirs[0] = 0;
                dirs[3] = 2;
            } else {
                dirs[0] = 2;
                dirs[3] = 0;
            }
            if (px > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
            } else {
                dirs[1] = 3;
                dirs[2] = 1;
            }
        } else {
            if (px > 0) {
                dirs[0] = 1;
                dirs[3] = 3;
            } else {
                dirs[0] = 3;
                dirs[3] = 1;
            }
            if (py > 0) {
                dirs[1] = 0;
                dirs[2] = 2;
            } else {
                dirs[1] = 2;
                dirs[2] = 0;
            }
        }
    }

    /**
     * Last animation row, or null for a frameless actor.
     */
    final int[] getLastFrames() {
        if (frames == null) {
            return null;
        } else {
            return frames[frames.length - 1];
        }
    }

    /**
     * Mode below 2 orders by pixel y; otherwise by cell, row first: cell (3, 5) gives 5 * 100 +
     * 100 - 3 = 597, and within a row a smaller x gets the larger key.
     */
    final int getSortKey(int mode) {
        if (mode < 2) {
            return position[1];
        } else {
            return state[1] * 100 + 100 - state[0];
        }
    }

    /**
     * Tests this actor's box against bounds. Half sizes come from flags bits 16-23 and 24-31, or
     * for a frameless actor from half of layout[10] and layout[11]; an animated actor that is
     * hidden or in action 4 never overlaps. Only positive margins widen the box, which is centred
     * on cellAt(position, null, false) rather than on the raw pixel position.
     */
    final boolean overlaps(short bounds[], int xMargin, int yMargin) {
        int width = flags >> 16 & 0xff;
        int height = flags >> 24 & 0xff;
        if (frames == null) {
            width = world.layout[10] >> 1;
            height = world.layout[11] >> 1;
        } else if (isInactive(false)) {
            return false;
        }
        if (xMargin > 0) {
            width += xMargin;
        }
        if (yMargin > 0) {
            height += yMargin;
        }
        short pt[] = world.cellAt(position[0], position[1], null, false);
        short area[] = {
            (short) (pt[0] - width), (short) (pt[1] - height), (short) (pt[0] + width), (short) (pt[1] + height)
        };
        return MenuCanvas.intersects(bounds, area);
    }

    /**
     * True when hidden or in action 4; with exclude, also for behaviour type 6 and above, leaving
     * only types 0 to 5 active.
     */
    final boolean isInactive(boolean exclude) {
        if (state[7] < 0) {
            return true;
        }
        if (state[10] == 4) {
            return true;
        }
        if (exclude) {
            if ((flags >> 4 & 0x3f) >= 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the actor is on screen and reports changes. A frameless actor is shown when
     * its cell lies within viewState[2..5] widened by one cell: with viewState[2] 4 and
     * viewState[4] 10, x 3 to 10 pass, and while highlighted it also runs script 13 on each call.
     * An animated actor is shown when its current frame's bounds meet the clip. A change fires
     * script 5 or 12 only when state[7] is above 0, sets dirty bit 4 and stores the result.
     */
    final boolean updateVisibility(short bounds[]) {
        boolean show;
        if ((show = state[7] >= 0 || frames == null)) {
            if (frames == null) {
                if ((show = state[0] >= world.viewState[2] - 1 && state[0] < world.viewState[4] + 1 && state[1] >= world.viewState[3] - 1 && state[1] < world.viewState[5] + 1) && world.highlight) {
                    update(13, 0);
                }
            } else {
                short area[] = {
                    0, 0, 0, 0
                };
                int x = position[0] + world.viewState[6];
                int y = position[1] + world.viewState[7];
                int i = state[7];
                int j = Math.min(state[6], frames[i].length - 1);
                world.game.unionBounds(x, y, frames[i][j], area, -1);
                show = MenuCanvas.intersects(bounds, area);
            }
        }
        if (visible != show) {
            if (state[7] > 0) {
                if (show) {
                    update(5, 0);
                } else {
                    update(12, 0);
                }
            }
            world.dirtyFlags |= 4;
            visible = show;
        }
        return show;
    }

    /**
     * Reads the fields in the order save writes them, with the same type codes. Waypoints are
     * appended to the list already held, and a row count of 0 or less leaves the actor frameless.
     */
    final void load(DataInputStream di) throws Exception {
        position = (short[]) world.game.readArray(di, 0, 2);
        state = (byte[]) world.game.readArray(di, 0, 3);
        int len = di.readInt();
        for (int i = 0; i < len; i++) {
            byte[] data = (byte[]) world.game.readArray(di, 0, 3);
            waypoints.addElement(data);
        }

        int rowCount;
        if ((rowCount = di.readInt()) > 0) {
            frames = new int[rowCount][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = (int[]) world.game.readArray(di, 0, 1);
            }

        } else {
            frames = null;
        }
        flags = di.readInt();
        attributes = (byte[]) world.game.readArray(di, 0, 3);
    }

    /**
     * With an action of 0 or more, runs that action of the script table in state[8] and returns
     * the script's result; table 0, and animated actors of type 0, run nothing and return false.
     * With a negative action it is the per-tick step: advance the frame, apply the current action,
     * offer the key, follow waypoints, steer, then finish with script 8 when the position[2]
     * countdown reaches zero or script 14 otherwise, whose result is returned.
     */
    final boolean update(int action, int key) {
        int ft = flags >> 4 & 0x3f;
        if (action >= 0) {
            if (ft <= 0 && frames != null) {
                return false;
            }
            if (state[8] > 0) {
                return world.executeActions(world.actionTables[state[8]], action, world.flagAt(-1, state[8], 0, false), world.flagAt(-1, 0, 0, false), world.textTables[state[8]], this);
            } else {
                return false;
            }
        }
        boolean check = false;
        boolean wrapped = false;
        if (state[7] < 0 || frames == null) {
            // A frameless actor with spawns left creates one sprite at its cell per tick until
            // spawnInfo[1] reaches 0.
            if (frames == null && spawnInfo != null && spawnInfo[1] > 0) {
                world.spawnSprite(spawnInfo[2], spawnInfo[0], state[0], state[1]);
                spawnInfo[1]--;
            }
        } else {
            // advance the animation frame
            int anim;
            // The frame advances when counters[0] is a multiple of the delay in flags bits 0-3, or
            // on every tick for delays 0 and 1. The cycle is as long as the row or the overlay,
            // whichever is longer; reaching its end resets state[6] and sets wrapped, which most
            // actions below wait for.
            if ((anim = flags & 0xf) < 2 || world.counters[0] % anim == 0) {
                int frameCount = frames[state[7]].length;
                if (overlayFrames != null && frameCount < overlayFrames.length) {
                    frameCount = overlayFrames.length;
                }
                if (state[6] + 1 < frameCount) {
                    state[6]++;
                } else {
                    state[6] = 0;
                    wrapped = true;
                }
                world.dirtyFlags |= 1;
                check = true;
            }
        }
        switch (state[10]) {
        default:
            break;

        // Walking: the actor moves one step in its facing unless another actor's box occupies the
        // spot.
        case 0:
            if (frames != null) {
                int mask;
                short dest[];
                short destX = (dest = world.projectCell(position[0], position[1], mask = flags >> 10 & 0x3f, state[9]))[0];
                short destY = dest[1];
                Actor hit;
                // For type 0, a frameless occupant, or one whose script 4 returns true, blocks and
                // ends the tick. State ID 10 is pushed into action 4 and walked through; IDs 7 and
                // 8 are hidden and pass 100 to hero.adjustStat for stat 1 or 2, but still block
                // this tick; a state-5 walker knocks a non-5 actor into action 4 and walks on when
                // hitActor succeeds.
                if ((hit = world.occupantAt(destX, destY, flags >> 16 & 0xff, flags >> 24 & 0xff, this, true)) != null && hit != this) {
                    if (ft == 0) {
                        if (hit.frames == null) {
                            return true;
                        }
                        if (hit.update(4, 0)) {
                            return true;
                        }
                        if (hit.state[5] == 10) {
                            world.playSound(1);
                            hit.setAnimation(hit.state[9], 4);
                            hit = null;
                        } else if (hit.state[5] == 7) {
                            world.game.showMessage(world.game.getLabel(11, 0), null);
                            hit.state[7] = -1;
                            world.hero.adjustStat(1, 100, true);
                        } else if (hit.state[5] == 8) {
                            world.game.showMessage(world.game.getLabel(11, 1), null);
                            hit.state[7] = -1;
                            world.hero.adjustStat(2, 100, true);
                        } else if (state[5] == 5 && hit.state[5] != 5 && world.hitActor(hit, 2, dest)) {
                            hit.state[13] = 0;
                            hit.setAnimation(hit.state[9], 4);
                            hit.state[14] = 5;
                            hit = null;
                        }
                    } else {
                        // Other types that bump into an actor turn to their best facing toward the
                        // hero and strike with action 2.
                        byte turns[] = {
                            0, 0, 0, 0
                        };
                        faceToward(turns, world.hero.position[0], world.hero.position[1]);
                        setAnimation(turns[0], 2);
                    }
                    // A frameless occupant never blocks these other types.
                    if (hit != null && hit.frames == null) {
                        hit = null;
                    }
                }
                if (hit == null) {
                    position[0] = destX;
                    position[1] = destY;
                    short out[];
                    state[0] = (byte) (out = world.cellAt(position[0], position[1], null, true))[0];
                    state[1] = (byte) out[1];
                    // Only type 0 drags the viewport along.
                    if (ft == 0) {
                        world.setViewport(position[0], position[1], false, false);
                    }
                    world.dirtyFlags |= 2;
                }
            }
            // Walkers other than type 0 choose again at each cycle end.
            if (wrapped && ft != 0) {
                updateState(ft);
            }
            break;

        // Aiming: state[15] counts down per tick, and the next choice waits for both zero and a
        // cycle end.
        case 1:
            if (state[15] > 0) {
                state[15]--;
            }
            if (state[15] <= 0 && wrapped) {
                updateState(ft);
            }
            break;

        case 2:
            if (!wrapped) {
                break;
            }
            updateState(ft);
            break;

        // Action 4 waits for state[14] and a cycle end, then think takes over and the rest of the
        // tick is skipped.
        case 4:
            if (state[14] > 0) {
                state[14]--;
            }
            if (state[14] <= 0 && wrapped) {
                think();
                return false;
            }
            break;

        // Action 5 counts state[4] and state[14] down; at a cycle end a remaining state[4]
        // switches to action 8, otherwise a non-zero type chooses again.
        case 5:
            if (state[4] > 0) {
                state[4]--;
            }
            if (state[14] > 0) {
                state[14]--;
            }
            if (wrapped) {
                if (state[4] > 0) {
                    setAnimation(state[9], 8);
                } else if (ft > 0) {
                    updateState(ft);
                }
            }
            break;

        case 8:
            if (state[4] > 0) {
                state[4]--;
            } else {
                setAnimation(state[9], 5);
            }
            break;

        // Once state[14] has run out at a cycle end, action 9 turns to the opposite facing and
        // switches to action 5: facings 0 and 1 add 2, 2 and 3 subtract 2, so facing 1 becomes 3.
        case 9:
            if (state[14] > 0) {
                state[14]--;
            }
            if (state[14] <= 0 && wrapped) {
                if (state[9] / 2 < 1) {
                    setAnimation(state[9] + 2, 5);
                } else {
                    setAnimation(state[9] - 2, 5);
                }
                state[14] = 5;
            }
            break;

        // Once state[14] has run out at a cycle end, action 3 goes to action 4 when counter
        // state[13] is 0 or less and to action 9 otherwise.
        case 3:
            if (state[14] > 0) {
                state[14]--;
            }
            if (state[14] <= 0 && wrapped) {
                if (state[13] <= 0) {
                    setAnimation(state[9], 4);
                } else {
                    setAnimation(state[9], 9);
                }
                state[14] = 5;
            }
            break;
        }
        // Keys are offered only during actions 0, 1, 2 and 5, judged after the switch above may
        // have changed the action.
        if (state[10] < 3 || state[10] == 5) {
            boolean wrap = wrapped;
            // While walking, the key handler runs on every frame advance rather than only at the
            // end of a cycle.
            if (state[10] == 0) {
                wrap = check;
            }
            if (handleKey(key, wrap)) {
                return true;
            }
        }
        // Standing on the current waypoint's cell selects the next one.
        if (waypoints.size() > 0) {
            byte pt[];
            if (state[0] == (pt = (byte[]) waypoints.elementAt(position[3]))[0] && state[1] == pt[1]) {
                advanceWaypoint();
            }
        }
        steer();
        // position[2] fires script 8 once when it counts down to zero; on every other tick script
        // 14 ends the step.
        if (position[2] > 0) {
            position[2]--;
            if (position[2] <= 0) {
                return update(8, 0);
            }
        }
        return update(14, 0);
    }

    /**
     * Writes position, state, the waypoint count and list, the frame row count (0 for a frameless
     * actor) and rows, flags and attributes; load must read the same sequence. Other fields, such
     * as overlayFrames, target, range and idle, are not written.
     */
    final void save(DataOutputStream dout) throws Exception {
        world.game.writeArray(dout, position, 2);
        world.game.writeArray(dout, state, 3);
        dout.writeInt(waypoints.size());
        for (int i = 0; i < waypoints.size(); i++) {
            world.game.writeArray(dout, (byte[]) waypoints.elementAt(i), 3);
        }

        int rowCount = 0;
        if (frames != null) {
            rowCount = frames.length;
        }
        dout.writeInt(rowCount);
        for (int i = 0; i < rowCount; i++) {
            world.game.writeArray(dout, frames[i], 1);
        }
        dout.writeInt(flags);
        world.game.writeArray(dout, attributes, 3);
    }

    /**
     * Moves angle by pulseStep and reverses at the ends: from 0 it climbs by 2 and from then on
     * swings between 24 and 64, since 62 to 64 flips the step to -2 and 26 to 24 flips it back.
     */
    private void pulse() {
        angle += pulseStep;
        if (angle >= 64) {
            pulseStep = -2;
        }
        if (angle <= 24) {
            pulseStep = 2;
        }
    }

    /**
     * Sets facing and action and chooses the row in state[7] from them and the behaviour type. A
     * facing above 3 is replaced by a random one. A frameless actor is only hidden; an animated
     * one restarts at frame 0. Returns true whenever action 2 was asked for, whether or not the
     * strike hit.
     */
    final boolean setAnimation(int dir, int action) {
        boolean r = false;
        if (dir > 3) {
            dir = world.randomInt(4);
        }
        state[9] = (byte) dir;
        state[10] = (byte) action;
        int ft;
        if ((ft = flags >> 4 & 0x3f) != 23) {
            overlayFrames = null;
        }
        if (frames == null) {
            state[7] = -1;
        } else {
            state[6] = 0;
            if (action == 2) {
                // Starting action 2 resolves the hit at once, with the behaviour type as the
                // attack mode. An attack with no charges left switches to action 1, whose row
                // is kept.
                attack(ft);
                action = state[10];
                r = true;
            }
            switch (ft) {
            default:
                // Most types lay rows out four per action: facing 2 in action 5 uses row 2 + 5 * 4
                // = 22. Action 7 reuses the action-0 rows, action 9 starts at row 12, and action 8
                // keeps the current row.
                switch (action) {
                default:
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    state[7] = (byte) (dir + action * 4);
                    break;

                case 7:
                    state[7] = (byte) dir;
                    break;

                case 9:
                    state[7] = (byte) (dir + 12);
                    break;
                }
                break;

            case 5:
            case 23:
                // Types 5 and 23 use three blocks: rows 0-3 for actions 1 and 5, 4-7 for 0, 6 and
                // 7, and 8-11 for action 2; other actions keep the row.
                switch (action) {
                default:
                    break;

                case 0:
                case 6:
                case 7:
                    state[7] = (byte) (dir + 4);
                    break;

                case 1:
                case 5:
                    state[7] = (byte) dir;
                    break;

                case 2:
                    state[7] = (byte) (dir + 8);
                    break;
                }
                break;

            case 0:
                // Type 0 with state ID 10 has its own layout: action 5 also restarts the state[14]
                // count at 5, action 9 starts at row 16, action 8 keeps the row, action 7 uses
                // rows 0-3 and the rest four rows per action.
                if (state[5] == 10) {
                    switch (action) {
                    case 5:
                        state[7] = (byte) (dir + 4);
                        state[14] = 5;
                        break;

                    case 7:
                        state[7] = (byte) dir;
                        break;

                    case 8:
                        break;

                    case 9:
                        state[7] = (byte) (dir + 16);
                        break;

                    default:
                        state[7] = (byte) (dir + action * 4);
                        break;
                    }
                    break;
                }
                switch (action) {
                default:
                    break;

                case 0:
                case 6:
                case 7:
                    state[7] = (byte) (dir + 4);
                    break;

                case 1:
                case 5:
                    state[7] = (byte) dir;
                    break;

                case 2:
                    state[7] = (byte) (dir + 8);
                    break;
                }
                break;

            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
                // Types 21, 22 and 24 to 26 always show row 0.
                state[7] = 0;
                break;
            }
        }
        return r;
    }

    /**
     * Places the actor at cell (x, y), kept as both the current and the start cell, fills position
     * in place through cellOrigin and resets the waypoint index. The actor stays hidden until a
     * later setAnimation picks a row; without an animation the earlier frames and flags are kept.
     */
    final void initialize(int x, int y, int[][] animation, int animationKey, int scriptTable, byte spawn[]) {
        state[0] = state[2] = (byte) x;
        state[1] = state[3] = (byte) y;
        visible = false;
        overlayFrames = null;
        world.cellOrigin(state[2], state[3], position);
        state[8] = (byte) scriptTable;
        state[7] = -1;
        if (animation != null) {
            flags = animationKey;
            frames = animation;
            state[11] = 2;
            state[13] = 100;
        }
        position[3] = 0;
    }

    /**
     * Stores state IDs 0 to 12 in state[5] and ignores any other value. IDs 0, 1, 2, 4, 5 and 6
     * clear a stat through addStat with -128, so its index rules apply: for a non-hero actor
     * setState(6) leaves stat 0 untouched. IDs 6 to 11, and 5 when cond is 0, replace the
     * behaviour type in flags bits 4-9: 0x170 gives (0x170 >> 4) & 0x3f = 23, and IDs 6 to 11 give
     * 6, 21, 22, 24, 25 and 26.
     */
    final void setState(int stateID, int cond, int duration) {
        if (stateID < 0 || stateID > 12) {
            return;
        }
        state[5] = (byte) stateID;
        switch (stateID) {
        case 1:
            addStat(3, -128);
            break;

        case 0:
            addStat(2, -128);
            break;

        case 2:
            addStat(4, -128);
            break;

        case 4:
            addStat(6, -128);
            range = 100;
            break;

        case 3:
            break;

        case 5:
            addStat(5, -128);
            if (cond != 0) {
                break;
            }
            flags &= ~0x3f0;
            flags |= 0x170;
            overlayFrames = world.getOverlay(2);
            break;

        case 6:
            addStat(0, -128);
            flags &= ~0x3f0;
            flags |= 0x60;
            break;

        case 7:
            flags &= ~0x3f0;
            flags |= 0x150;
            break;

        case 8:
            flags &= ~0x3f0;
            flags |= 0x160;
            break;

        case 9:
            flags &= ~0x3f0;
            flags |= 0x180;
            break;

        case 10:
            flags &= ~0x3f0;
            flags |= 0x190;
            break;

        case 11:
            flags &= ~0x3f0;
            flags |= 0x1a0;
            break;
        }
    }

    /**
     * Keeps destination current for shown actors with state ID 6 or lower. With the hero in sight
     * it is the hero's near edge, worked out as in updateState; otherwise it is a look-ahead point
     * at range along the sweeping angle, turned to the facing and cut short where traceSegment
     * reports something between the actor and it.
     */
    void steer() {
        if (state[7] < 0 || state[5] > 6) {
            return;
        }
        int width = flags >> 16 & 0xff;
        int height = flags >> 24 & 0xff;
        short[] area = {
            (short) (position[0] - width), (short) (position[1] - height), (short) (position[0] + width), (short) (position[1] + height)
        };
        if (world.inSight(position, 0, 90, range, world.hero.position, state[9])) {
            box = new short[4];
            byte heroOffsets[] = {
                -1, -1, 1, 1
            };
            destination[0] = world.hero.position[0];
            destination[1] = world.hero.position[1];
            switch (state[9]) {
            case 0:
            case 2:
                destination[1] += heroOffsets[state[9]] * (world.hero.flags >> 24 & 0xff);
                break;

            case 1:
            case 3:
                destination[0] += heroOffsets[state[9]] * (world.hero.flags >> 16 & 0xff);
                break;
            }
            world.showCursor(true, destination[0], destination[1]);
        } else {
            // sweep the look-ahead point back and forth in front of the actor
            pulse();
            // Facing 2 uses offsetPoint's result as it is, facing 0 mirrors it through the actor,
            // and facings 1 and 3 turn its offset (dx, dy) a quarter turn, to (-dy, dx) and (dy,
            // -dx).
            short vect[] = world.offsetPoint(position, this.range, (short) (angle + 45));
            switch (state[9]) {
            case 0:
                destination[0] = (short) (position[0] - vect[0] + position[0]);
                destination[1] = (short) (position[1] - vect[1] + position[1]);
                break;

            case 1:
                destination[0] = (short) (position[0] + position[1] - vect[1]);
                destination[1] = (short) (position[1] - position[0] + vect[0]);
                break;

            case 2:
                destination[0] = vect[0];
                destination[1] = vect[1];
                break;

            case 3:
                destination[0] = (short) (position[0] - position[1] + vect[1]);
                destination[1] = (short) (position[1] + position[0] - vect[0]);
                break;
            }
            box = new short[4];
            if (world.traceSegment(position, destination, box, null)) {
                // destination is reassigned to exitPoint's result rather than filled in place.
                destination = world.exitPoint(box, position, destination);
            }
        }
    }

}
