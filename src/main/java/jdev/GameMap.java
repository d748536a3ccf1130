/*
 * Runs one level of a tile-map game: a grid of packed cells, the hero, the level's other actors,
 * per-level flags and timers, and an interpreter for packed int actions. tick drives each frame by
 * the state byte in counters[1]. It runs the level entry triggers, then the hero and actor updates
 * and the two countdowns, and rebuilds the depth-sorted sprite list when flag 2 of dirtyFlags is
 * set; paint then redraws only what dirtyFlags marks. Movement, sight and collision share the grid
 * geometry in layout and cellSize: cellAt and cellOrigin convert between pixels and cells,
 * occupantAt tests a box against actors and tile shapes, and traceSegment finds what a segment
 * hits. loadGame and the level-change action call setViewport right after loadLevel, which sets
 * the view offset and floor buffer that drawing, hit boxes and exit points read. saveGame and
 * loadGame write and read all of this state in one record-store record.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameMap {
    private Vector eventLog; //cell changes made by actions: level, x, y, layer, value
    protected byte aimDelay = 30;
    /**
     * Chosen from the list menu in resetGame and carried through saves and loads.
     */
    protected byte stage;
    boolean highlight; //whether the view border blinks
    /**
     * Cursor x, y and a countdown. showCursor sets the countdown to 50 and tickCursor lowers it
     * once per tick, hiding the cursor at 0, except on level 4, where it is pinned to the hero
     * every tick.
     */
    short[] cursor;
    int[] sinTable; //sine of 0..90 degrees scaled by 10000
    protected boolean hidden;
    protected boolean idle;
    protected byte dirtyFlags; //indicate what needs to be redrawn
    /**
     * View-sized image holding the floor layer drawn by paintLayer. setViewport creates it
     * together with backBuffer and swaps the two while scrolling; setting it to null makes the
     * next setViewport paint the floor in full.
     */
    protected Image bufferImage;
    protected Image backBuffer;
    protected short[] imageIds;
    protected MenuCanvas game;
    protected Vector sortedSprites; //visible sprites in drawing order
    /**
     * Pixel width and height of one collision cell, used by occupantAt. loadLevel derives it from
     * layout[10] and layout[11] according to the layout kind.
     */
    protected byte[] cellSize;
    /**
     * Entry 0 is the layout kind: kind 5 shifts alternate rows by half a cell, and kinds below 2
     * let setViewport limit drawing to visible cells. Entries 1..5 are the bit shifts of the five
     * cell layers, 6..9 the step vectors used by cellOrigin and cellAt, and 10 and 11 the cell's
     * drawn width and height.
     */
    protected byte[] layout;
    /**
     * Read in pairs for a floor value v of 1 or more. Entry 2v - 2 is the frame drawn for that
     * floor, and entry 2v - 1 is a mask whose bits 0..3 block the four quarters of the cell in
     * occupantAt.
     */
    protected short[] tileFrames;
    Player musicPlayer;
    /**
     * Unit steps indexed by direction: 0 is +y, 1 is +x, 2 is -y and 3 is -x. inSight facings, the
     * sides tried in interact and projectCell all use this numbering.
     */
    static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * Entry 0 counts ticks for animation and the border blink. Entry 1 packs four byte-sized
     * values read through statValue: 0 the game state, 1 the trigger condition value, 2 the
     * current level. Entry 2 holds two 16-bit countdowns.
     */
    protected int[] counters;
    /**
     * One timer per level, indexed by level number. Action type 10 adds to it or steps it toward
     * 0, type 9 branches on it, and a level change zeroes the timer of the level being left.
     */
    protected int[] timers;
    /**
     * Action tables of the loaded level. runTriggers uses entry 0, and the number of tables plus
     * one sets the length of a new flag list in loadLevel.
     */
    protected int[][] actionTables;
    /**
     * Rows of packed ints. Layer 0 is the floor, 1 the wall tile, 2 the sprite tile and 3 the
     * sprite type, each at the shift layout[layer + 1] and of the width given by cellMasks[layer].
     */
    protected int[][] cellGrid;
    /**
     * Mask for each layer, applied after shifting. A mask of 0 makes setCellValue refuse that
     * layer.
     */
    protected int[] cellMasks;
    int midiId;
    /**
     * Per-level flag lists. Null marks a level never entered, so loadLevel then builds a fresh
     * list of 1s and sets state 2 instead of 1. Entry 0 is the first condition value for level
     * triggers.
     */
    private byte[][] flagSets;
    /**
     * Entry 0 maps 1-based wall tile numbers to animation indexes. Entry 1 does the same for
     * actors: its first entry holds the hero's frames, entry 3 the vehicle's, and the last entry
     * the overlay frames read by getOverlay.
     */
    protected byte[][] tileSets;
    int sfxId;
    private short[] viewClip; //actual view rect
    /**
     * Entries 0 and 1 are scratch output of cellOrigin, cellAt and projectCell. Entries 2..5 are
     * the visible cell range (first column, first row, end column, end row, ends exclusive) and 6
     * and 7 the view offset added to map pixels. Entries 8 and 9 bound the offset, 10 and 11 are
     * the grid's column and row counts, 12 and 13 the offset at the last buffer paint, and 16 and
     * 17 the pending scroll shift.
     */
    protected short[] viewState;
    /**
     * Actors of the loaded level, appended in row-major order by loadLevel. interact keeps one of
     * them by index in hero.attributes[3], and saves store them in list order, so the order must
     * not change while a level is loaded.
     */
    protected Vector sprites;
    protected Vehicle hero;
    private Random random;
    Player sfxPlayer;
    /**
     * Text lists of the loaded level. Entry 0 supplies the strings for level-table actions,
     * addressed by index fields in the action bits.
     */
    protected String[][] textTables;
    /**
     * Name of the record store that holds the single save; saveGame deletes and recreates it.
     */
    private String saveRecordName;
    VolumeControl sfxVolume;
    VolumeControl musicVolume;

    /**
     * Finds what the segment from (x, y) toward (x2, y2) hits inside grid cell (cellX, cellY): the
     * hero, active sprites with state[5] of 6 or less other than occupant, and the cell's tile
     * shape. Actors standing exactly at the start point are ignored. The result is x, y, width,
     * height from boundsOf, or null.
     */
    protected final short[] traceCell(short x, short y, short x2, short y2, short cellX, short cellY,
                                      Actor occupant) {
        long m = (y2 - y) * 100; //slope of the segment scaled by 100
        // For a vertical segment the division is skipped, so m stays at dy × 100. From (0,0) to
        // (10,5) this gives 500 / 10 = 50, and to (0,5) it gives 500.
        if (x2 != x) {
            m /= (x2 - x);
        }
        short[] collision = null;
        short[] heroHit;
        // The hero is checked first and only in its own cell, with flag bits 16..23 and 24..31 as
        // half width and half height around its position. An actor standing exactly on the start
        // point is skipped, so a trace starting from an actor never hits that actor.
        if (this.hero.state[0] == cellX && this.hero.state[1] == cellY
                && (this.hero.position[0] != x || this.hero.position[1] != y)
                && (heroHit = intersectSegment(m, x, y,
                        this.facingCorners(x, y, this.hero.position[0], this.hero.position[1],
                                this.hero.flags >> 16 & 0xff, this.hero.flags >> 24 & 0xff), x2)) != null) {
            collision = heroHit;
        }
        for (int i = 0; i < this.sprites.size(); i++) {
            Actor other;
            short[] hit;
            // Sprites need frames, a non-negative state[7] and state[5] of 6 or less. occupant
            // lets the caller exclude one more actor, and null excludes none.
            if ((other = (Actor) this.sprites.elementAt(i)).frames != null && other.state[7] >= 0
                    && (occupant == null || occupant != other) && other.state[0] == cellX
                    && other.state[1] == cellY && (other.position[0] != x || other.position[1] != y)
                    && other.state[5] <= 6
                    && (hit = intersectSegment(m, x, y,
                            this.facingCorners(x, y, other.position[0], other.position[1],
                                    other.flags >> 16 & 0xff, other.flags >> 24 & 0xff), x2)) != null) {
                // Hits are merged per axis, not by distance: the smaller width keeps its x and the
                // smaller height keeps its y. Merging (10, 20, 30, 40) with (5, 50, 25, 45) gives
                // (5, 20, 25, 40).
                if (collision == null) {
                    collision = hit;
                } else {
                    if (hit[2] < collision[2]) {
                        collision[2] = hit[2];
                        collision[0] = hit[0];
                    }
                    if (hit[3] < collision[3]) {
                        collision[3] = hit[3];
                        collision[1] = hit[1];
                    }
                }
            }
        }
        // A cell outside the grid returns null here, dropping any actor hits found above. Inside
        // the grid the actor result is returned even when the cell has no tile.
        if (this.cellGrid != null && cellY >= 0 && cellX >= 0 && this.cellGrid.length > cellY
                && this.cellGrid[cellY].length > cellX) {
            int tile;
            // The wall layer holds a 1-based index into tileSets[0]; 0 means the cell has no tile.
            if ((tile = this.cellGrid[cellY][cellX] >> this.layout[2] & this.cellMasks[1]) > 0) {
                byte tileNum = this.tileSets[0][tile - 1];
                int tileCode = this.game.animationKeys[tileNum];
                short[] origin = new short[2];
                this.cellOrigin(cellX, cellY, origin);
                int shape;
                // Bits 4..9 of the tile's animation key give its shape. Shape 1 is the full box of
                // bits 16..23 by bits 24..31 around the cell centre, and shapes 10 and up are not
                // traced here.
                if ((shape = tileCode >> 4 & 0x3f) > 0 && shape < 10) {
                    int width = tileCode >> 16 & 0xff;
                    int height = tileCode >> 24 & 0xff;
                    //shapes 2..9 cover half of the cell on one side or one quarter
                    switch (shape) {
                        // Each half box keeps one edge of the full box. For shape 2 a half height
                        // of 12 becomes 6 and the centre moves up 6, so a box spanning y 88 to 112
                        // around 100 becomes 88 to 100.
                        case 2:
                            height /= 2;
                            origin[1] -= height;
                            break;
                        case 3:
                            height /= 2;
                            origin[1] += height;
                            break;
                        case 4:
                            width /= 2;
                            origin[0] -= width;
                            break;
                        case 5:
                            width /= 2;
                            origin[0] += width;
                            break;
                        case 6:
                            width /= 2;
                            height /= 2;
                            origin[0] -= width;
                            origin[1] -= height;
                            break;
                        case 7:
                            width /= 2;
                            height /= 2;
                            origin[0] += width;
                            origin[1] -= height;
                            break;
                        case 8:
                            width /= 2;
                            height /= 2;
                            origin[0] -= width;
                            origin[1] += height;
                            break;
                        case 9:
                            width /= 2;
                            height /= 2;
                            origin[0] += width;
                            origin[1] += height;
                            break;
                        default:
                            break;
                    }
                    short[] hit;
                    // The tile box goes through the same per-axis merge as the actors.
                    if ((hit = intersectSegment(m, x, y,
                            this.facingCorners(x, y, origin[0], origin[1], width, height), x2)) != null) {
                        if (collision == null) {
                            collision = hit;
                        } else {
                            if (hit[2] < collision[2]) {
                                collision[2] = hit[2];
                                collision[0] = hit[0];
                            }
                            if (hit[3] < collision[3]) {
                                collision[3] = hit[3];
                                collision[1] = hit[1];
                            }
                        }
                    }
                }
            }
            return collision;
        }
        return null;
    }

    /**
     * Traces start to stop through every cell between them, in gridCells order. retval starts as
     * the whole view rectangle, and each hit only narrows it, merged per axis as in traceCell.
     * Returns false when nothing was hit, leaving retval equal to viewClip.
     */
    final boolean traceSegment(short[] start, short[] stop, short[] retval, Actor occupant) {
        // gridCells lists the whole rectangle of cells spanned by the two points, so actors and
        // tiles near the line but off it are tested too; intersectSegment decides the real hit.
        short[][] cells = this.gridCells(start[0], start[1], stop[0], stop[1]);
        // viewClip is copied as x, y, width and height, the largest box, so any hit's smaller
        // width or height replaces those values.
        retval[0] = this.viewClip[0];
        retval[1] = this.viewClip[1];
        retval[2] = this.viewClip[2];
        retval[3] = this.viewClip[3];
        boolean found = false;
        if (cells == null) {
            return false;
        }
        // Apart from ties, where the earlier cell's coordinate is kept, the order of cells does
        // not change the result, since each axis keeps its minimum.
        for (int i = 0; i < cells.length; i++) {
            short[] hit;
            if ((hit = traceCell(start[0], start[1], stop[0], stop[1], cells[i][0], cells[i][1], occupant)) != null) {
                if (hit[2] < retval[2]) {
                    retval[2] = hit[2];
                    retval[0] = hit[0];
                }
                if (hit[3] < retval[3]) {
                    retval[3] = hit[3];
                    retval[1] = hit[1];
                }
                found = true;
            }
        }
        return found;
    }

    /**
     * Returns false without moving when speed is outside 0..5, or when the actor is not the hero
     * and its state[5] lies in 7..10. Actors with state[5] of 5 or 11 act only at speed 1, stay in
     * place and play animation 4 instead of 3. Otherwise true is returned whether or not the step
     * was free.
     */
    protected final boolean moveActor(Actor actor, int speed, short[] to) {
        // speed indexes stepLength and healthCost, so it is range-checked first. The hero moves
        // whatever its state[5] is; other actors with state[5] in 7..10 never move.
        if (speed >= 0 && speed <= 5 && (actor == this.hero || actor.state[5] <= 6 || actor.state[5] >= 11)) {
            if (actor.state[5] != 5 && actor.state[5] != 11 || speed == 1) {
                // Step length in pixels per speed, 0 at speed 5. healthCost is the amount taken
                // from state[13] per call: 35..50 at speed 0.
                byte[] stepLength = {2, 4, 6, 4, 6, 0};
                byte[] healthCost = {(byte) (35 + this.randomInt(16)), 120, 50, 100, 60, 40};
                // newStep mirrors to through the actor, then lengthens that offset by the step on
                // each axis where the offset is not zero. From (100, 100) with to at (90, 100) and
                // speed 0, the mirror is (110, 100) and the step makes it (112, 100), 12 pixels
                // away from to.
                short[] newStep = {(short) (actor.position[0] - (to[0] - actor.position[0])),
                        (short) (actor.position[1] - (to[1] - actor.position[1]))};
                if (actor.position[0] < newStep[0]) {
                    newStep[0] += stepLength[speed];
                }
                if (actor.position[0] > newStep[0]) {
                    newStep[0] -= stepLength[speed];
                }
                if (actor.position[1] < newStep[1]) {
                    newStep[1] += stepLength[speed];
                }
                if (actor.position[1] > newStep[1]) {
                    newStep[1] -= stepLength[speed];
                }
                if (actor.state[5] == 5 || actor.state[5] == 11) {
                    newStep[0] = actor.position[0];
                    newStep[1] = actor.position[1];
                }
                // Bits 4..9 of flags. They are read once here and used only after a free step.
                int behaviour = actor.flags >> 4 & 0x3f;
                if (actor.state[5] != 5 && actor.state[5] != 11) {
                    // directionBetween gives the direction from to toward the actor, the same way
                    // the step goes.
                    actor.setAnimation(this.directionBetween(actor.position, to), 3);
                } else {
                    actor.setAnimation(this.directionBetween(actor.position, to), 4);
                }
                // A blocked step leaves the position, cell and view unchanged, but the cost below
                // is still charged.
                if (this.occupantAt(newStep[0], newStep[1], actor.flags >> 16 & 0xff,
                        actor.flags >> 24 & 0xff, actor, true) == null) {
                    actor.position[0] = newStep[0];
                    actor.position[1] = newStep[1];
                    // cellAt with a null target writes into viewState[0..1] and returns that
                    // array; the cell is copied into state[0] and state[1] right away.
                    short[] cell = this.cellAt(actor.position[0], actor.position[1], null, true);
                    actor.state[0] = (byte) cell[0];
                    actor.state[1] = (byte) cell[1];
                    // Behaviour 0 in flag bits 4..9 makes the view follow this actor; interact
                    // clears those bits on the swapped hero.
                    if (behaviour == 0) {
                        this.setViewport(actor.position[0], actor.position[1], false, false);
                    }
                    // Flag 2 makes the next tick rebuild the depth-sorted sprite list.
                    this.dirtyFlags |= 2;
                }
                // Charged once per call, whether the actor moved or not. Speed 1 costs 120, and
                // speed 0 costs 35 to 50.
                actor.state[13] -= healthCost[speed];
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * type picks an entry of tileSets[1] through layers and must lie in 0..6. Types 0, 1, 4 and 6
     * use entry 1, types 2 and 3 use entry 2, and type 5 uses entry 3, the entry interact uses for
     * the vehicle. The sprite starts at (x, y) moved one step along DIRECTIONS[index] and is
     * appended, so existing sprite indexes stay valid.
     */
    protected final void spawnSprite(int type, int index, int x, int y) {
        byte[] layers = {1, 1, 2, 2, 1, 3, 1};
        Actor sprite = new Actor(this, 0, 0);
        byte tileIndex = this.tileSets[1][layers[type]];
        sprite.initialize(x + DIRECTIONS[index][0], y + DIRECTIONS[index][1], this.game.animations[tileIndex],
                this.game.animationKeys[tileIndex], 0, null);
        sprite.setAnimation(0, 0);
        this.sprites.addElement(sprite);
    }

    /**
     * True when no sprite is active (state[7] >= 0), animated, with state[5] in 0..6 and inside
     * the grid. Used by action type 9 when the level timer is -1.
     */
    protected final boolean noActiveSprites() {
        // A sprite does not count when its state[7] is below 0, it has no frames, or it lies
        // outside the grid; an empty sprite list gives true.
        for (int i = 0; i < this.sprites.size(); i++) {
            Actor sprite;
            if ((sprite = (Actor) this.sprites.elementAt(i)).state[7] >= 0 && sprite.frames != null
                    && sprite.state[5] >= 0 && sprite.state[5] <= 6
                    && sprite.state[0] <= this.cellGrid[0].length - 1 && sprite.state[1] <= this.cellGrid.length
                    && sprite.state[0] >= 0 && sprite.state[1] >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Damages target with a hit of the given kind: 0 and 1 the weapon slots, 2 ramming, 4 and 5
     * explosions. An inactive target is not hit. The hero loses health through adjustStat, which
     * plays its death pose at 0; any other actor loses health and plays the hurt action 3.
     */
    final boolean hitActor(Actor target, int kind, short[] point) {
        if (target.isInactive(true)) {
            return false;
        }
        // Damage per kind. Kind 3 deals 0, and a kind outside 0..5 falls outside the table.
        byte[] damage = {25, 50, 100, 0, 40, 20};
        if (target == this.hero) {
            this.hero.adjustStat(1, -damage[kind], true);
        } else {
            // Clamped at 0: a health of 30 hit by kind 1 drops to 0, not -20. state[9] supplies
            // the actor's direction for the hurt animation.
            target.state[13] = (byte) Math.max(0, target.state[13] - damage[kind]);
            target.setAnimation(target.state[9], 3);
        }
        // Flag 1 redraws both the HUD and the view on the next paint.
        this.dirtyFlags |= 1;
        return true;
    }

    /**
     * corners is the corner list from facingCorners, read as consecutive edges. A null list,
     * meaning the start lies within the box, never hits. Each edge compares m with the slopes from
     * the start to its two corners, all scaled by 100. The first matching edge returns boundsOf
     * the start and that edge.
     */
    private short[] intersectSegment(long m, short fromX, short fromY, short[][] corners, short toX) {
        if (corners == null) {
            return null;
        }
        for (int i = 0; i < corners.length - 1; i++) {
            //slopes from the start point to both corners of the edge, scaled by 100
            long mLeft = (corners[i][1] - fromY) * 100;
            long mRight = (corners[i + 1][1] - fromY) * 100;
            if (corners[i][0] - fromX != 0) {
                mLeft /= (corners[i][0] - fromX);
            }
            if (corners[i + 1][0] - fromX != 0) {
                mRight /= (corners[i + 1][0] - fromX);
            }
            // The start lies to one side of both corners and the segment heads toward them, so a
            // hit needs m between the two corner slopes. From (0, 0) the edge (10, -5) to (10, 5)
            // gives slopes -50 and 50, and a segment to (20, 4) has m = 20, which is a hit.
            if (fromX < corners[i][0] && fromX < corners[i + 1][0] && fromX < toX
                    || fromX > corners[i][0] && fromX > corners[i + 1][0] && fromX > toX) {
                if (mLeft >= m && m >= mRight || mRight >= m && m >= mLeft) {
                    return boundsOf(fromX, fromY, corners[i][0], corners[i][1], corners[i + 1][0], corners[i + 1][1]);
                }
            } else if (fromX > corners[i][0] && fromX < corners[i + 1][0]
                    || fromX > corners[i + 1][0] && fromX < corners[i][0]) {
                if (mLeft < 0 && m < 0 && mRight > 0 && mLeft > m || mRight < 0 && m < 0 && mLeft > 0 && mRight > m
                        || mLeft > 0 && m > 0 && mRight < 0 && mLeft < m
                        || mRight > 0 && m > 0 && mLeft < 0 && mRight < m) {
                    return boundsOf(fromX, fromY, corners[i][0], corners[i][1], corners[i + 1][0], corners[i + 1][1]);
                }
            } else if (fromX < corners[i][0] && fromX == corners[i + 1][0]
                    || fromX < corners[i + 1][0] && fromX == corners[i][0]) {
                if (mLeft >= m && m >= mRight || mRight >= m && m >= mLeft) {
                    return boundsOf(fromX, fromY, corners[i][0], corners[i][1], corners[i + 1][0], corners[i + 1][1]);
                }
                if (toX - fromX >= 0 && toX - fromX <= 6) {
                    return boundsOf(fromX, fromY, corners[i][0], corners[i][1], corners[i + 1][0], corners[i + 1][1]);
                }
            } else if ((fromX > corners[i][0] && fromX == corners[i + 1][0]
                    || fromX > corners[i + 1][0] && fromX == corners[i][0])
                    && (mLeft < 0 && m < 0 && mRight > 0 && mLeft > m
                    || mRight < 0 && m < 0 && mLeft > 0 && mRight > m
                    || mLeft > 0 && m > 0 && mRight < 0 && mLeft < m
                    || mRight > 0 && m > 0 && mLeft < 0 && mRight < m)) {
                return boundsOf(fromX, fromY, corners[i][0], corners[i][1], corners[i + 1][0], corners[i + 1][1]);
            }
        }
        return null;
    }

    /**
     * Turns target around position by facing: offset (dx, dy) becomes (-dx, -dy) for 0,
     * (dy, -dx) for 1, stays unchanged for 2 and becomes (-dy, dx) for 3. The turned point is
     * tested against a cone and a range. The trace then follows the unturned segment from position
     * to target.
     */
    protected final boolean inSight(short[] position, int coneStart, int coneEnd, int range, short[] target,
                                      int facing) {
        // Each facing turns toward the DIRECTIONS entry of the same index, so after turning that
        // direction points to -y. Facing 1 (+x) sends a target 10 pixels to the right to 10 pixels
        // above position.
        short[] turned = new short[2];
        switch (facing) {
            case 0:
                turned[0] = (short) (position[0] - target[0] + position[0]);
                turned[1] = (short) (position[1] - target[1] + position[1]);
                break;
            case 1:
                turned[1] = (short) (position[0] + position[1] - target[0]);
                turned[0] = (short) (position[0] - position[1] + target[1]);
                break;
            case 2:
                turned[0] = target[0];
                turned[1] = target[1];
                break;
            case 3:
                turned[1] = (short) (position[1] - position[0] + target[0]);
                turned[0] = (short) (position[1] + position[0] - target[1]);
                break;
            default:
                break;
        }
        // Only points level with or above position remain, so a target behind the facing direction
        // is never seen.
        if (turned[1] > position[1]) {
            return false;
        }
        // Cone edges lie at 45 + coneStart and 45 + coneEnd degrees. Each slope is
        // 10000 · tan(angle); coneStart 0 gives 7071 * 10000 / 7071 = 10000. An angle where cos()
        // returns 0 (90, 270, ...) divides by zero, so both angles must avoid those values.
        int startAngle = 45 + coneStart;
        int endAngle = 45 + coneEnd;
        long startSlope = this.sin(startAngle) * 10000 / this.cos(startAngle);
        long endSlope = this.sin(endAngle) * 10000 / this.cos(endAngle);
        long pathSlope = (turned[1] - position[1]) * 10000;
        if (turned[0] != position[0]) {
            pathSlope /= (turned[0] - position[0]);
        }
        //the path must lie between the two bounding slopes
        if (endSlope < 0 && startSlope > 0) {
            if (pathSlope < 0 && pathSlope > endSlope) {
                return false;
            }
            if (pathSlope >= 0 && pathSlope < startSlope) {
                return false;
            }
        } else if (endSlope < 0 && startSlope < 0) {
            if (pathSlope > 0) {
                return false;
            }
            if (pathSlope < 0 && (pathSlope < startSlope || pathSlope > endSlope)) {
                return false;
            }
        } else if (endSlope > 0 && startSlope > 0) {
            if (pathSlope < 0) {
                return false;
            }
            if (pathSlope > 0 && (pathSlope < startSlope || pathSlope > endSlope)) {
                return false;
            }
        }
        // Compares the squared distance with range squared: range 5 passes a point 3 across and 4
        // up, since 25 is not above 25.
        if (range * range < (turned[0] - position[0]) * (turned[0] - position[0])
                + (turned[1] - position[1]) * (turned[1] - position[1])) {
            return false;
        }
        short[] hit = new short[4];
        // The trace runs on the unturned points. A blocked line still counts as seen when the hero
        // overlaps the merged hit box, which is shifted back by the view offset and turned into
        // left, top, right, bottom: a width of 10 at x 30 with offset -20 becomes 50 to 60.
        if (this.traceSegment(position, target, hit, null)) {
            hit[0] -= this.viewState[6];
            hit[1] -= this.viewState[7];
            hit[2] += hit[0];
            hit[3] += hit[1];
            return this.hero.overlaps(hit, 2, 2);
        }
        // Nothing lies in the way, so the target is seen.
        return true;
    }

    /**
     * Returns the direction whose DIRECTIONS step points from target toward look. With look at (0,
     * 0) and target at (5, 3), delta is (-5, -3) and the x distance is larger, so the result is 3
     * (-x). Equal distances resolve to 2 when look is above the target, and otherwise to the
     * horizontal direction.
     */
    protected final byte directionBetween(short[] look, short[] target) {
        int[] delta = {look[0] - target[0], look[1] - target[1]};
        int direction;
        if (delta[0] < 0) {
            if (delta[1] < 0) {
                if (Math.abs(delta[0]) <= Math.abs(delta[1])) {
                    direction = 2;
                } else {
                    direction = 3;
                }
            } else if (Math.abs(delta[0]) < Math.abs(delta[1])) {
                direction = 0;
            } else {
                direction = 3;
            }
        } else if (delta[1] < 0) {
            if (Math.abs(delta[0]) <= Math.abs(delta[1])) {
                direction = 2;
            } else {
                direction = 1;
            }
        } else if (Math.abs(delta[0]) < Math.abs(delta[1])) {
            direction = 0;
        } else {
            direction = 1;
        }
        return (byte) direction;
    }

    /**
     * The cursor lasts 50 ticks, counted down by tickCursor. Flag 1 repaints the view, so a border
     * that was shown is cleared once highlight is off.
     */
    protected final void showCursor(boolean state, int x, int y) {
        this.highlight = state;
        this.cursor[0] = (short) x;
        this.cursor[1] = (short) y;
        this.cursor[2] = 50;
        this.dirtyFlags |= 1;
    }

    /**
     * levelCount sizes flagSets and timers, which bounds every level number: loadLevel, flagAt and
     * the level-change action index these arrays directly.
     */
    public GameMap(MenuCanvas game, int levelCount) {
        this.eventLog = new Vector();
        this.saveRecordName = "CT";
        this.stage = 0;
        this.highlight = false;
        this.cursor = new short[3];
        this.cellSize = new byte[]{24, 24};
        // 127 sets every flag, so the first paint draws both the view and the HUD.
        this.dirtyFlags = 127;
        this.idle = true;
        this.counters = new int[3];
        this.random = new Random();
        this.hidden = true;
        this.sinTable = new int[]{0, 174, 348, 523, 697, 871, 1045, 1218, 1391, 1564, 1736, 1908, 2079, 2249, 2419,
                2588, 2756, 2923, 3090, 3255, 3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848, 5000, 5150,
                5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293, 6427, 6560, 6691, 6819, 6946, 7071, 7193, 7313, 7431,
                7547, 7660, 7771, 7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571, 8660, 8746, 8829, 8910, 8987, 9063,
                9135, 9205, 9271, 9335, 9396, 9455, 9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816, 9848, 9876, 9902,
                9925, 9945, 9961, 9975, 9986, 9993, 9998, 10000};
        this.sfxId = 0;
        this.midiId = 0;
        this.game = game;
        this.viewState = new short[18];
        this.tileSets = new byte[2][];
        this.viewClip = new short[4];
        this.viewClip[0] = 0;
        this.viewClip[1] = 0;
        // Because the view starts at (0, 0), viewClip[2] and [3] serve both as the right and
        // bottom edges and as the width and height: paint treats them as a size, while
        // paintBackground and setViewport treat them as edges. The bottom 36 pixels of the screen
        // belong to the HUD.
        this.viewClip[2] = MenuCanvas.screenWidth;
        this.viewClip[3] = (short) (MenuCanvas.screenHeight - 36);
        this.flagSets = new byte[levelCount][];
        this.timers = new int[levelCount];
        this.sprites = new Vector();
        this.sortedSprites = new Vector();
        this.hero = new Vehicle(this);
        this.random.setSeed(System.currentTimeMillis());
    }

    /**
     * On level 4 the cursor follows the hero and never runs out; elsewhere it hides once its
     * countdown reaches 0.
     */
    private void tickCursor() {
        if (this.statValue(2, 0, false) == 4) {
            this.showCursor(true, this.hero.position[0], this.hero.position[1]);
            return;
        }
        if (this.cursor[2] <= 0) {
            this.showCursor(false, 0, 0);
            return;
        }
        this.cursor[2]--;
    }

    //cells between two points, listed ring by ring outward from the first one
    protected final short[][] gridCells(short x, short y, short x2, short y2) {
        // Both points are converted with inCells true, so a position left of or above the grid
        // gives -1. Only the end is clamped to 0; the list still covers every cell of the
        // rectangle between the two.
        short[] from = new short[2];
        this.cellAt(x, y, from, true);
        short[] to = new short[2];
        this.cellAt(x2, y2, to, true);
        if (to[0] < 0) {
            to[0] = 0;
        }
        if (to[1] < 0) {
            to[1] = 0;
        }
        int columns = Math.abs(to[0] - from[0]) + 1;
        int rows = Math.abs(to[1] - from[1]) + 1;
        short[][] cells = new short[columns * rows][2];
        // Step signs of -1, 0 or 1 on each axis.
        int stepX = 0;
        if (to[0] != from[0]) {
            stepX = (to[0] - from[0]) / Math.abs(to[0] - from[0]);
        }
        int stepY = 0;
        if (to[1] != from[1]) {
            stepY = (to[1] - from[1]) / Math.abs(to[1] - from[1]);
        }
        // Ring r adds row r across columns 0..r, then column r down rows 0..r-1; when a ring is
        // used up the loop repeats n with the next ring. From (0, 0) to (2, 1) the order is (0,0),
        // (0,1), (1,1), (1,0), (2,0), (2,1), and a ring past the last row adds only its column.
        int ringX = 0;
        int ringY = 0;
        int alongX = 0;
        int alongY = 0;
        for (int n = 0; n < cells.length; n++) {
            int offsetX = stepX * ringX;
            int offsetY = stepY * ringY;
            if (ringY < rows && alongX < columns && alongX <= ringX) {
                cells[n][0] = (short) (from[0] + alongX * stepX);
                cells[n][1] = (short) (from[1] + offsetY);
                alongX++;
            } else if (ringX < columns && alongY < rows && alongY < ringY) {
                cells[n][0] = (short) (from[0] + offsetX);
                cells[n][1] = (short) (from[1] + alongY * stepY);
                alongY++;
            } else {
                ringX++;
                ringY++;
                n--;
                alongX = 0;
                alongY = 0;
            }
        }
        return cells;
    }

    //point where the line from one point toward another leaves the given rectangle
    protected final short[] exitPoint(short[] rect, short[] from, short[] to) {
        // box is rect, given as x, y, width, height, moved by minus the view offset and turned
        // into left, top, right, bottom. A null argument gives null.
        if (rect != null && from != null && to != null) {
            short[] point = new short[2];
            short[] box = {(short) (rect[0] - this.viewState[6]), (short) (rect[1] - this.viewState[7]),
                    (short) (rect[2] + rect[0] - this.viewState[6]), (short) (rect[3] + rect[1] - this.viewState[7])};
            // Axis-aligned segments leave straight through the side they head for.
            if (to[1] == from[1]) {
                if (to[0] < from[0]) {
                    point[0] = box[0];
                } else {
                    point[0] = box[2];
                }
                point[1] = to[1];
            } else if (to[0] == from[0]) {
                point[0] = to[0];
                if (to[1] < from[1]) {
                    point[1] = box[1];
                } else {
                    point[1] = box[3];
                }
            } else if (to[1] < from[1]) {
                if (to[1] < box[1]) {
                    point[1] = box[1];
                    point[0] = (short) ((point[1] - from[1]) * (to[0] - from[0]) * 100 / (to[1] - from[1]) / 100 + from[0]);
                } else if (to[0] < from[0]) {
                    point[0] = box[0];
                    point[1] = (short) ((point[0] - from[0]) * (to[1] - from[1]) * 100 / (to[0] - from[0]) / 100 + from[1]);
                } else if (to[0] > from[0]) {
                    point[0] = box[2];
                    point[1] = (short) ((point[0] - from[0]) * (to[1] - from[1]) * 100 / (to[0] - from[0]) / 100 + from[1]);
                }
            } else if (to[1] > from[1]) {
                if (to[1] > box[3]) {
                    point[1] = box[3];
                    point[0] = (short) ((point[1] - from[1]) * (to[0] - from[0]) * 100 / (to[1] - from[1]) / 100 + from[0]);
                } else if (to[0] < from[0]) {
                    point[0] = box[0];
                    point[1] = (short) ((point[0] - from[0]) * (to[1] - from[1]) * 100 / (to[0] - from[0]) / 100 + from[1]);
                } else if (to[0] > from[0]) {
                    point[0] = box[2];
                    point[1] = (short) ((point[0] - from[0]) * (to[1] - from[1]) * 100 / (to[0] - from[0]) / 100 + from[1]);
                }
            }
            // The clamps keep the point inside the box even when the line leaves through another
            // side first.
            if (point[0] < box[0]) {
                point[0] = box[0];
            }
            if (point[1] < box[1]) {
                point[1] = box[1];
            }
            if (point[0] > box[2]) {
                point[0] = box[2];
            }
            if (point[1] > box[3]) {
                point[1] = box[3];
            }
            return point;
        }
        return null;
    }

    final void paint(Graphics graphics) {
        // A hidden map draws nothing; tick unhides it with a transition.
        if (this.hidden) {
            return;
        }
        // Flag 1 or 2 redraws the view: the buffered floor first, then tiles and sprites in depth
        // order. Flag 1 also redraws the HUD strip below.
        if ((this.dirtyFlags & 3) != 0) {
            graphics.setClip(this.viewClip[0], this.viewClip[1], this.viewClip[2], this.viewClip[3]);
            this.paintBackground(graphics);
            this.paintSprites(graphics);
        }
        if ((this.dirtyFlags & 1) != 0) {
            graphics.setClip(0, MenuCanvas.screenHeight - 36, MenuCanvas.screenWidth, 36);
            this.hero.drawHud(graphics);
        }
        // The border blinks with the tick counter: it is drawn when the counter mod 4 is 3, one
        // tick in four, with the clip opened to the whole screen.
        if (this.highlight && this.counters[0] % 4 > 2) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
            graphics.drawRect(this.viewClip[0], this.viewClip[1], this.viewClip[2] - 1, this.viewClip[3] - 1);
        }
        // Everything drawn is now current, so later changes must set flags again to be painted.
        this.dirtyFlags = 0;
    }

    private void paintSprites(Graphics graphics) {
        if (this.cellGrid == null) {
            return;
        }
        // Rows run from viewState[3] up to viewState[5] and columns downward from viewState[4] -
        // 1. cellOrigin into viewState gives the first cell's pixel centre, and adding the view
        // offset turns it into screen pixels.
        this.cellOrigin(this.viewState[4] - 1, this.viewState[3], this.viewState);
        int rowX = this.viewState[0] + this.viewState[6];
        int rowY = this.viewState[1] + this.viewState[7];
        int next = 0;
        int halfWidth = this.layout[10] >> 1;
        int halfHeight = this.layout[11] >> 1;
        for (int row = this.viewState[3]; row < this.viewState[5]; row++) {
            int px = rowX;
            int py = rowY;
            // Layout kind 5 shifts even rows by half a cell.
            if (this.layout[0] == 5 && row % 2 == 0) {
                px += this.layout[10] >> 1;
            }
            for (int col = this.viewState[4] - 1; col >= this.viewState[2]; col--) {
                boolean visible = false;
                // Kinds below 2 skip this test because setViewport already limits their range to
                // visible cells. Other kinds draw over the whole grid and cull each cell by its
                // half size against viewClip.
                if (this.layout[0] < 2 || px + halfWidth > this.viewClip[0] && py + halfHeight > this.viewClip[1]
                        && px - halfWidth < this.viewClip[2] && py - halfHeight < this.viewClip[3]) {
                    visible = true;
                    int tile;
                    // Only tiles whose animation key has a non-zero field in bits 10..15 are drawn
                    // here; the others sit in the floor buffer from paintLayer.
                    if ((tile = this.cellGrid[row][col] >> this.layout[2] & this.cellMasks[1]) > 0
                            && (this.game.animationKeys[this.tileSets[0][tile - 1]] >> 10 & 0x3f) != 0) {
                        this.game.drawSpriteGroup(graphics, this.game.animations[this.tileSets[0][tile - 1]][0], px, py,
                                this.counters[0], -1, this.viewClip);
                    }
                }
                //draw the sorted sprites that stand in front of this cell
                Actor sprite;
                // sortedSprites is ordered to match this walk: each sprite on an earlier row, or
                // on this row at this column or to its right, is drawn now, after the cell's tile.
                // Sprites reached while the cell is culled are passed over without being drawn.
                for (; next < this.sortedSprites.size()
                        && ((sprite = (Actor) this.sortedSprites.elementAt(next)).state[1] <= row
                        && (sprite.state[1] != row || sprite.state[0] >= col)); next++) {
                    if (visible) {
                        sprite.draw(graphics, this.viewClip);
                    }
                }
                px -= this.layout[6];
                py += this.layout[7];
            }
            rowX += this.layout[9];
            rowY += this.layout[8];
        }
        // Overlays go last so they lie over every tile and sprite.
        for (int i = 0; i < this.sortedSprites.size(); i++) {
            ((Actor) this.sortedSprites.elementAt(i)).drawOverlay(graphics, this.viewClip);
        }
    }

    /**
     * The view is filled black first, so with no grid loaded it stays blank.
     */
    private void paintBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(this.viewClip[0], this.viewClip[1], this.viewClip[2] - this.viewClip[0],
                this.viewClip[3] - this.viewClip[1]);
        if (this.cellGrid == null) {
            return;
        }
        // The buffer already holds the floor for the current offset.
        graphics.drawImage(this.bufferImage, this.viewClip[0], this.viewClip[1], Graphics.TOP | Graphics.LEFT);
    }

    //while scrolling only the newly exposed rows and columns are drawn
    private void paintLayer(Graphics graphics, int layer) {
        if (this.cellGrid == null) {
            return;
        }
        // A full repaint, with no scroll pending, first fills the buffer with the background
        // colour; level 3 uses a different colour.
        if (layer == 0 && this.viewState[16] == 0 && this.viewState[17] == 0) {
            graphics.setColor(184, 208, 216);
            if (this.statValue(2, 0, false) == 3) {
                graphics.setColor(10528422);
            }
            graphics.fillRect(0, 0, this.viewClip[2] - this.viewClip[0], this.viewClip[3] - this.viewClip[1]);
        }
        // clip is viewClip moved to the buffer's own origin, since the buffer starts at the top of
        // the view.
        short[] clip = new short[4];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = this.viewClip[i];
        }
        clip[1] -= this.viewClip[1];
        clip[3] -= this.viewClip[1];
        this.cellOrigin(this.viewState[4] - 1, this.viewState[3], this.viewState);
        int rowX = this.viewState[0] + this.viewState[6];
        int rowY = this.viewState[1] + this.viewState[7];
        int halfWidth = this.layout[10] >> 1;
        int halfHeight = this.layout[11] >> 1;
        short firstRow = this.viewState[3];
        short lastRow = this.viewState[5];
        int[] newCols = {0, 0};
        int[] newRows = {firstRow, lastRow};
        // A vertical scroll redraws only the rows it exposed. viewState[17] of -10 with 24-pixel
        // cells gives 1 + 0 = 1, so rows lastRow - 2 to lastRow - 1 are redrawn; a positive shift
        // takes rows from the top instead.
        if (this.viewState[17] > 0) {
            int count = 1 + Math.abs(this.viewState[17] / this.layout[11]);
            newRows[0] = firstRow;
            newRows[1] = firstRow + count;
        } else if (this.viewState[17] < 0) {
            newRows[0] = lastRow - (1 + Math.abs(this.viewState[17] / this.layout[11])) - 1;
            newRows[1] = lastRow - 1;
        }
        for (int row = firstRow; row < lastRow; row++) {
            int px = rowX;
            int py = rowY;
            int lastCol = this.viewState[4] - 1;
            short firstCol = this.viewState[2];
            newCols[0] = firstCol;
            newCols[1] = lastCol;
            // Columns follow the same rule, one cell wider on each side: a shift of 30 with
            // 24-pixel cells gives a count of 2 and columns firstCol - 1 to firstCol + 3.
            if (this.viewState[16] > 0) {
                int count = 1 + Math.abs(this.viewState[16] / this.layout[10]);
                newCols[0] = firstCol - 1;
                newCols[1] = firstCol + count + 1;
            } else if (this.viewState[16] < 0) {
                newCols[0] = lastCol - (1 + Math.abs(this.viewState[16] / this.layout[10])) - 1;
                newCols[1] = lastCol + 1;
            }
            for (int col = lastCol; col >= firstCol; col--) {
                if (this.layout[0] < 2 || px + halfWidth > clip[0] && py + halfHeight > clip[1]
                        && px - halfWidth < clip[2] && py - halfHeight < clip[3]) {
                    // Layer 1 draws tiles whose bits 10..15 field is above 1, using screen
                    // coordinates and viewClip.
                    if (layer == 1) {
                        int tile;
                        if ((tile = this.cellGrid[row][col] >> this.layout[2] & this.cellMasks[1]) > 0
                                && (this.game.animationKeys[this.tileSets[0][tile - 1]] >> 10 & 0x3f) > 1) {
                            this.game.drawSpriteGroup(graphics, this.game.animations[this.tileSets[0][tile - 1]][0], px, py,
                                    this.counters[0], -1, this.viewClip);
                        }
                    } else {
                        int floor;
                        // Floor value v draws frame tileFrames[2v - 2]. A value whose pair lies
                        // past the end of the table is skipped.
                        if ((floor = (this.cellGrid[row][col] >> this.layout[1] & this.cellMasks[0]) * 2) > 0
                                && floor <= this.tileFrames.length) {
                            // While scrolling, only cells in the exposed columns or rows are drawn
                            // over the shifted old image; a cell in both strips is drawn twice.
                            if (this.viewState[16] == 0 && this.viewState[17] == 0) {
                                this.game.drawSprite(graphics, this.tileFrames[floor - 2], px, py - this.viewClip[1], clip, 0);
                            } else {
                                if (col >= newCols[0] && col <= newCols[1] && this.viewState[16] != 0) {
                                    this.game.drawSprite(graphics, this.tileFrames[floor - 2], px, py - this.viewClip[1], clip, 0);
                                }
                                if (row >= newRows[0] && row <= newRows[1] && this.viewState[17] != 0) {
                                    this.game.drawSprite(graphics, this.tileFrames[floor - 2], px, py - this.viewClip[1], clip, 0);
                                }
                            }
                        }
                        int tile;
                        // Tiles whose bits 10..15 field is zero are part of the buffered floor and
                        // are drawn with the same exposed-strip rule.
                        if ((tile = this.cellGrid[row][col] >> this.layout[2] & this.cellMasks[1]) > 0
                                && (this.game.animationKeys[this.tileSets[0][tile - 1]] >> 10 & 0x3f) == 0) {
                            if (this.viewState[16] == 0 && this.viewState[17] == 0) {
                                this.game.drawSpriteGroup(graphics, this.game.animations[this.tileSets[0][tile - 1]][0], px,
                                        py - this.viewClip[1], this.counters[0], -1, clip);
                            } else {
                                if (col >= newCols[0] && col <= newCols[1] && this.viewState[16] != 0) {
                                    this.game.drawSpriteGroup(graphics, this.game.animations[this.tileSets[0][tile - 1]][0], px,
                                            py - this.viewClip[1], this.counters[0], -1, clip);
                                }
                                if (row >= newRows[0] && row <= newRows[1] && this.viewState[17] != 0) {
                                    this.game.drawSpriteGroup(graphics, this.game.animations[this.tileSets[0][tile - 1]][0], px,
                                            py - this.viewClip[1], this.counters[0], -1, clip);
                                }
                            }
                        }
                    }
                }
                px -= this.layout[6];
                py += this.layout[7];
            }
            rowX += this.layout[9];
            rowY += this.layout[8];
        }
    }

    /**
     * The cosine of angle scaled by 10000, e.g. cos(0) = 10000, cos(60) = 5000, cos(120) = -5000,
     * cos(300) = 5000. The angle must be 0 or more, since a negative angle indexes past the table.
     */
    public final int cos(int angle) {
        int full = angle >= 360 ? angle % 360 : angle;
        int half = angle >= 180 ? angle % 180 : angle;
        // The angle is folded into 0..90. cos(240) has full 240 and half 60, so the index is 30
        // and the value 5000, and the sign from full being 180 or more makes it -5000.
        int index = half > 90 ? half - 90 : 90 - half;
        int value = this.sinTable[index];
        return (full >= 180 ? -1 : 1) * (half <= 90 ? value : -value);
    }

    /**
     * Subtracts distance along heading: x falls by distance times the cosine and y by distance
     * times the sine. Heading 0 with distance 10 gives x - 10;
     * heading 90 gives y - 10.
     */
    final short[] offsetPoint(short[] position, int distance, int heading) {
        short[] retval = new short[2];
        retval[0] = (short) (position[0] - distance * this.cos(heading) / 10000);
        retval[1] = (short) (position[1] - distance * this.sin(heading) / 10000);
        return retval;
    }

    protected final int[] getOverlay(int type) {
        byte charIndex = this.tileSets[1][this.tileSets[1].length - 1];
        switch (type) {
            case 0:
                return this.game.animations[charIndex][0];
            case 1:
                return this.game.animations[charIndex][0];
            case 2:
                return this.game.animations[charIndex][1];
            case 3:
                return this.game.animations[charIndex][2];
            case 4:
                return this.game.animations[charIndex][3];
            default:
                return null;
        }
    }

    /**
     * Turns a distance along a DIRECTIONS entry into a pixel offset through the step vectors in
     * layout[6..9], divided by layout[11]. With layout[6] 24, [7] 0 and [11] 24, a distance of 10
     * in direction 1 adds 10 to x. The result lands in viewState[0..1] and viewState itself is
     * returned, so the next cellOrigin or cellAt with a null target overwrites it.
     */
    final short[] projectCell(int x, int y, int distance, int direction) {
        int dx = distance * DIRECTIONS[direction][0];
        int dy = distance * DIRECTIONS[direction][1];
        int offsetX = dx * this.layout[6] / this.layout[11] + dy * this.layout[9] / this.layout[11];
        int offsetY = dy * this.layout[8] / this.layout[11] + -dx * this.layout[7] / this.layout[11];
        this.viewState[0] = (short) (x + offsetX);
        this.viewState[1] = (short) (y + offsetY);
        return this.viewState;
    }

    /**
     * randomInt(16) gives 0..15, as used for the speed-0 cost of 35..50 in moveActor. An r of 0 or
     * less returns the unreduced value.
     */
    protected final int randomInt(int r) {
        int retval = Math.abs(this.random.nextInt());
        if (r > 0) {
            retval %= r;
        }
        return retval;
    }

    /**
     * A negative level means the current level. Returns 7 when the level has no flag list or index
     * is out of range, and 0 after a write. executeActions runs nothing for a condition of 7, so a
     * level without flags runs no level triggers.
     */
    final byte flagAt(int level, int index, int value, boolean write) {
        // The current level comes from byte 2 of counters[1]. A write stores value as a byte with
        // no range check.
        if (level < 0) {
            level = this.statValue(2, 0, false);
        }
        byte[] list;
        if ((list = this.flagSets[level]) == null) {
            return 7;
        }
        if (index >= 0 && index < list.length) {
            if (list == null) {
                return 0;
            }
            if (write) {
                list[index] = (byte) value;
                return 0;
            }
            return list[index];
        }
        return 7;
    }

    //indexes 0..3 are bytes of counters[1], 4 and 5 are halves of counters[2]
    final int statValue(int type, int value, boolean write) {
        // Type 0 is the game state tick switches on, 1 the trigger condition value and 2 the
        // current level. A write returns 0.
        int stat = 0;
        if (write) {
            if (type < 4) {
                int shift = type * 8;
                this.counters[1] &= ~(255 << shift);
                // value is ORed in without a mask, so it must fit in 8 bits here, or 16 for types
                // 4 and 5, or it spills into the neighbouring stat.
                this.counters[1] |= value << shift;
            } else {
                // Java keeps only the low 5 bits of an int shift count, so type 4 shifts by 64,
                // taken as 0 (the low half), and type 5 shifts by 80, taken as 16 (the high half).
                int shift = type * 16;
                this.counters[2] &= ~(65535 << shift);
                this.counters[2] |= value << shift;
            }
        } else if (type < 4) {
            stat = this.counters[1] >> type * 8 & 0xff;
        } else {
            stat = this.counters[2] >> type * 16 & 0xffff;
        }
        return stat;
    }

    /**
     * The sine of angle scaled by 10000, e.g. sin(30) = 5000, sin(90) = 10000, sin(200) = -3420.
     * As with cos, the angle must not be negative.
     */
    public final int sin(int angle) {
        int full = angle >= 360 ? angle % 360 : angle;
        int half = angle >= 180 ? angle % 180 : angle;
        int index = half > 90 ? 180 - half : half;
        return (full >= 180 ? -1 : 1) * this.sinTable[index];
    }

    //true swaps the hero with an adjacent sprite of behaviour 23, false swaps back
    protected final boolean interact(boolean retrieve) {
        // Swapping in takes the first sprite of behaviour 23 within one cell of the hero on each
        // axis. The hero takes its place, direction and state[13]; the sprite is deactivated and
        // its index kept in hero.attributes[3]. The hero's own state[13] waits in savedCounter.
        if (retrieve) {
            short newX = this.hero.state[0];
            short newY = this.hero.state[1];
            byte direction = this.hero.state[9];
            boolean found = false;
            byte vehicleHealth = 0;
            // Cells within one of the hero's cell on each axis, the hero's own cell included.
            byte[] rect = {(byte) (newX - 1), (byte) (newY - 1), (byte) (newX + 1),
                    (byte) (newY + 1)};
            int index = 0;
            while (index < this.sprites.size()) {
                Actor sprite;
                if (((sprite = (Actor) this.sprites.elementAt(index)).flags >> 4 & 0x3f) != 23
                        || rect[0] > sprite.state[0] || sprite.state[0] > rect[2]
                        || rect[1] > sprite.state[1] || sprite.state[1] > rect[3]) {
                    index++;
                    continue;
                }
                newX = sprite.position[0];
                newY = sprite.position[1];
                direction = sprite.state[9];
                sprite.state[7] = -1;
                this.hero.attributes[3] = (byte) index;
                found = true;
                vehicleHealth = sprite.state[13];
                break;
            }
            if (found) {
                // The hero takes the vehicle frames from tileSets[1][3] at the vehicle's position
                // and direction; 0x7f marks everything for redraw.
                this.hero.setState(5, -1, -1);
                byte tile = this.tileSets[1][3];
                this.hero.position[0] = newX;
                this.hero.position[1] = newY;
                this.hero.frames = this.game.animations[tile];
                this.hero.flags = this.game.animationKeys[tile];
                // Clearing flag bits 4..9 gives behaviour 0, so moveActor keeps the view on the
                // swapped hero.
                this.hero.flags &= ~0x3f0;
                this.hero.setAnimation(direction, 5);
                this.hero.savedCounter = this.hero.state[13];
                this.hero.state[13] = vehicleHealth;
                this.dirtyFlags |= 0x7f;
            }
            return found;
        }
        // Swapping back needs hero.attributes[3] from an earlier swap and an unchanged sprite list,
        // since the slot holds an index.
        Actor vehicle = (Actor) this.sprites.elementAt(this.hero.attributes[3]);
        byte vehicleTile = this.tileSets[1][3];
        vehicle.initialize(this.hero.state[0], this.hero.state[1], this.game.animations[vehicleTile],
                this.game.animationKeys[vehicleTile], 0, null);
        vehicle.position[0] = this.hero.position[0];
        vehicle.position[1] = this.hero.position[1];
        vehicle.setState(5, 0, 0);
        vehicle.setAnimation(this.hero.state[9], 5);
        vehicle.state[13] = this.hero.state[13];
        this.hero.reset();
        byte index = this.tileSets[1][0];
        // bounds comes from the vehicle's size still held in hero.flags. After the hero's own
        // frames are loaded, its half height is added above and below.
        short[] bounds = {(short) (this.hero.position[0] - (this.hero.flags >> 16 & 0xff)),
                (short) (this.hero.position[1] - (this.hero.flags >> 24 & 0xff)),
                (short) (this.hero.position[0] + (this.hero.flags >> 16 & 0xff)),
                (short) (this.hero.position[1] + (this.hero.flags >> 24 & 0xff))};
        this.hero.frames = this.game.animations[index];
        this.hero.flags = this.game.animationKeys[index];
        bounds[1] -= this.hero.flags >> 24 & 0xff;
        bounds[3] += this.hero.flags >> 24 & 0xff;
        // edges holds the middles of the bottom, right, top and left sides, in DIRECTIONS order,
        // so j is also the direction projected.
        short[][] edges = {{this.hero.position[0], bounds[3]}, {bounds[2], this.hero.position[1]},
                {this.hero.position[0], bounds[1]}, {bounds[0], this.hero.position[1]}};
        int distance = this.hero.flags >> 10 & 0x3f;
        // The hero is placed on the first side whose projected spot is free, blocked only by
        // another actor, or where the hero is inactive; occupantAt returns the hero itself only
        // for terrain or the map edge. If every side is blocked by terrain, the hero stays where
        // the vehicle now stands.
        for (int j = 0; j < edges.length; j++) {
            short[] spot = this.projectCell(edges[j][0], edges[j][1], distance, j);
            Actor occupant;
            if ((occupant = this.occupantAt(spot[0], spot[1], this.hero.flags >> 16 & 0xff,
                    this.hero.flags >> 24 & 0xff, this.hero, true)) == null || occupant != this.hero
                    || occupant.state[7] < 0) {
                this.hero.position[0] = edges[j][0];
                this.hero.position[1] = edges[j][1];
                break;
            }
        }
        this.hero.setAnimation(this.hero.state[9], 5);
        this.hero.state[13] = this.hero.savedCounter;
        this.dirtyFlags |= 0x7f;
        return true;
    }

    /**
     * Pixel centre of cell (x, y) through the step vectors in layout[6..9]; the y term counts
     * columns from the right through viewState[10]. With layout[6] and [8] at 24, [7] and [9] at 0
     * and 24-pixel cells, cell (2, 3) gives (48 + 12, 72 + 12) = (60, 84). A null retval writes
     * into viewState.
     */
    final short[] cellOrigin(int x, int y, short[] retval) {
        if (retval == null) {
            retval = this.viewState;
        }
        retval[0] = (short) (this.layout[6] * x + this.layout[9] * y);
        retval[1] = (short) (this.layout[8] * y + this.layout[7] * (this.viewState[10] - x - 1));
        if (this.layout[0] == 5) {
            retval[0] += this.layout[10] >> 1;
        }
        retval[0] += this.layout[10] >> 1;
        retval[1] += this.layout[11] >> 1;
        return retval;
    }

    //binary insertion by sort key
    protected final boolean insertSprite(Actor sprite) {
        if (!sprite.updateVisibility(this.viewClip)) {
            return false;
        }
        if (this.sortedSprites.size() == 0) {
            this.sortedSprites.addElement(sprite);
        } else {
            int key = sprite.getSortKey(this.layout[0]);
            int low = 0;
            int count = this.sortedSprites.size() - 1;
            int index = (0 + count) / 2;
            if (key <= ((Actor) this.sortedSprites.elementAt(0)).getSortKey(this.layout[0])) {
                this.sortedSprites.insertElementAt(sprite, 0);
            } else {
                if (key < ((Actor) this.sortedSprites.elementAt(count)).getSortKey(this.layout[0])) {
                    while (count - low > 1) {
                        int searchKey = ((Actor) this.sortedSprites.elementAt(index)).getSortKey(this.layout[0]);
                        if (key == searchKey) {
                            low = index;
                            break;
                        }
                        if (key > searchKey) {
                            low = index;
                        } else {
                            count = index;
                        }
                        index = (low + count) / 2;
                    }
                    this.sortedSprites.insertElementAt(sprite, low + 1);
                    return true;
                }
                this.sortedSprites.insertElementAt(sprite, count + 1);
            }
        }
        return true;
    }

    /**
     * True in every state except 4, the running state tick enters after the entry triggers.
     */
    protected final boolean isBusy() {
        if (this.statValue(0, 0, false) != 4) {
            return true;
        }
        return false;
    }

    /**
     * Declining the confirmation changes nothing and reports true. Otherwise the level is released
     * first, so a failed load leaves no level loaded and returns false.
     */
    final boolean loadGame(boolean confirm) {
        if (confirm && !this.game.confirm(this.game.getLabel(6, -1))) {
            return true;
        }
        this.game.releaseLevelData(this);
        boolean retval = false;
        try {
            this.hidden = true;
            RecordStore store = RecordStore.openRecordStore(this.saveRecordName, true);
            int index = 1;
            // Only the first non-empty record is read; saveGame keeps a single record.
            while (index < store.getNextRecordID()) {
                byte[] record;
                if (store.getRecordSize(index) <= 0 || (record = store.getRecord(index)) == null) {
                    index++;
                    continue;
                }
                ByteArrayInputStream bytes = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream in = new DataInputStream(bytes);
                try {
                    // Fields are read in exactly the order saveGame writes them; a change to
                    // either side must be matched on the other.
                    this.counters = (int[]) this.game.readArray(in, 0, 1);
                    this.stage = in.readByte();
                    this.highlight = in.readBoolean();
                    this.cursor = (short[]) this.game.readArray(in, 0, 2);
                    for (int read = 0; read < this.flagSets.length; read++) {
                        byte listLen;
                        // A length byte of 0 stands for a level never entered, so that level's
                        // list goes back to null.
                        if ((listLen = in.readByte()) == 0) {
                            this.flagSets[read] = null;
                        } else {
                            this.flagSets[read] = new byte[listLen];
                            in.read(this.flagSets[read]);
                        }
                    }
                    this.timers = (int[]) this.game.readArray(in, 0, 1);
                    this.hero.loadHero(in);
                    // Loading the level rebuilds the sprites from the grid and sets counters[2] to
                    // 0; the saved sprites replace them below. The -1 cell leaves the hero as read
                    // by loadHero.
                    if (this.loadLevel(this.statValue(2, 0, false), -1, -1, 0)) {
                        int count;
                        // When the count differs, blank actors are created for load to fill;
                        // otherwise the actors loadLevel built from the grid are overwritten in
                        // place.
                        if ((count = in.readInt()) != this.sprites.size()) {
                            this.sprites.removeAllElements();
                            for (int i = 0; i < count; i++) {
                                Actor sprite = new Actor(this, 0, 0);
                                this.sprites.addElement(sprite);
                            }
                        }
                        for (int i = 0; i < this.sprites.size(); i++) {
                            ((Actor) this.sprites.elementAt(i)).load(in);
                        }
                        // Clearing the buffer makes setViewport paint the loaded level in full.
                        this.bufferImage = null;
                        this.setViewport(this.hero.position[0], this.hero.position[1], false, true);
                        int entries = in.readInt();
                        // The saved changes replace the log, so later saves carry every level's
                        // changes once; only those of the current level are applied now.
                        this.eventLog.removeAllElements();
                        for (int entry = 0; entry < entries; entry++) {
                            int[] change = (int[]) this.game.readArray(in, 0, 1);
                            this.eventLog.addElement(change);
                            if (change[0] == this.statValue(2, 0, false)) {
                                this.setCellValue(change[1], change[2], change[3], change[4]);
                            }
                        }
                        // State 3 makes the next tick go straight to running without rerunning the
                        // level entry triggers.
                        this.statValue(0, 3, true);
                        retval = true;
                        this.idle = false;
                    }
                } catch (Exception e) {}
                in.close();
                break;
            }
            store.closeRecordStore();
            return retval;
        } catch (Exception ex) {}
        return retval;
    }

    private boolean loadLevel(int mapIndex, int heroX, int heroY, int heroDirection) {
        if (!this.game.loadLevelData(mapIndex, this, true)) {
            String[] captions = {"" + mapIndex};
            this.game.showMessage(this.game.formatText(this.game.strings[9], captions), null);
            this.idle = true;
            return false;
        }
        // cellSize scales a base of 24 by the cell width. In kind 2 a layout[10] of 44 gives 24 ×
        // 44 / 44 = 24, and 22 gives 12. Kind 5 uses the width for both sizes, and the remaining
        // kinds use width and height as they are.
        switch (this.layout[0]) {
            case 2:
                this.cellSize[0] = this.cellSize[1] = (byte) (this.layout[10] * 24 / 44);
                break;
            case 3:
                this.cellSize[0] = this.cellSize[1] = (byte) (this.layout[10] * 24 / 42);
                break;
            case 4:
                this.cellSize[0] = this.cellSize[1] = (byte) (this.layout[10] * 24 / 33);
                break;
            case 5:
                this.cellSize[0] = this.cellSize[1] = this.layout[10];
                break;
            default:
                this.cellSize[0] = this.layout[10];
                this.cellSize[1] = this.layout[11];
                break;
        }
        // The level number lives in one byte of counters[1], so levels above 255 cannot be stored.
        // Zeroing counters[2] clears both countdowns.
        this.statValue(2, mapIndex, true);
        this.counters[2] = 0;
        if (this.tileSets[1].length > 0) {
            byte index = this.tileSets[1][0];
            // A negative heroX leaves the hero as it is, which loadGame relies on after loadHero.
            if (heroX >= 0) {
                this.hero.initialize(heroX, heroY, this.game.animations[index],
                        this.game.animationKeys[index], 0, null);
                this.hero.setAnimation(heroDirection, 5);
                this.hero.state[12] = 0;
                this.hero.reset();
                this.hero.attributes[0] = 0;
                this.hero.attributes[1] = 0;
            }
        }
        this.sprites.removeAllElements();
        // First visit: a flag list of one entry per action table plus one, all set to 1, and state
        // 2, so tick runs both entry trigger types. A revisit keeps its flags and gets state 1.
        if (this.flagSets[mapIndex] == null) {
            this.flagSets[mapIndex] = new byte[this.actionTables.length + 1];
            for (int index = 0; index < this.flagSets[mapIndex].length; index++) {
                this.flagSets[mapIndex][index] = 1;
            }
            this.statValue(0, 2, true);
        } else {
            this.statValue(0, 1, true);
        }
        for (int row = 0; row < this.cellGrid.length; row++) {
            for (int col = 0; col < this.cellGrid[row].length; col++) {
                // Layers 2 and 3 of each cell place the level's actors. A sprite tile picks frames
                // through tileSets[1], and a sprite type alone gives an actor with null frames.
                // Actors are appended in row-major order, which fixes their indexes.
                int spriteTile = this.cellGrid[row][col] >> this.layout[3] & this.cellMasks[2];
                int spriteType = this.cellGrid[row][col] >> this.layout[4] & this.cellMasks[3];
                if (spriteTile > 0 || spriteType > 0) {
                    Actor sprite = new Actor(this, 0, 0);
                    int animKey = 0;
                    int[][] animation = null;
                    if (spriteTile > 0) {
                        byte tile = this.tileSets[1][spriteTile - 1];
                        animKey = this.game.animationKeys[tile];
                        animation = this.game.animations[tile];
                    }
                    sprite.initialize(col, row, animation, animKey, spriteType, null);
                    this.sprites.addElement(sprite);
                }
            }
        }
        return true;
    }

    /**
     * Starts a new game. The stage comes from the list menu, and all level flags, timers,
     * counters and logged cell changes are cleared, which also selects level 0. The state is set
     * to 4 before the game-wide type-0 triggers run.
     */
    final boolean resetGame() {
        this.stage = (byte) this.game.runListMenu(this.game.splitLines(this.game.strings[9]), 0, -1,
                MenuCanvas.screenHeight - this.game.lineHeight * 3 - 10, false, true);
        for (int i = 0; i < this.flagSets.length; i++) {
            this.flagSets[i] = null;
        }
        for (int i = 0; i < this.timers.length; i++) {
            this.timers[i] = 0;
        }
        for (int i = 0; i < this.counters.length; i++) {
            this.counters[i] = 0;
        }
        this.eventLog.removeAllElements();
        this.hero.reset();
        this.idle = false;
        this.statValue(0, 4, true);
        this.runTriggers(0, false);
        return true;
    }

    //bounding box of three points, shifted by the view offset, as x, y, width, height
    private short[] boundsOf(short x, short y, short x1, short y1, short x2, short y2) {
        // The box of (0, 0), (10, -5) and (10, 5) is left 0, top -5, right 10, bottom 5. With a
        // view offset of (3, 4) it is returned as (3, -1, 10, 10): the offset moves the corner,
        // and the width and height stay the same.
        short[] bounds = {x, y, x, y};
        if (x1 < bounds[0]) {
            bounds[0] = x1;
        }
        if (x2 < bounds[0]) {
            bounds[0] = x2;
        }
        if (y1 < bounds[1]) {
            bounds[1] = y1;
        }
        if (y2 < bounds[1]) {
            bounds[1] = y2;
        }
        if (x1 > bounds[2]) {
            bounds[2] = x1;
        }
        if (x2 > bounds[2]) {
            bounds[2] = x2;
        }
        if (y1 > bounds[3]) {
            bounds[3] = y1;
        }
        if (y2 > bounds[3]) {
            bounds[3] = y2;
        }
        bounds[0] += this.viewState[6];
        bounds[1] += this.viewState[7];
        bounds[2] += this.viewState[6] - bounds[0];
        bounds[3] += this.viewState[7] - bounds[1];
        return bounds;
    }

    //returns the blocking sprite, the mover itself when blocked by terrain, or null when free
    final Actor occupantAt(int x, int y, int halfWidth, int halfHeight, Actor self, boolean solidOnly) {
        short[] point;
        // cellAt with inCells false yields grid pixels, scaled by cellSize, in viewState[0..1];
        // the two values are copied into locals.
        short pointX = (point = this.cellAt(x, y, null, false))[0];
        short pointY = point[1];
        int column = point[0] / this.cellSize[0];
        int row = point[1] / this.cellSize[1];
        short[] box;
        // A box reaching past the left or top edge, or beyond viewState[10] columns by
        // viewState[11] rows of cellSize, returns self, so the map edge blocks like terrain.
        if ((box = new short[]{(short) (point[0] - halfWidth), (short) (point[1] - halfHeight),
                (short) (point[0] + halfWidth), (short) (point[1] + halfHeight)})[0] >= 0 && box[1] >= 0
                && box[2] < this.viewState[10] * this.cellSize[0] && box[3] < this.viewState[11] * this.cellSize[1]) {
            // Actors are tested before terrain, so a blocking actor is returned even where a wall
            // also blocks.
            if (self != this.hero && this.hero.overlaps(box, 0, 0)) {
                return this.hero;
            }
            for (int i = 0; i < this.sprites.size(); i++) {
                Actor other;
                if ((other = (Actor) this.sprites.elementAt(i)) != self && other.overlaps(box, 0, 0)) {
                    // For the hero with solidOnly set, a sprite without frames blocks only when
                    // its update(4, 0) returns true; every other overlap blocks at once.
                    if (!solidOnly || other.frames != null || self != this.hero) {
                        return other;
                    }
                    if (other.update(4, 0)) {
                        return other;
                    }
                }
            }
            byte halfCellX = (byte) (this.cellSize[0] >> 1);
            byte halfCellY = (byte) (this.cellSize[1] >> 1);
            // The point's offset from its cell centre picks the 2x2 block. With 24-pixel cells, x
            // 30 lies in column 1 whose centre is 36; the offset is -6, so columns 0 and 1 are
            // tested starting at left 0.
            int offsetX = pointX - (column * this.cellSize[0] + halfCellX);
            int offsetY = pointY - (row * this.cellSize[1] + halfCellY);
            int startCol = -1;
            int startRow = -1;
            int left = (column - 1) * this.cellSize[0];
            int top = (row - 1) * this.cellSize[1];
            if (offsetX > 0) {
                startCol++;
                left += this.cellSize[0];
            }
            if (offsetY > 0) {
                startRow++;
                top += this.cellSize[1];
            }
            byte[][] quarters = {{0, 0}, {halfCellX, 0}, {halfCellX, halfCellY}, {0, halfCellY}};
            //check the 2x2 cells around the point
            for (int dy = 0; dy < 2; dy++) {
                for (int dx = 0; dx < 2; dx++) {
                    int cellCol;
                    int cellRow;
                    if ((cellCol = column + startCol + dx) >= 0 && cellCol < this.viewState[10]
                            && (cellRow = row + startRow + dy) >= 0 && cellRow < this.viewState[11]) {
                        int tile;
                        if ((tile = this.cellGrid[cellRow][cellCol] >> this.layout[2] & this.cellMasks[1]) > 0) {
                            byte tileIndex = this.tileSets[0][tile - 1];
                            int tileCode;
                            int shape = (tileCode = this.game.animationKeys[tileIndex]) >> 4 & 0x3f;
                            int tileHalfWidth = tileCode >> 16 & 0xff;
                            int tileHalfHeight = tileCode >> 24 & 0xff;
                            int centerX = left + (this.cellSize[0] >> 1) + dx * this.cellSize[0];
                            // centerY follows top, which moves down one cell after each row of the
                            // 2x2 block.
                            int centerY = top + (this.cellSize[1] >> 1);
                            short[] tileBox = {(short) (centerX - tileHalfWidth), (short) (centerY - tileHalfHeight),
                                    (short) (centerX + tileHalfWidth), (short) (centerY + tileHalfHeight)};
                            // Shape is taken modulo 10 here, while traceCell only considers shapes
                            // 1..9, so shape 12 blocks movement like shape 2.
                            switch (shape % 10) {
                                case 0:
                                    continue;
                                case 2:
                                    tileBox[3] -= tileHalfHeight;
                                    break;
                                case 3:
                                    tileBox[1] += tileHalfHeight;
                                    break;
                                case 4:
                                    tileBox[2] -= tileHalfWidth;
                                    break;
                                case 5:
                                    tileBox[0] += tileHalfWidth;
                                    break;
                                case 6:
                                    tileBox[2] -= tileHalfWidth;
                                    tileBox[3] -= tileHalfHeight;
                                    break;
                                case 7:
                                    tileBox[0] += tileHalfWidth;
                                    tileBox[3] -= tileHalfHeight;
                                    break;
                                case 8:
                                    tileBox[1] += tileHalfHeight;
                                    tileBox[2] -= tileHalfWidth;
                                    break;
                                case 9:
                                    tileBox[0] += tileHalfWidth;
                                    tileBox[1] += tileHalfHeight;
                                    break;
                                default:
                                    break;
                            }
                            if (MenuCanvas.intersects(box, tileBox)) {
                                return self;
                            }
                        }
                        // The cell's own box is tested for the floor. A floor value of 0 in any
                        // overlapped cell returns null at once, ending the search as free.
                        short[] cellBox;
                        (cellBox = new short[]{(short) (left + dx * this.cellSize[0]), (short) top, 0, 0})[2] =
                                (short) (cellBox[0] + this.cellSize[0]);
                        cellBox[3] = (short) (cellBox[1] + this.cellSize[1]);
                        if (MenuCanvas.intersects(box, cellBox)) {
                            int floor;
                            if ((floor = (this.cellGrid[cellRow][cellCol] >> this.layout[1] & this.cellMasks[0]) * 2) < 2) {
                                return null;
                            }
                            //bits 0..3 block the four quarters of the cell
                            if (this.tileFrames[floor - 1] == 15) {
                                return self;
                            }
                            if (this.tileFrames[floor - 1] != 0) {
                                // Each blocked quarter is inset 2 pixels on every side: with
                                // 24-pixel cells it becomes an 8 by 8 box, so a mover can brush
                                // the quarter's edge without being stopped.
                                for (int q = 0; q < 4; q++) {
                                    if ((this.tileFrames[floor - 1] >> q & 1) != 0) {
                                        short[] quarter;
                                        (quarter = new short[]{(short) (left + dx * this.cellSize[0] + quarters[q][0] + 2),
                                                (short) (top + quarters[q][1] + 2), 0, 0})[2] =
                                                (short) (quarter[0] + halfCellX - 4);
                                        quarter[3] = (short) (quarter[1] + halfCellY - 4);
                                        if (MenuCanvas.intersects(box, quarter)) {
                                            return self;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                top += this.cellSize[1];
            }
            return null;
        }
        return self;
    }

    /**
     * Does nothing when sound is off. Id -1 stops the player if it is running. The same id
     * restarts the existing player; a new id closes it and loads /<id>.mid. The
     * volume is set to 50 after each start, and errors are ignored.
     */
    final void playMusic(int id) {
        if (this.game.soundOn) {
            try {
                if (id == -1) {
                    if (this.musicPlayer != null && this.musicPlayer.getState() == Player.STARTED) {
                        this.musicPlayer.stop();
                    }
                    return;
                }
                if (this.musicPlayer == null || id != this.midiId) {
                    if (this.musicPlayer != null) {
                        this.musicPlayer.close();
                    }
                    this.musicPlayer = Manager.createPlayer(getClass()
                            .getResourceAsStream("/" + id + ".mid"),
                            "audio/midi");
                    this.midiId = id;
                }
                this.musicPlayer.start();
                this.musicVolume = (VolumeControl) ((Controllable) this.musicPlayer).getControl("VolumeControl");
                this.musicVolume.setLevel(50);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Works like playMusic, with its own player for effects and /<id>.wav resources, so an effect
     * never stops or replaces the music.
     */
    final void playSound(int id) {
        if (this.game.soundOn) {
            try {
                if (id == -1) {
                    if (this.sfxPlayer != null && this.sfxPlayer.getState() == Player.STARTED) {
                        this.sfxPlayer.stop();
                    }
                    return;
                }
                if (this.sfxPlayer == null || id != this.sfxId) {
                    if (this.sfxPlayer != null) {
                        this.sfxPlayer.close();
                    }
                    this.sfxPlayer = Manager.createPlayer(getClass()
                            .getResourceAsStream("/" + id + ".wav"),
                            "audio/x-wav");
                    this.sfxId = id;
                }
                this.sfxPlayer.start();
                this.sfxVolume = (VolumeControl) ((Controllable) this.sfxPlayer).getControl("VolumeControl");
                this.sfxVolume.setLevel(50);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    //corners of a rectangle around a center that face the given point
    protected final short[][] facingCorners(int fromX, int fromY, int centerX, int centerY, int halfWidth,
                                            int halfHeight) {
        // Corner 0 is left-bottom, 1 right-bottom, 2 right-top and 3 left-top, with y growing
        // downward. The list runs along the sides the point can see: three corners (two edges)
        // from a diagonal region, two corners (one edge) beside a side, and null when the point
        // lies inside or on the box. A point to the right and level with the box gets corners 1
        // and 2.
        short[][] corners = {{(short) (centerX - halfWidth), (short) (centerY + halfHeight)},
                {(short) (centerX + halfWidth), (short) (centerY + halfHeight)},
                {(short) (centerX + halfWidth), (short) (centerY - halfHeight)},
                {(short) (centerX - halfWidth), (short) (centerY - halfHeight)}};
        if (fromX > corners[1][0]) {
            if (fromY > corners[1][1]) {
                return new short[][]{corners[0], corners[1], corners[2]};
            }
            if (fromY < corners[2][1]) {
                return new short[][]{corners[1], corners[2], corners[3]};
            }
            return new short[][]{corners[1], corners[2]};
        }
        if (fromX < corners[0][0]) {
            if (fromY > corners[1][1]) {
                return new short[][]{corners[1], corners[0], corners[3]};
            }
            if (fromY < corners[2][1]) {
                return new short[][]{corners[0], corners[3], corners[2]};
            }
            return new short[][]{corners[0], corners[3]};
        }
        if (fromY > corners[1][1]) {
            return new short[][]{corners[0], corners[1]};
        }
        if (fromY < corners[2][1]) {
            return new short[][]{corners[2], corners[3]};
        }
        return null;
    }

    //inverse of cellOrigin: cell indexes, or grid pixels when inCells is false
    final short[] cellAt(int x, int y, short[] retval, boolean inCells) {
        // Inverse of cellOrigin through the same step vectors. With layout[6] and [8] at 24 and
        // [7] and [9] at 0, row = 24y / 576 and column = 24x / 576, so pixel (60, 84) gives cell
        // (2, 3). With inCells false the numerators are multiplied by cellSize first, and negative
        // values are kept instead of becoming -1.
        if (retval == null) {
            retval = this.viewState;
        }
        int row = this.layout[7] * x + this.layout[6] * y - this.viewState[10] * this.layout[7] * this.layout[6];
        if (!inCells) {
            row *= this.cellSize[1];
        }
        if (row < 0 && inCells) {
            retval[1] = -1;
        } else {
            retval[1] = (short) (row / (this.layout[7] * this.layout[9] + this.layout[6] * this.layout[8]));
        }
        if (this.layout[0] == 5) {
            x -= this.layout[10] >> 1;
        }
        int column = this.layout[8] * x - this.layout[9] * y + this.layout[9] * this.layout[7] * this.viewState[10];
        if (!inCells) {
            column *= this.cellSize[0];
        }
        if (column < 0 && inCells) {
            retval[0] = -1;
        } else {
            retval[0] = (short) (column / (this.layout[6] * this.layout[8] + this.layout[9] * this.layout[7]));
        }
        return retval;
    }

    /**
     * With confirm set and accepted, the exit triggers of both tables and the actors' exit updates
     * run and the game is saved; a failed save shows a message and keeps the level loaded.
     * Declining, or confirm false, releases the level without saving.
     */
    final boolean endGame(boolean confirm) {
        if (confirm && this.game.confirm(this.game.getLabel(7, 0))) {
            this.runTriggers(3, false);
            this.runTriggers(3, true);
            this.runActions(3, 0);
            if (!this.saveGame(0)) {
                this.game.showMessage(this.game.getLabel(4, 5), null);
                return false;
            }
        }
        this.game.releaseLevelData(this);
        return true;
    }

    /**
     * Returns true only while idle; otherwise it runs one tick and returns false.
     */
    final boolean tick(int delta) {
        if (this.idle) {
            return true;
        }
        this.counters[0]++;
        int state = this.statValue(0, 0, false);
        // The first tick after a load or level change plays the transition and clears pending
        // input.
        if (this.hidden) {
            this.game.runTransition(-1);
            this.hidden = false;
            this.game.runTransition(1);
            this.game.resetInput();
        }
        //the first states fall through to the next ones
        switch (state) {
            case 2:
                this.runTriggers(0, true);
                this.runActions(0, 0);
            case 1:
                this.runTriggers(1, true);
                this.runActions(1, 0);
                this.dirtyFlags |= 3;
            case 3:
                this.statValue(0, 4, true);
                break;
            case 4:
                this.tickCursor();
                // If hero.update returns true, or the state leaves 4 during it, the tick ends
                // early and skips actor updates, countdowns and sorting.
                if (!this.hero.update(-1, delta) && this.statValue(0, 0, false) == 4) {
                    this.runActions(-1, delta);
                    break;
                }
                return false;
            case 5:
                return false;
            default:
                break;
        }
        // Each countdown falls by one per tick. When one reaches 0 it fires type-8 triggers: the
        // low half (type 4) from the game table and the high half (type 5) from the level table,
        // matching the table that set it through action type 2.
        for (int index = 4; index <= 5; index++) {
            int count;
            if ((count = this.statValue(index, 0, false)) > 0) {
                count--;
                this.statValue(index, count, true);
                if (count <= 0) {
                    this.runTriggers(8, index == 5);
                }
            }
        }
        // The sorted list is rebuilt from scratch, hero first, whenever flag 2 is set; paint
        // clears the flag afterwards.
        if ((this.dirtyFlags & 2) != 0) {
            this.sortedSprites.removeAllElements();
            this.insertSprite(this.hero);
            for (int index = 0; index < this.sprites.size(); index++) {
                this.insertSprite((Actor) this.sprites.elementAt(index));
            }
        }
        this.game.refresh();
        return false;
    }

    /**
     * The first actor whose update returns true ends the pass; later actors wait for the next
     * call.
     */
    private void runActions(int event, int delta) {
        for (int i = 0; i < this.sprites.size(); i++) {
            if (((Actor) this.sprites.elementAt(i)).update(event, delta)) {
                return;
            }
        }
    }

    /**
     * Writes the same fields loadGame reads, in the same order, into one buffer and stores it as
     * the only record. Returns false when no grid is loaded.
     */
    final boolean saveGame(int slot) {
        if (this.cellGrid == null) {
            return false;
        }
        boolean retval = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            try {
                this.game.writeArray(out, this.counters, 1);
                out.writeByte(this.stage);
                out.writeBoolean(this.highlight);
                this.game.writeArray(out, this.cursor, 2);
                for (int index = 0; index < this.flagSets.length; index++) {
                    if (this.flagSets[index] == null) {
                        out.writeByte(0);
                    } else {
                        out.writeByte(this.flagSets[index].length);
                        out.write(this.flagSets[index]);
                    }
                }
                this.game.writeArray(out, this.timers, 1);
                this.hero.saveHero(out);
                out.writeInt(this.sprites.size());
                for (int index = 0; index < this.sprites.size(); index++) {
                    ((Actor) this.sprites.elementAt(index)).save(out);
                }
                out.writeInt(this.eventLog.size());
                for (int index = 0; index < this.eventLog.size(); index++) {
                    int[] change = (int[]) this.eventLog.elementAt(index);
                    this.game.writeArray(out, change, 1);
                }
                // The old store is deleted only after everything is serialised, and
                // openRecordStore with true creates it again below.
                RecordStore.deleteRecordStore(this.saveRecordName);
            } catch (Exception ex) {}
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            (store = RecordStore.openRecordStore(this.saveRecordName, true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
            retval = true;
        } catch (Exception ex) {}
        return retval;
    }

    //centers the view on a point and redraws the buffered floor when it moved
    final boolean setViewport(int originX, int originY, boolean inCells, boolean force) {
        // origin is in map pixels, or a cell index when inCells is set. The offset centres
        // the view on it, then is clamped so the map's left and top edges never move inside the
        // view and the view never passes viewState[8], [9]. The second clamp wins when the map is
        // smaller than the view. Example: a 240-pixel view and origin x 50 give 120 - 50 = 70,
        // clamped to 0. Returns false when the offset did not change and force is off.
        if (inCells) {
            this.cellOrigin(originX, originY, this.viewState);
            originX = this.viewState[0];
            originY = this.viewState[1];
        }
        short oldX = this.viewState[6];
        short oldY = this.viewState[7];
        this.viewState[6] = (short) ((this.viewClip[2] + this.viewClip[0] >> 1) - originX);
        if (this.viewState[6] > this.viewClip[0]) {
            this.viewState[6] = this.viewClip[0];
        }
        if (this.viewClip[2] - this.viewState[6] > this.viewState[8]) {
            this.viewState[6] = (short) (this.viewClip[2] - this.viewState[8]);
        }
        this.viewState[7] = (short) ((this.viewClip[3] + this.viewClip[1] >> 1) - originY);
        if (this.viewState[7] > this.viewClip[1]) {
            this.viewState[7] = this.viewClip[1];
        }
        if (this.viewClip[3] - this.viewState[7] > this.viewState[9]) {
            this.viewState[7] = (short) (this.viewClip[3] - this.viewState[9]);
        }
        if (!force && oldX == this.viewState[6] && oldY == this.viewState[7]) {
            return false;
        }
        // Kinds below 2 get the range of cells the view covers. A 240-pixel view with offset -100
        // and 24-pixel cells gives first column 100 / 24 = 4 and end column (340 + 23) / 24 = 15,
        // both then clamped to the grid.
        if (this.layout[0] < 2) {
            this.viewState[2] = (short) ((this.viewClip[0] - this.viewState[6]) / this.layout[10]);
            this.viewState[4] = (short) ((this.viewClip[2] - this.viewState[6] + this.layout[10] - 1) / this.layout[10]);
            this.viewState[3] = (short) ((this.viewClip[1] - this.viewState[7]) / this.layout[11]);
            this.viewState[5] = (short) ((this.viewClip[3] - this.viewState[7] + this.layout[11] - 1) / this.layout[11]);
            if (this.viewState[2] < 0) {
                this.viewState[2] = 0;
            }
            if (this.viewState[3] < 0) {
                this.viewState[3] = 0;
            }
            if (this.viewState[5] > this.viewState[11]) {
                this.viewState[5] = this.viewState[11];
            }
            if (this.viewState[4] > this.viewState[10]) {
                this.viewState[4] = this.viewState[10];
            }
        } else {
            // Other kinds cover the whole grid; paintSprites and paintLayer cull per cell instead.
            this.viewState[3] = 0;
            this.viewState[2] = 0;
            this.viewState[4] = this.viewState[10];
            this.viewState[5] = this.viewState[11];
        }
        this.dirtyFlags |= 1;
        // Shift since the buffer was last painted, measured against viewState[12] and [13].
        this.viewState[16] = (short) (this.viewState[6] - this.viewState[12]);
        this.viewState[17] = (short) (this.viewState[7] - this.viewState[13]);
        // With no buffer, both images are created at view size and the floor is painted in full.
        if (this.bufferImage == null) {
            this.viewState[16] = 0;
            this.viewState[17] = 0;
            this.viewState[12] = this.viewState[6];
            this.viewState[13] = this.viewState[7];
            this.bufferImage = Image.createImage(this.viewClip[2] - this.viewClip[0], this.viewClip[3] - this.viewClip[1]);
            this.backBuffer = Image.createImage(this.bufferImage.getWidth(), this.bufferImage.getHeight());
            this.paintLayer(this.bufferImage.getGraphics(), 0);
        } else if (this.viewState[16] != 0 || this.viewState[17] != 0) {
            Graphics g2 = this.backBuffer.getGraphics();
            g2.setColor(184, 208, 216);
            if (this.statValue(2, 0, false) == 3) {
                g2.setColor(10528422);
            }
            g2.fillRect(0, 0, this.viewClip[2] - this.viewClip[0], this.viewClip[3] - this.viewClip[1]);
            g2.drawImage(this.bufferImage, this.viewState[16], this.viewState[17], Graphics.TOP | Graphics.LEFT);
            this.paintLayer(g2, 0);
            Image tmp = this.bufferImage;
            this.bufferImage = this.backBuffer;
            this.backBuffer = tmp;
            this.viewState[12] = this.viewState[6];
            this.viewState[13] = this.viewState[7];
            this.viewState[16] = 0;
            this.viewState[17] = 0;
        }
        return true;
    }

    /**
     * Writes value into one layer of one cell. With mask 7, shift 3 and value 5, bits 3..5 are
     * cleared and then set to 101, adding 40. A layer outside 0..4, an unused layer or a cell
     * outside the grid returns false. The change is not logged; action type 14 does that.
     */
    final boolean setCellValue(int x, int y, int layer, int value) {
        if (layer >= 0 && layer <= 4) {
            int mask;
            if ((mask = this.cellMasks[layer]) == 0) {
                return false;
            }
            byte shift = this.layout[layer + 1];
            if (x >= 0 && y >= 0 && y < this.cellGrid.length && x < this.cellGrid[y].length) {
                int masked = value & mask;
                this.cellGrid[y][x] &= ~(mask << shift);
                this.cellGrid[y][x] |= masked << shift;
                return true;
            }
            return false;
        }
        return false;
    }

    //each action: bits 28..31 trigger, 24..26 condition, 27 condition source, 20..23 action type
    final boolean executeActions(int[] actions, int trigger, int firstValue, int secondValue,
                                 String[] texts, Actor actor) {
        // Runs every entry of actions whose trigger bits equal trigger and whose condition
        // is 0 or matches. A firstValue of 7, which flagAt returns for a level without flags, runs
        // nothing. Returns true when a trigger-4 entry ran or a level change happened.
        if (actions != null && firstValue != 7) {
            boolean retval = false;
            for (int index = 0; index < actions.length; index++) {
                int condition;
                // A condition of 0 in bits 24..26 always matches. Otherwise bit 27 chooses the
                // value that must equal it: 0 compares with firstValue, 1 with secondValue.
                if ((actions[index] >> 28 & 0xf) == trigger && ((condition = actions[index] >> 24 & 7) == 0
                        || ((actions[index] >> 27 & 1) == 0 ? condition == firstValue : condition == secondValue))) {
                    // Trigger-4 entries reset the hero to animation 5 in its current direction and
                    // clear pending input before running.
                    if (trigger == 4) {
                        this.hero.setAnimation(this.hero.state[9], 5);
                        this.game.resetInput();
                        retval = true;
                    }
                    switch (actions[index] >> 20 & 0xf) {
                        // Text index in bits 10..17 of texts. A line starting with '@' shows the
                        // acting actor's last frames as a portrait, '^' the hero's, and the mark
                        // is cut from the line.
                        case 0: {
                            int text = actions[index] >> 10 & 0xff;
                            String[] lines = this.game.splitLines(texts[text]);
                            for (int line = 0; line < lines.length; line++) {
                                int[] portrait = null;
                                char first;
                                if ((first = lines[line].charAt(0)) == '@' && actor != null) {
                                    portrait = actor.getLastFrames();
                                    lines[line] = lines[line].substring(1);
                                } else if (first == '^') {
                                    portrait = this.hero.getLastFrames();
                                    lines[line] = lines[line].substring(1);
                                }
                                this.game.showMessage(lines[line], portrait);
                            }
                            break;
                        }
                        // Level in bits 12..19, x in 7..11, y in 2..6 and direction in 0..1: level
                        // 3 at cell (5, 7) facing 2 is 3 << 12 + 5 << 7 + 7 << 2 + 2 = 12958. The
                        // exit triggers and the actors' exit updates run before the level is left.
                        case 1: {
                            int level = actions[index] >> 12 & 0xff;
                            int x = actions[index] >> 7 & 0x1f;
                            int y = actions[index] >> 2 & 0x1f;
                            int direction = actions[index] & 3;
                            this.timers[this.statValue(2, 0, false)] = 0;
                            this.game.runTimedMenu(level + 5, 0);
                            this.bufferImage = null;
                            this.runTriggers(3, true);
                            this.runActions(3, 0);
                            this.hidden = true;
                            // A level number past the timers table ends play: the map goes idle
                            // and nothing is loaded.
                            if (level > this.timers.length - 1) {
                                this.idle = true;
                                return true;
                            }
                            // The new level loads with the hero at cell (x, y) facing direction,
                            // the view centres on that cell, and all flags are set so everything
                            // redraws.
                            this.loadLevel(level, x, y, direction);
                            this.highlight = false;
                            this.setViewport(x, y, true, true);
                            this.sortedSprites.removeAllElements();
                            this.insertSprite(this.hero);
                            this.dirtyFlags = 127;
                            return true;
                        }
                        // The low 20 bits go to the acting actor's position[2]. Without an actor
                        // they start a countdown, the high one for the level table and the low one
                        // for the game table, and there the value must fit in 16 bits.
                        case 2: {
                            int value = actions[index] & 0xfffff;
                            if (actor != null) {
                                actor.position[2] = (short) value;
                                break;
                            }
                            if (actions == this.actionTables[0]) {
                                this.statValue(5, value, true);
                                break;
                            }
                            this.statValue(4, value, true);
                            break;
                        }
                        // Writes flag index bits 4..11 of level bits 12..19 with the value in bits
                        // 0..3, through flagAt, which skips a level without a list.
                        case 3: {
                            int n = actions[index] >> 12 & 0xff;
                            this.flagAt(n, actions[index] >> 4 & 0xff, actions[index] & 0xf, true);
                            break;
                        }
                        // Needs an actor. Three 7-bit fields from bits 0, 7 and 14 become
                        // spawnInfo and are forced into range: an out-of-range field 0 becomes 0,
                        // field 1 becomes 1 and field 2 becomes 0.
                        case 4:
                            actor.spawnInfo = new byte[3];
                            for (int field = 0; field < actor.spawnInfo.length; field++) {
                                actor.spawnInfo[field] = (byte) (actions[index] >> field * 7 & 0x7f);
                            }
                            if (actor.spawnInfo[0] < 0 || actor.spawnInfo[0] > 3) {
                                actor.spawnInfo[0] = 0;
                            }
                            if (actor.spawnInfo[1] < 1 || actor.spawnInfo[1] > 3) {
                                actor.spawnInfo[1] = 1;
                            }
                            if (actor.spawnInfo[2] >= 0 && actor.spawnInfo[2] <= 6) {
                                break;
                            }
                            actor.spawnInfo[2] = 0;
                            break;
                        // The second argument is bits 4..11 minus 25, so a field of 30 passes 5.
                        // The animation direction comes from bits 0..2.
                        case 5:
                            if (actor != null) {
                                actor.setState(actions[index] >> 12 & 0xff, (actions[index] >> 4 & 0xff) - 25,
                                        this.hero.state[5]);
                                actor.setAnimation(actions[index] & 7, 5);
                            }
                            break;
                        // Stat from bits 10..19, and the amount from bits 0..9 minus 500: a field
                        // of 450 takes away 50.
                        case 6: {
                            int stat = actions[index] >> 10 & 0x3ff;
                            int amount = (actions[index] & 0x3ff) - 500;
                            this.hero.adjustStat(stat, amount, true);
                            break;
                        }
                        // Index from bits 14..19, and the amount from bits 0..13 minus 8000: a
                        // field of 8100 adds 100.
                        case 7: {
                            int n = actions[index] >> 14 & 0x3f;
                            int amount = (actions[index] & 0x3fff) - 8000;
                            this.hero.changeStat(n, amount);
                            break;
                        }
                        // Level in bits 10..17, flag index in bits 0..4, value in bits 5..9. Index
                        // 0 deactivates the acting sprite, which must exist. Otherwise, when that
                        // level has a flag list, a value above 0 is stored. On the current level,
                        // every sprite whose state[8] equals the index is also deactivated. The
                        // index must lie within the level's flag list.
                        case 8: {
                            int currentLevel = this.statValue(2, 0, false);
                            int n = actions[index] >> 10 & 0xff;
                            int flag = actions[index] & 0x1f;
                            int value = actions[index] >> 5 & 0x1f;
                            if (flag == 0) {
                                actor.state[7] = -1;
                                break;
                            }
                            if (this.flagSets[n] != null) {
                                if (value > 0) {
                                    this.flagSets[n][flag] = (byte) value;
                                }
                                if (n == currentLevel) {
                                    for (int sprite = 0; sprite < this.sprites.size(); sprite++) {
                                        Actor other;
                                        if ((other = (Actor) this.sprites.elementAt(sprite)).state[8] == flag) {
                                            other.state[7] = -1;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Branches by running the same table again for its trigger-9 or trigger-10
                        // entries. Trigger 9 runs when the level timer is 0, or when it is -1 and
                        // no active sprites remain; trigger 10 runs otherwise.
                        case 9: {
                            int level = this.statValue(2, 0, false);
                            if (this.timers[level] != 0 && (this.timers[level] != -1 || !this.noActiveSprites())) {
                                this.executeActions(actions, 10, firstValue, secondValue, texts, actor);
                                break;
                            }
                            this.executeActions(actions, 9, firstValue, secondValue, texts, actor);
                            break;
                        }
                        case 10: {
                            // A non-zero field in bits 1..10 adds to the timer's size and keeps
                            // its sign. Bit 0 then turns a positive timer negative and one larger:
                            // a timer of 5 plus 3 with bit 0 set becomes -9. Levels above 31 are
                            // left alone.
                            int timer = actions[index] >> 1 & 0x3ff;
                            int negate = actions[index] & 1;
                            int level;
                            if ((level = this.statValue(2, 0, false)) > 31) {
                                break;
                            }
                            if (timer > 0) {
                                if (this.timers[level] < 0) {
                                    this.timers[level] -= timer;
                                } else {
                                    this.timers[level] += timer;
                                }
                                if (negate > 0 && this.timers[level] > 0) {
                                    this.timers[level] = -this.timers[level] - negate;
                                }
                                break;
                            }
                            // A zero field steps the timer one toward 0 from either side and
                            // removes the acting actor.
                            if (this.timers[level] > 0) {
                                this.timers[level]--;
                                if (this.timers[level] < 0) {
                                    this.timers[level] = 0;
                                }
                            } else if (this.timers[level] < 0) {
                                this.timers[level]++;
                                if (this.timers[level] >= 0) {
                                    this.timers[level] = 0;
                                }
                            }
                            if (actor != null) {
                                actor.state[7] = -1;
                            }
                            break;
                        }
                        // A cost above 0 needs adjustStat with false to return true for stat bits
                        // 8..13, and the player must confirm text bits 14..19. Acceptance runs the
                        // trigger-9 entries; a refusal or a shortfall runs the trigger-10 entries.
                        case 11: {
                            int text = actions[index] >> 14 & 0x3f;
                            int stat = actions[index] >> 8 & 0x3f;
                            int cost;
                            if ((cost = actions[index] & 0xff) > 0 && !this.hero.adjustStat(stat, cost, false)
                                    || !this.game.confirm(texts[text])) {
                                this.executeActions(actions, 10, firstValue, secondValue, texts, actor);
                                break;
                            }
                            this.executeActions(actions, 9, firstValue, secondValue, texts, actor);
                            break;
                        }
                        // The text's first line is the question and the remaining lines are the
                        // choices, so a text with fewer than two lines does nothing. The chosen
                        // index is passed as both condition values to the trigger-11 entries, so
                        // conditions 1..7 pick choices 1..7, and choice 0 runs only entries with
                        // condition 0.
                        case 12: {
                            int text = actions[index] >> 14 & 0x3f;
                            int stat = actions[index] >> 8 & 0x3f;
                            int cost;
                            String[] options;
                            if ((cost = actions[index] & 0xff) > 0 && !this.hero.adjustStat(stat, cost, false)
                                    || (options = this.game.splitLines(texts[text])).length <= 1) {
                                break;
                            }
                            String question = options[0];
                            String[] choices = new String[options.length - 1];
                            for (int i = 0; i < choices.length; i++) {
                                choices[i] = options[i + 1];
                            }
                            int choice;
                            if ((choice = this.game.runDialog(question, choices)) >= 0) {
                                this.executeActions(actions, 11, choice, choice, texts, actor);
                            }
                            break;
                        }
                        // Needs an actor. Appends a waypoint made of two 6-bit values from bits
                        // 10..15 and 0..5.
                        case 13: {
                            byte[] waypoint;
                            (waypoint = new byte[2])[0] = (byte) (actions[index] >> 10 & 0x3f);
                            waypoint[1] = (byte) (actions[index] & 0x3f);
                            actor.waypoints.addElement(waypoint);
                            break;
                        }
                        // Changes one cell of the current level and logs level, x, y, layer and
                        // value, so loadGame can reapply the change after the level is rebuilt
                        // from its data.
                        case 14: {
                            int x = actions[index] >> 15 & 0x1f;
                            int y = actions[index] >> 10 & 0x1f;
                            int layer = actions[index] >> 7 & 7;
                            int value = actions[index] & 0x7f;
                            this.setCellValue(x, y, layer, value);
                            int[] change = {this.statValue(2, 0, false), x, y, layer, value};
                            this.eventLog.addElement(change);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            return retval;
        }
        return false;
    }

    /**
     * levelTable runs the current level's table with level flag 0 and stat 1 as condition values,
     * together with the level texts; nothing runs when actionTables is null. Otherwise the
     * game-wide table game.gameActions runs with stat 1 for both conditions and game.strings.
     */
    private void runTriggers(int type, boolean levelTable) {
        int stat = this.statValue(1, 0, false);
        if (levelTable) {
            if (this.actionTables != null) {
                this.executeActions(this.actionTables[0], type, this.flagAt(-1, 0, 0, false), stat,
                        this.textTables[0], null);
            }
            return;
        }
        this.executeActions(this.game.gameActions, type, stat, stat, this.game.strings, null);
    }
}
