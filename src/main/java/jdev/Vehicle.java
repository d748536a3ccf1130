/*
 * A player-driven actor that turns key presses into facing changes, attacks and an aim mode, works
 * out each frame where its shot lands, draws the bottom status bar and saves or loads its own
 * data. handleKey and updateAim set the facing in state[9], the pose in state[10] and the aim flag
 * in state[12], and steer reads them to place destination and fill box. state[12] also indexes
 * attributes, so slot 0 is spent outside aim mode and slot 1 inside it. saveHero and loadHero must
 * keep the same field order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Vehicle extends Actor {
    private MenuCanvas canvas;
    // Aim direction in degrees (0..360) while aiming.
    short aimAngle;
    // Aim distance while aiming, kept between 30 and 64.
    byte aimPower;
    byte variant;
    // The hero's own health, kept while it drives a vehicle.
    byte savedCounter;

    /**
     * Recomputes the aimed point from position, aimPower and aimAngle through world.offsetPoint.
     * Only in state[5] mode 10 while aiming does the hero also turn to face that point, keeping
     * its current pose; it runs after every aim angle or power change.
     */
    final void updateAim() {
        this.destination = world.offsetPoint(this.position, this.aimPower, this.aimAngle);
        if (this.state[5] == 10 && this.state[12] == 1) {
            setAnimation(world.directionBetween(this.destination, this.position), this.state[10]);
        }
    }

    /**
     * The canvas comes from world.game, so the map must already hold its game when a Vehicle is
     * built.
     */
    public Vehicle(GameMap world) {
        super(world, 0, 0);
        this.canvas = world.game;
    }

    // Handles a key code; key 0 only updates the attack pose. Always returns false.
    final boolean handleKey(int key, boolean cycleEnded) {
        // All input is ignored while stat 2 reads 5, the world highlight is on and the stage is 1.
        if (world.statValue(2, 0, false) == 5 && world.highlight && world.stage == 1) {
            return false;
        }
        if (key != 0) {
            // Pose 8 blocks every key.
            if (this.state[10] != 8) {
                if (this.state[12] == 0) {
                    // i stays -1 unless a direction key is pressed; 0 to 3 then match the facing
                    // codes kept in state[9].
                    int i = -1;
                    switch (key) {
                        case MenuCanvas.CANVAS_KEY_SELECT:
                        case Canvas.KEY_NUM5:
                            // With slot 0 empty the count is clamped to 0, pose 1 plays and
                            // state[15] is set to 3; otherwise pose 2 plays and overlay 1 is
                            // placed at the current destination.
                            if (this.attributes[0] <= 0) {
                                this.attributes[0] = 0;
                                setAnimation(this.state[9], 1);
                                this.state[15] = 3;
                            } else {
                                setAnimation(this.state[9], 2);
                                setOverlay(world.getOverlay(1), this.destination[0], this.destination[1]);
                            }
                            // Input is reset after each action key, unlike the direction keys.
                            this.canvas.resetInput();
                            break;
                        case MenuCanvas.CANVAS_KEY_DPAD_RIGHT:
                        case Canvas.KEY_NUM6:
                            i = 1;
                            break;
                        case MenuCanvas.CANVAS_KEY_DPAD_LEFT:
                        case Canvas.KEY_NUM4:
                            i = 3;
                            break;
                        case MenuCanvas.CANVAS_KEY_DPAD_DOWN:
                        case Canvas.KEY_NUM8:
                            i = 0;
                            break;
                        case MenuCanvas.CANVAS_KEY_DPAD_UP:
                        case Canvas.KEY_NUM2:
                            i = 2;
                            break;
                        case Canvas.KEY_NUM7:
                            if (this.state[5] != 10) {
                                // Outside mode 10, key 7 only calls interact(false); in mode 10
                                // aim mode starts only when interact(true) returns false.
                                world.interact(false);
                            } else if (!world.interact(true)) {
                                // Enter aim mode, aiming along the current facing.
                                this.state[12] = 1;
                                // Facings 0, 1, 2 and 3 map to angles 270, 180, 90 and 0.
                                switch (this.state[9]) {
                                    case 0:
                                        this.aimAngle = 270;
                                        break;
                                    case 1:
                                        this.aimAngle = 180;
                                        break;
                                    case 2:
                                        this.aimAngle = 90;
                                        break;
                                    case 3:
                                        this.aimAngle = 0;
                                        break;
                                }
                                // Aiming starts at the minimum power.
                                this.aimPower = 30;
                                this.destination = world.offsetPoint(this.position, this.aimPower, this.aimAngle);
                            }
                            this.canvas.resetInput();
                            break;
                    }
                    if (i >= 0) {
                        // A new direction turns the hero and keeps its pose; repeating the current
                        // one drops a nonzero pose to 0, sets state[6] to 1 and marks dirty bit 1.
                        // For example, facing 1 in pose 5, pressing right gives pose 0.
                        if (this.state[9] != i) {
                            setAnimation(i, this.state[10]);
                        } else if (this.state[10] != 0) {
                            setAnimation(i, 0);
                            this.state[6] = 1;
                            world.dirtyFlags |= 1;
                        }
                    }
                } else {
                    // In aim mode select fires from slot 1, left and right turn the aim and up and
                    // down change its power; the number keys other than 5 and 7 have no case here.
                    switch (key) {
                        case MenuCanvas.CANVAS_KEY_SELECT:
                        case Canvas.KEY_NUM5:
                            if (this.attributes[1] <= 0) {
                                this.attributes[1] = 0;
                                setAnimation(this.state[9], 1);
                                this.state[15] = 3;
                            } else {
                                setAnimation(this.state[9], 2);
                                setOverlay(world.getOverlay(3), this.destination[0], this.destination[1]);
                            }
                            this.canvas.resetInput();
                            break;
                        case MenuCanvas.CANVAS_KEY_DPAD_RIGHT:
                            // The angle moves in steps of 4 and wraps only above 360: 358 + 4 =
                            // 362 becomes 2, while 356 + 4 stays 360.
                            this.aimAngle = (short) (this.aimAngle + 4);
                            if (this.aimAngle > 360) {
                                this.aimAngle = (short) (this.aimAngle - 360);
                            }
                            updateAim();
                            break;
                        case MenuCanvas.CANVAS_KEY_DPAD_LEFT:
                            this.aimAngle = (short) (this.aimAngle - 4);
                            if (this.aimAngle < 0) {
                                this.aimAngle = (short) (this.aimAngle + 360);
                            }
                            updateAim();
                            break;
                        case MenuCanvas.CANVAS_KEY_DPAD_DOWN:
                            // Power moves in steps of 4 within 30 to 64: 62 + 4 = 66 is cut to 64
                            // and 32 - 4 = 28 is raised to 30.
                            this.aimPower = (byte) (this.aimPower - 4);
                            if (this.aimPower < 30) {
                                this.aimPower = 30;
                            }
                            updateAim();
                            break;
                        case MenuCanvas.CANVAS_KEY_DPAD_UP:
                            this.aimPower = (byte) (this.aimPower + 4);
                            if (this.aimPower > 64) {
                                this.aimPower = 64;
                            }
                            updateAim();
                            break;
                        case Canvas.KEY_NUM7:
                            // Key 7 again leaves aim mode, so steer goes back to projecting the
                            // destination along the facing.
                            this.state[12] = 0;
                            this.canvas.resetInput();
                            break;
                    }
                    // Every nonzero key in aim mode marks dirty bit 1, even one with no case.
                    world.dirtyFlags |= 1;
                }
            }
        } else if (cycleEnded && this.state[10] != 5 && this.state[15] <= 0) {
            // With key 0, once an animation cycle has ended and state[15] is at or below 0, the
            // hero falls back to pose 5.
            setAnimation(this.state[9], 5);
        } else if (this.state[10] == 5 && this.state[14] <= 0 && this.state[5] == 10 && this.state[12] == 0) {
            // Idle in pose 5, in mode 10, outside aim mode and with state[14] at or below 0,
            // state[7] becomes the facing plus 20, e.g. 22 for facing 2.
            this.state[7] = (byte) (this.state[9] + 20);
        }
        return false;
    }

    // Bottom bar: health and the two ammo counters.
    final void drawHud(Graphics g) {
        if (this.frames != null) {
            // The bar is cut into quarters of the screen width: at width 240 the column is 60 and
            // the three icons sit at x 45, 135 and 195, 13 pixels below the bar top.
            short column = (short) (MenuCanvas.screenWidth / 4);
            short x = (short) (column * 3 / 4);
            short y = (short) (MenuCanvas.screenHeight - 36);
            g.setColor(0);
            g.fillRect(0, y, MenuCanvas.screenWidth, 36);
            short[] r = new short[]{0, y, MenuCanvas.screenWidth, 36};
            this.canvas.drawVectorSprite(g, this.canvas.borderFrames, x, y + 13, 4, 0);
            // Health is shown clamped to 0..100 even if state[13] lies outside it; r bounds the
            // digits to the bar.
            this.canvas.drawDigits(g, x, y + 13, "" + (this.state[13] >= 0 ? this.state[13] <= 100 ? this.state[13] : 100 : 0), false, r);
            x = (short) (x + (column / 2 + column));
            this.canvas.drawVectorSprite(g, this.canvas.borderFrames, x, y + 13, 4, 1);
            this.canvas.drawDigits(g, x, y + 13, "" + this.attributes[0], false, r);
            x = (short) (x + column);
            this.canvas.drawVectorSprite(g, this.canvas.borderFrames, x, y + 13, 4, 2);
            this.canvas.drawDigits(g, x, y + 13, "" + this.attributes[1], false, r);
        }
    }

    /**
     * Reads in exactly the order saveHero writes: base data, variant, frame count, each frame,
     * flags.
     */
    final void loadHero(DataInputStream in) throws Exception {
        load(in);
        this.variant = in.readByte();
        // The frame count read here sizes the array, and each frame comes back as an int array
        // through readArray.
        this.frames = new int[in.readInt()][];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = (int[]) world.game.readArray(in, 0, 1);
        }
        this.flags = in.readInt();
    }

    final void reset() {
        // Mode 10 is the one in which key 7 can enter aim mode and aiming turns the hero.
        this.state[5] = 10;
    }

    final void saveHero(DataOutputStream out) throws Exception {
        save(out);
        out.writeByte(this.variant);
        // frames must be set before saving, since its length is written first.
        out.writeInt(this.frames.length);
        for (int i = 0; i < this.frames.length; i++) {
            world.game.writeArray(out, this.frames[i], 1);
        }
        out.writeInt(this.flags);
    }

    /**
     * Outside aim mode the destination is projected range pixels along the facing. In aim mode the
     * one set by updateAim() is kept and only traced.
     */
    final void steer() {
        if (this.state[5] != 10 || this.state[12] != 1) {
            int dist, i;
            // Distances are compared squared, so a range of 40 gives 1600. With facing 1 at (100,
            // 50) the point starts at (140, 50).
            int rangeSq = this.range * this.range;
            this.destination[0] = this.position[0];
            this.destination[1] = this.position[1];
            switch (this.state[9]) {
                case 0:
                    this.destination[1] = (short) (this.destination[1] + this.range);
                    break;
                case 1:
                    this.destination[0] = (short) (this.destination[0] + this.range);
                    break;
                case 2:
                    this.destination[1] = (short) (this.destination[1] - this.range);
                    break;
                case 3:
                    this.destination[0] = (short) (this.destination[0] - this.range);
                    break;
            }
            // Keeps the projected point on screen, with viewState[6] and [7] converting to
            // screen coordinates.
            if (this.destination[0] + world.viewState[6] < 0) {
                this.destination[0] = (short) (-world.viewState[6]);
            }
            if (this.destination[0] + world.viewState[6] > MenuCanvas.screenWidth) {
                this.destination[0] = (short) (MenuCanvas.screenWidth - world.viewState[6]);
            }
            if (this.destination[1] + world.viewState[7] < 0) {
                this.destination[1] = (short) (-world.viewState[7]);
            }
            if (this.destination[1] + world.viewState[7] > MenuCanvas.screenHeight) {
                this.destination[1] = (short) (MenuCanvas.screenHeight - world.viewState[7]);
            }
            byte[] signs = new byte[]{-1, -1, 1, 1};
            // The hero's half-width and half-height come from bits 16..23 and 24..31 of flags and
            // build box r around it, so an actor touching the hero counts even if inSight rejects
            // it.
            int width = this.flags >> 16 & 255;
            int height = this.flags >> 24 & 255;
            short[] r = new short[]{(short) (this.position[0] - width), (short) (this.position[1] - height), (short) (this.position[0] + width), (short) (this.position[1] + height)};
            // Stop at the nearest actor in the line of fire.
            for (i = 0; i < world.sprites.size(); i++) {
                Actor actor = (Actor) world.sprites.elementAt(i);
                // Hidden, pose-4, state-5 or state-above-6 actors are skipped. Each qualifying
                // actor within range narrows the range to its own distance, so a farther one
                // later in the list does not replace it.
                if (actor.frames != null && actor.state[7] >= 0 && actor.state[10] != 4 && actor.state[5] != 5 && actor.state[5] <= 6 && (world.inSight(this.position, 24, 64, this.range, actor.position, this.state[9]) || actor.overlaps(r, 0, 0))) {
                    short[] r2 = new short[4];
                    if (world.traceSegment(this.position, actor.position, r2, null)) {
                        // Squared distance from hero to actor; an actor at exactly the current
                        // best distance replaces it, since the test is <=.
                        dist = ((this.position[0] - actor.position[0]) * (this.position[0] - actor.position[0])) + ((this.position[1] - actor.position[1]) * (this.position[1] - actor.position[1]));
                        if (dist <= rangeSq) {
                            rangeSq = dist;
                            this.destination[0] = actor.position[0];
                            this.destination[1] = actor.position[1];
                            // The point moves from the actor's centre to its near side by the
                            // actor's half-size from flags. signs gives -1 for facings 0 and 1 and
                            // +1 for 2 and 3, so with facing 0 an actor at y 200 with half-height
                            // 10 is aimed at y 190.
                            switch (this.state[9]) {
                                case 0:
                                case 2:
                                    this.destination[1] = (short) (this.destination[1] + (signs[this.state[9]] * (actor.flags >> 24 & 255)));
                                    break;
                                case 1:
                                case 3:
                                    this.destination[0] = (short) (this.destination[0] + (signs[this.state[9]] * (actor.flags >> 16 & 255)));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // A fresh box on each call is filled by traceSegment. On a hit the destination is cut
            // short at the obstacle.
            this.box = new short[4];
            if (world.traceSegment(this.position, this.destination, this.box, null)) {
                this.destination = world.exitPoint(this.box, this.position, this.destination);
            }
        } else {
            // In aim mode the point set by updateAim stays as is, even past an obstacle; only box
            // is refilled.
            this.box = new short[4];
            world.traceSegment(this.position, this.destination, this.box, null);
        }
    }

    final void changeStat(int state, int amount) {
        // Only stat indices 0 to 5 reach addStat; any other is dropped silently.
        if (state >= 0 && state <= 5) {
            addStat(state, amount);
        }
    }

    /**
     * Stat 1 is health in state[13] and stat 2 is the ammo slot chosen by state[12]. With flag set
     * the amount is applied and clamped to 0..100; without it nothing changes and the result says
     * whether the value covers amount. Other stats return true untouched.
     */
    final boolean adjustStat(int stat, int amount, boolean flag) {
        switch (stat) {
            case 1:
                if (flag) {
                    // For example, health 95 plus 10 gives 100, and 5 minus 10 gives 0, which then
                    // starts pose 4.
                    if (this.state[13] + amount >= 100) {
                        this.state[13] = 100;
                    } else if (this.state[13] + amount < 0) {
                        this.state[13] = 0;
                    } else {
                        this.state[13] += amount;
                    }
                    if (this.state[13] <= 0) {
                        setAnimation(this.state[9], 4);
                    }
                } else if (this.state[13] < amount) {
                    return false;
                }
                break;
            case 2:
                if (flag) {
                    if (this.attributes[this.state[12]] + amount >= 100) {
                        this.attributes[this.state[12]] = 100;
                    } else if (this.attributes[this.state[12]] + amount < 0) {
                        this.attributes[this.state[12]] = 0;
                    } else {
                        this.attributes[this.state[12]] += amount;
                    }
                    if (this.attributes[this.state[12]] >= 100) {
                        this.attributes[this.state[12]] = 100;
                        break;
                    }
                } else if (this.attributes[this.state[12]] < amount) {
                    return false;
                }
                break;
        }
        return true;
    }
}
