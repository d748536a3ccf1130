package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet on MicroEmulator's headless device and plays it the way a player does: key
 * presses on the canvas, then waiting for what the screen state shows.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MenuCanvas canvas;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the title countdown. */
    static MenuCanvas start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "jdev.CatMID"});
        waitFor("the canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        canvas = (MenuCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        waitFor("title", () -> screenState() == 0 && ((Integer) get(canvas, "frameCounter")) > 1);
        return canvas;
    }

    /** Starts the MIDlet, cuts the title short, answers the sound prompt and waits for the start menu. */
    static MenuCanvas startToMenu(boolean sound) throws Exception {
        start();
        press('0');
        waitFor("sound prompt", () -> screenState() == 102);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("start menu", () -> screenState() == 100 && get(canvas, "options") != null);
        return canvas;
    }

    /** A new game with sound off, until play. */
    static GameMap play() throws Exception {
        startToMenu(false);
        return newGame();
    }

    /** The level's enemy standing still two cells west of the hero, who faces it. */
    static Actor enemyAhead() throws Exception {
        Actor enemy = sprite(1);
        pause();
        enemy.waypoints.removeAllElements();
        enemy.idle = true;
        enemy.setAnimation(1, 5);
        place(enemy, 13, 3, 1);
        place(map().hero, 15, 3, 3);
        resume();
        return enemy;
    }

    /** From the start menu: New game, the first stage, the intro and the opening dialog, until play. */
    static GameMap newGame() throws Exception {
        press(DOWN);
        press(SELECT);
        waitFor("stage list", () -> get(canvas, "options") != null && ((String[]) get(canvas, "options")).length == 2);
        press(SELECT);
        return closeDialogsUntilPlay();
    }

    /** Dismisses each dialog line until the map runs in its play state. */
    static GameMap closeDialogsUntilPlay() throws Exception {
        waitFor("play", () -> {
            if (dialog() != null) {
                press(SELECT);
            }
            return screenState() == 101 && map() != null && !map().isBusy() && dialog() == null
                    && get(canvas, "options") == null;
        });
        return map();
    }

    /** Stops the game loop between two ticks, as the phone does while the canvas is hidden. */
    static void pause() throws InterruptedException {
        canvas.hideNotify();
        Thread.sleep(150);
    }

    /** Lets the game loop run again, for a few ticks before the caller goes on. */
    static void resume() throws InterruptedException {
        canvas.showNotify();
        Thread.sleep(200);
    }

    /** The first map sprite with the given behaviour. */
    static Actor sprite(int behaviour) {
        GameMap map = map();
        for (int i = 0; i < map.sprites.size(); i++) {
            Actor actor = (Actor) map.sprites.elementAt(i);
            if (actor.frames != null && (actor.flags >> 4 & 0x3f) == behaviour) {
                return actor;
            }
        }
        throw new AssertionError("no sprite of behaviour " + behaviour);
    }

    /** Puts an actor at the centre of a cell, facing dir, with the view on the hero. */
    static void place(Actor actor, int x, int y, int dir) {
        GameMap map = map();
        actor.state[0] = (byte) x;
        actor.state[1] = (byte) y;
        map.cellOrigin(x, y, actor.position);
        actor.state[9] = (byte) dir;
        map.setViewport(map.hero.position[0], map.hero.position[1], false, true);
        map.dirtyFlags = 127;
    }

    /** Waits for the last key's cooldown, in which a new press would repeat, then taps key. */
    static void press(int key) throws Exception {
        waitFor("key cooldown", () -> (Integer) get(canvas, "pressedKey") == 0 && (Byte) get(canvas, "repeatCooldown") <= 0);
        canvas.keyPressed(key);
        Thread.sleep(120);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Holds a key down for the given time, as a player walking does. */
    static void hold(int key, int millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    static int screenState() {
        return ((Byte) get(canvas, "screenState")).intValue();
    }

    static GameMap map() {
        return (GameMap) get(canvas, "world");
    }

    /** The text of the dialog on screen once it has slid in and takes keys, or null. */
    static String dialog() throws InterruptedException {
        String[] lines = (String[]) get(canvas, "textLines");
        int top = MenuCanvas.screenHeight - (Short) get(canvas, "textHeight") - 4;
        if (lines == null || (Short) get(canvas, "textY") > top) {
            return null;
        }
        Thread.sleep(60);
        return String.join("", lines);
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object owner, String name) {
        try {
            Field field = field(owner.getClass(), name);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
