/*
 * Builds every game resource in memory and writes it to the folder named by the first argument.
 * The builders image, sprite, group and animation append to static lists and return the new
 * entry's index, so the indices baked into frame words, animation rows and level tables depend on
 * call order. main creates all the art first, then serialises a body buffer while noting where
 * each frame set and level starts, and finally writes a header in front of it. Header offsets add
 * base, the header's own length, to those body positions. The PNG records go to a separate file
 * whose offsets count from its own start.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the only argument: /res.png (header,
 * offset tables, strings, action table, sprites, composites, animations, frame sets, levels),
 * /resimg.png (the images), /0.mid, /1.mid, /1.wav and /2.wav. Everything is written in the
 * order MenuCanvas and GameMap read it. The art is one-colour placeholder images and the
 * sounds are silent placeholders.
 */
public class GameData {
    /**
     * PNG bytes, one entry per image id; the list order is also the record order in resimg.png.
     */
    static final List<byte[]> images = new ArrayList<>();
    /**
     * Two packed ints per sprite; a sprite's position in this list is the index that place stores.
     */
    static final List<int[]> sprites = new ArrayList<>();
    /**
     * Placement arrays made by group, written out as the composite table; a group word's low bits
     * index this list.
     */
    static final List<int[]> composites = new ArrayList<>();
    /**
     * Parallel to animations: entry k of each list belongs to animation k.
     */
    static final List<Integer> animationKeys = new ArrayList<>();
    static final List<int[][]> animations = new ArrayList<>();

    // a one-colour PNG; returns its image index
    static int image(int width, int height, int rgb) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                picture.setRGB(x, y, rgb);
            }
        }
        // The filled image is encoded to PNG in memory, and the returned index is its position in
        // images.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        images.add(png.toByteArray());
        return images.size() - 1;
    }

    // a sprite: the top-left width x height region of an image
    static int sprite(int image, int width, int height) {
        // The first int puts the image id in bits 24 and up, with 2048 in each 12-bit field below
        // it. The second holds width at bit 12 and height in the low 12 bits, so sprite(3, 24, 24)
        // gives a second int of 24 << 12 | 24 = 98328. imagesOf reads the id back with >>> 24, so
        // ids must stay below 256.
        sprites.add(new int[] {image << 24 | 2048 << 12 | 2048, width << 12 | height});
        return sprites.size() - 1;
    }

    // a frame word placing one sprite at an offset
    static int place(int sprite, int x, int y) {
        // Offsets are biased by 512 into 10-bit fields, so x and y must lie in -512..511, and the
        // sprite index must stay below 2048 to keep bit 31 clear. For example, place(5, 3, -4) = 5
        // << 20 | 515 << 10 | 508.
        return sprite << 20 | (x + 512) << 10 | (y + 512);
    }

    // a frame word for a group of placements
    static int group(int... placements) {
        composites.add(placements);
        // Setting bit 31 makes the word negative, which is how imagesOf tells a group from a
        // single placement; the low bits are the composite's index.
        return 0x80000000 | (composites.size() - 1);
    }

    // animation key: frame delay, behaviour, step (collision map), half width, half height; a
    // tile's key holds its shape where a sprite's holds its behaviour, and a step above 0 draws
    // the tile on every frame instead of into the buffered floor
    static int key(int delay, int behaviour, int step, int halfWidth, int halfHeight) {
        // Fields start at bits 0, 4, 10, 16 and 24, so delay has 4 bits, behaviour and step 6 bits
        // each and the half sizes 8 bits each. For example, key(2, 1, 2, 8, 8) packs 2 | 1 << 4 |
        // 2 << 10 | 8 << 16 | 8 << 24.
        return delay | behaviour << 4 | step << 10 | halfWidth << 16 | halfHeight << 24;
    }

    /**
     * Each row holds the frame words of one action and facing; the animation count is later
     * written as one byte, so it must stay below 256.
     */
    static int animation(int key, int[]... rows) {
        animationKeys.add(key);
        animations.add(rows);
        return animations.size() - 1;
    }

    /**
     * The row shows the same frame count times, so count sets how many frames the row lasts.
     */
    static int[] frames(int frame, int count) {
        int[] row = new int[count];
        Arrays.fill(row, frame);
        return row;
    }

    // rows of a character: four facings for each action, the body marked on its facing side
    static int[][] characterRows(int actions, int body, int hurt, int dead, int marker, int portrait) {
        // Row dir + action * 4 holds each action and facing, plus one last row for the portrait
        // when portrait is not negative. The hero's 7 actions give 29 rows, the enemy's 28, and
        // the vehicle's 3 actions give 12.
        int[][] rows = new int[actions * 4 + (portrait < 0 ? 0 : 1)][];
        // Marker offset for each facing, 5 pixels from the body: dir 0 is +y, 1 is +x, 2 is -y and
        // 3 is -x.
        int[][] side = {{0, 5}, {5, 0}, {0, -5}, {-5, 0}};
        // Frame count per action, so actions must not exceed 7; actions 3 and 4 show the hurt and
        // dead sprites instead of the body.
        int[] lengths = {4, 2, 4, 4, 6, 2, 2};
        for (int action = 0; action < actions; action++) {
            int shown = action == 3 ? hurt : action == 4 ? dead : body;
            for (int dir = 0; dir < 4; dir++) {
                // Every action and facing calls group afresh, so each one adds its own composite
                // even when the placements repeat.
                rows[dir + action * 4] = frames(group(place(shown, 0, 0), place(marker, side[dir][0], side[dir][1])),
                        lengths[action]);
            }
        }
        if (portrait >= 0) {
            rows[rows.length - 1] = new int[] {place(portrait, 0, 0)};
        }
        return rows;
    }

    // action table entries: bits 28..31 trigger, 24..26 condition, 20..23 action type
    static int act(int trigger, int condition, int type, int parameters) {
        // Trigger takes the top four bits, condition three bits from bit 24 and type four bits
        // from bit 20. That leaves 20 bits of parameters, which must stay below 1 << 20 so they do
        // not reach the type.
        return trigger << 28 | condition << 24 | type << 20 | parameters;
    }

    static int dialog(int trigger, int text) {
        // The text index sits at bit 10 of the parameters. The condition bits stay 0, and callers
        // OR one in when needed, as the level scripts do with 1 << 24.
        return act(trigger, 0, 0, text << 10);
    }

    static int levelChange(int trigger, int level, int x, int y, int dir) {
        // Level goes from bit 12, x in 5 bits at bit 7, y in 5 bits at bit 2 and the direction in
        // the low 2 bits, so x and y lie in 0..31. For example, levelChange(0, 0, 18, 2, 3) has
        // parameters 18 << 7 | 2 << 2 | 3 = 2315.
        return act(trigger, 0, 1, level << 12 | x << 7 | y << 2 | dir);
    }

    static int setState(int trigger, int state, int dir) {
        // The state goes to bit 12 and the direction to the low four bits, with 25 fixed in bits
        // 4..8.
        return act(trigger, 0, 5, state << 12 | 25 << 4 | dir);
    }

    static int addStat(int trigger, int condition, int stat, int amount) {
        // The amount is biased by 8000 so negative changes fit, and it must stay in -8000..8383 to
        // stay below the stat at bit 14. For example, addStat(1, 0, 0, 30) has parameters 8030.
        return act(trigger, condition, 7, stat << 14 | (amount + 8000));
    }

    static int waypoint(int x, int y) {
        // Always trigger 1 with no condition, x at bit 10 and y in the low 10 bits.
        return act(1, 0, 13, x << 10 | y);
    }

    static int cellChange(int trigger, int x, int y, int layer, int value) {
        // x goes from bit 15, y in 5 bits from bit 10, layer in 3 bits from bit 7 and the value in
        // the low 7 bits.
        return act(trigger, 0, 14, x << 15 | y << 10 | layer << 7 | value);
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        // Every list is a short count followed by its items, so a reader takes the count first;
        // lengths above 65535 would not survive writeShort.
        out.writeShort(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    static void writeShorts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int value : values) {
            out.writeShort(value);
        }
    }

    static void writeStrings(DataOutputStream out, String[] values) throws IOException {
        out.writeShort(values.length);
        for (String value : values) {
            // writeUTF adds its own two-byte length before each string's modified UTF-8 bytes.
            out.writeUTF(value);
        }
    }

    /**
     * One level: its images, texts and action tables (0 the level's, then one per sprite
     * script), the tile and sprite sets, and the map. Map characters: '.' floor, '#' wall,
     * 'D' door, and digits for the cells listed in cells as {x, y, sprite tile, script}.
     */
    static void level(DataOutputStream out, String name, int[] imageIds, String[][] texts, int[][] tables,
                      int[] tileSet, int[] spriteSet, int floorSprite, String[] map, int[][] cells) throws IOException {
        // The field order must match the level reader exactly: name, image ids, the level's own
        // texts and action table, grid layout, masks, floor values, both sets, script tables, then
        // the map.
        out.writeUTF(name);
        writeShorts(out, imageIds);
        writeStrings(out, texts[0]);
        writeInts(out, tables[0]);
        // square grid: layer shifts 0, 4, 10, 14, 18; 24-pixel steps and cells
        out.write(new byte[] {0, 0, 4, 10, 14, 18, 24, 0, 24, 0, 24, 24});
        // There is one mask per layer shift above, paired in order: 15 and 63 match the 4- and
        // 6-bit gaps between shifts 0, 4 and 10.
        for (int mask : new int[] {15, 63, 15, 15, 0}) {
            out.writeInt(mask);
        }
        // one floor value: its sprite and an open quarter mask
        out.writeShort(1);
        out.writeShort(floorSprite);
        out.writeShort(0);
        // Set entries are animation indices written as single bytes, so they must be below 256.
        for (int[] set : new int[][] {tileSet, spriteSet}) {
            out.writeShort(set.length);
            for (int value : set) {
                out.writeByte(value);
            }
        }
        // Tables after the first are the sprite scripts, each written with the texts of the same
        // index, so texts needs at least as many entries as tables.
        out.writeShort(tables.length - 1);
        for (int k = 1; k < tables.length; k++) {
            writeStrings(out, texts[k]);
            writeInts(out, tables[k]);
        }
        // The width comes from the first row, so every row must have that length.
        out.writeByte(map[0].length());
        out.writeByte(map.length);
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length(); x++) {
                char c = map[y].charAt(x);
                // Every cell gets the low bit. '#' adds 1 and 'D' adds 2 at bit 4, so a wall is 17
                // and a door 33, and any other character stays plain 1.
                int cell = 1;
                if (c == '#' || c == 'D') {
                    cell |= (c == '#' ? 1 : 2) << 4;
                } else if (c >= '0' && c <= '9') {
                    // A digit picks cells[digit], which throws if that entry is missing. The
                    // entry's first value lands at bit 10 and its second at bit 14, so '1' in
                    // Level 1, with {2, 1}, becomes 1 | 2 << 10 | 1 << 14 = 18433.
                    int[] spot = cells[c - '0'];
                    cell |= spot[0] << 10 | spot[1] << 14;
                }
                out.writeInt(cell);
            }
        }
    }

    static void write(File file, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        // The folder is the first argument; running without one throws before anything is written.
        File folder = new File(args[0]);
        // If the folder cannot be made, the first write below fails with an IOException.
        folder.mkdirs();

        // images, a colour for each kind of thing
        int logo = sprite(image(120, 40, 0xE07020), 120, 40);
        int backdrop = sprite(image(176, 220, 0x203060), 176, 220);
        // One image is shared by three sprites, each taking a differently sized top-left region of
        // it.
        int frameImage = image(8, 8, 0x8B5A2B);
        int corner = sprite(frameImage, 6, 6);
        int edgeAcross = sprite(frameImage, 8, 3);
        int edgeDown = sprite(frameImage, 3, 8);
        int arrow = sprite(image(5, 5, 0xFFFFFF), 5, 5);
        int cursorMark = sprite(image(3, 6, 0xC00000), 3, 6);
        int digitImage = image(5, 11, 0xF0F0F0);
        int healthIcon = sprite(image(10, 10, 0xE04040), 10, 10);
        int ammoIcon = sprite(image(10, 10, 0xC0C040), 10, 10);
        int grenadeIcon = sprite(image(10, 10, 0x40A040), 10, 10);
        int unused = sprite(image(8, 8, 0x808080), 8, 8);
        int about = sprite(image(64, 48, 0x40A0A0), 64, 48);
        int[] scenes = {sprite(image(100, 60, 0x306030), 100, 60), sprite(image(100, 60, 0x603030), 100, 60),
                sprite(image(100, 60, 0xC0A020), 100, 60)};
        int floor = sprite(image(24, 24, 0xB8A878), 24, 24);
        int wall = sprite(image(24, 24, 0x505050), 24, 24);
        int door = sprite(image(24, 24, 0x8B4513), 24, 24);
        int hero = sprite(image(12, 12, 0x2060E0), 12, 12);
        int enemy = sprite(image(16, 16, 0xD02020), 16, 16);
        int person = sprite(image(16, 16, 0xE0C020), 16, 16);
        int vehicle = sprite(image(20, 20, 0x206020), 20, 20);
        int healthPickup = sprite(image(10, 10, 0xFF80C0), 10, 10);
        int ammoPickup = sprite(image(10, 10, 0x808000), 10, 10);
        int shot = sprite(image(4, 4, 0xFFFFFF), 4, 4);
        int explosionImage = image(24, 24, 0xFF8000);
        int aimMark = sprite(image(6, 6, 0xFF0000), 6, 6);
        int vehicleMark = sprite(image(6, 6, 0x00FF00), 6, 6);
        int marker = sprite(image(4, 4, 0x000000), 4, 4);
        int hurt = sprite(image(16, 16, 0xFFFFFF), 16, 16);
        int dead = sprite(image(16, 16, 0x402020), 16, 16);
        int heroPortrait = sprite(image(24, 24, 0x80B0FF), 24, 24);
        int personPortrait = sprite(image(24, 24, 0xFFE080), 24, 24);

        // UI pieces: box corners then edges (bottom and right are drawn 4 pixels further out),
        // arrows, cursor marks, digits (bars as tall as the digit, bottoms aligned), HUD icons
        int[] digits = new int[10];
        for (int d = 0; d < 10; d++) {
            // Bar height grows from 2 to 11, and the y offset is 5 minus the height's upper half,
            // so digit 0 sits at y 4 and digit 9 at y -1.
            int height = d + 2;
            digits[d] = place(sprite(digitImage, 5, height), 3, 5 - (height - (height >> 1)));
        }
        // Five frame words; group(digits) keeps digit d at position d of its composite.
        int[] ui = {
            group(place(corner, 0, 0), place(corner, 0, 0), place(corner, 0, 0), place(corner, 0, 0),
                    place(edgeAcross, 0, 0), place(edgeDown, 0, 0), place(edgeAcross, 0, -4), place(edgeDown, -4, 0)),
            group(place(arrow, 3, -3), place(arrow, 3, -3), place(arrow, -3, -3), place(arrow, -3, -3)),
            group(place(cursorMark, -3, 0), place(cursorMark, 3, 0)),
            group(digits),
            group(place(healthIcon, -8, 0), place(ammoIcon, -8, 0), place(grenadeIcon, -8, 0)),
        };

        // animations
        int heroAnimation = animation(key(1, 0, 4, 6, 6), characterRows(7, hero, hurt, dead, marker, heroPortrait));
        int enemyAnimation = animation(key(2, 1, 2, 8, 8), characterRows(7, enemy, hurt, dead, marker, -1));
        int personAnimation = animation(key(4, 24, 0, 8, 8), new int[] {place(person, 0, 0)},
                new int[] {place(personPortrait, 0, 0)});
        // Only actions 0 to 2 are built, giving 12 rows.
        int vehicleAnimation = animation(key(2, 23, 6, 10, 10), characterRows(3, vehicle, vehicle, vehicle, marker, -1));
        int healthAnimation = animation(key(4, 21, 0, 5, 5), new int[] {place(healthPickup, 0, 0)});
        int ammoAnimation = animation(key(4, 22, 0, 5, 5), new int[] {place(ammoPickup, 0, 0)});
        int[] explosion = new int[4];
        // Sizes are 9, 14, 19 and 24 pixels, the last covering the full 24-pixel image.
        for (int k = 0; k < 4; k++) {
            explosion[k] = place(sprite(explosionImage, 9 + 5 * k, 9 + 5 * k), 0, 0);
        }
        // Four rows: shot, vehicle mark, explosion and aim mark; GameDataTest expects this last
        // sprite-set entry to have exactly four.
        int overlayAnimation = animation(key(1, 0, 0, 2, 2), frames(place(shot, 0, 0), 3),
                frames(place(vehicleMark, 0, -14), 2), explosion, frames(place(aimMark, 0, 0), 2));
        // Tile keys have no delay. The door's step of 1 has it drawn every frame, while the wall's
        // 0 lets it go into the buffered floor.
        int wallTile = animation(key(0, 1, 0, 12, 12), new int[] {place(wall, 0, 0)});
        int doorTile = animation(key(0, 1, 1, 12, 12), new int[] {place(door, 0, 0)});
        int[] tileSet = {wallTile, doorTile};
        int[] spriteSet = {heroAnimation, enemyAnimation, personAnimation, vehicleAnimation, healthAnimation,
                ammoAnimation, overlayAnimation};

        // Readers find these strings by position, so the order of the entries must be kept.
        String[] strings = {
            "Continue\nNew game\nSound\nHelp\nAbout\nExit",
            "Save\nLoad\nSound\nHelp\nAbout\nQuit",
            "Cat Patrol\nVersion 1.0\nMade by jdev\nfor Nokia phones",
            "Arrows or 2, 4, 6, 8: the first press turns, the next ones walk.\n"
                    + "5 or select: fire at what is ahead.\n"
                    + "7: get into a vehicle beside you, or out of it. With nothing beside you, 7 aims: "
                    + "left and right turn the aim, up and down change its power, 5 throws, 7 stops aiming.\n"
                    + "Walk into a pickup to take it, and into a person to talk.\n"
                    + "Left soft key: the game menu, to save, load or quit.",
            "Starting in %0\nLoading...\nNo saved game\nThe game cannot start\nGame saved\nSave failed\nCat Patrol",
            "OK\nBack\nMenu\nContinue\nSound on\nSound off",
            "Load the saved game?",
            "Save and quit to the menu?",
            "You are down. Continue?",
            "Stage 1\nStage 2",
            "",
            "Health restored\nAmmo refilled",
        };

        // The body is buffered so that its size, and each part's offset, are known before the
        // header is written.
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        // 6 offset tables: 3 unused, the image records, the frame sets and the levels
        int frameSetCount = 8;
        int levelCount = 2;
        // base is the header length: the 4-byte int, six 2-byte counts (three empty tables plus
        // one per writeInts) and 4 bytes per offset. With 32 images that is 16 + 4 * 42 = 184.
        // frameSetCount and levelCount must equal the lengths of their arrays.
        int base = 4 + 2 * 6 + 4 * (images.size() + frameSetCount + levelCount);
        body.writeUTF("jdev");
        writeStrings(body, strings);
        // the game-wide action table: a new game enters level 0 at cell (18, 2) facing -x
        writeInts(body, new int[] {levelChange(0, 0, 18, 2, 3)});
        // Sprite table: the count, then both packed ints of each sprite in index order.
        body.writeShort(sprites.size());
        for (int[] sprite : sprites) {
            body.writeInt(sprite[0]);
            body.writeInt(sprite[1]);
        }
        // Composite k holds the placements of the group word whose low bits are k.
        body.writeShort(composites.size());
        for (int[] composite : composites) {
            writeInts(body, composite);
        }
        // The count is written as a byte, then each animation's key, its row count as a byte and
        // each of its rows.
        body.writeByte(animations.size());
        for (int k = 0; k < animations.size(); k++) {
            body.writeInt(animationKeys.get(k));
            body.writeByte(animations.get(k).length);
            for (int[] row : animations.get(k)) {
                writeInts(body, row);
            }
        }

        // frame sets: logo, backdrop, UI, unused, About picture, the level intros, the ending
        int[][] frameSets = {
            {place(logo, 0, -20)},
            {place(backdrop, 0, 0)},
            ui,
            {place(unused, 0, 0)},
            {place(about, 0, 24)},
            scenes(scenes[0]),
            scenes(scenes[1]),
            scenes(scenes[2]),
        };
        // Each frame set is preceded by the sorted image ids its words use, and its offset is
        // taken before it is written.
        int[] frameSetOffsets = new int[frameSetCount];
        for (int k = 0; k < frameSetCount; k++) {
            // Adding base turns a body position into a position in res.png, since the header comes
            // first.
            frameSetOffsets[k] = base + body.size();
            writeShorts(body, imagesOf(frameSets[k]));
            writeInts(body, frameSets[k]);
        }

        int[] levelOffsets = new int[levelCount];
        levelOffsets[0] = base + body.size();
        // Texts and tables both have seven entries, the level's own plus six scripts; the second
        // values in cells run from 1 to 6, one per script table.
        level(body, "Level 1", imagesOf(spriteSet, tileSet, floor),
                new String[][] {
                    {"^The way out is west of here, past the door.\n^Mind the guard on his round."},
                    {},
                    {"Shall I open the door for you?", "@There, it is open.", "@Then find another way.",
                            "Take something for the road?\nNothing\nHealth\nAmmo", "@Stay well.", "@Here, ammo."},
                    {}, {}, {}, {},
                },
                new int[][] {
                    {dialog(0, 0), addStat(1, 0, 0, 30), addStat(1, 0, 1, 5)},
                    {setState(1, 2, 1), waypoint(9, 7), waypoint(17, 7)},
                    {setState(1, 9, 0), act(4, 0, 11, 0), act(4, 0, 12, 3 << 14), cellChange(9, 6, 2, 1, 0),
                            dialog(9, 1), dialog(10, 2), act(11, 1, 6, 1 << 10 | 550), dialog(11, 4) | 1 << 24,
                            addStat(11, 2, 0, 20), dialog(11, 5) | 2 << 24},
                    {setState(1, 5, 1)},
                    {setState(1, 7, 0)},
                    {setState(1, 8, 0)},
                    {levelChange(4, 1, 0, 18, 0)},
                },
                tileSet, spriteSet, floor,
                new String[] {
                    "......#.............",
                    "......#....2........",
                    ".6....D.......4.5...",
                    "......#.............",
                    "......#.............",
                    "......#...###.......",
                    "......#.............",
                    "......#..1..........",
                    "......#.............",
                    "......#.............",
                    "......#..........3..",
                    "......#.............",
                },
                new int[][] {{0, 0}, {2, 1}, {3, 2}, {4, 3}, {5, 4}, {6, 5}, {0, 6}});
        // Level 2 uses the same image ids, tile set and sprite set; its three texts and tables are
        // the level's own plus two scripts.
        levelOffsets[1] = base + body.size();
        level(body, "Level 2", imagesOf(spriteSet, tileSet, floor),
                new String[][] {{"^The way out is at the top on the left."}, {}, {}},
                new int[][] {
                    {dialog(0, 0), addStat(1, 0, 0, 30), addStat(1, 0, 1, 5)},
                    {setState(1, 2, 3), waypoint(2, 10), waypoint(7, 10)},
                    {levelChange(4, 2, 0, 0, 0)},
                },
                tileSet, spriteSet, floor,
                new String[] {
                    "..........",
                    "2.........",
                    "..........",
                    "..########",
                    "..........",
                    "..........",
                    "..........",
                    "..........",
                    "..........",
                    "..........",
                    ".....1....",
                    "..........",
                    "..........",
                    "..........",
                    "..########",
                    "..........",
                    "..........",
                    "..........",
                    "..........",
                    "..........",
                },
                new int[][] {{0, 0}, {2, 1}, {0, 2}});

        // the image file: records of a short length and a PNG
        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
        DataOutputStream imageFile = new DataOutputStream(imageBytes);
        // These offsets count from the start of resimg.png, unlike the body offsets, which add
        // base.
        int[] imageOffsets = new int[images.size()];
        for (int k = 0; k < images.size(); k++) {
            imageOffsets[k] = imageFile.size();
            // The short length limits each PNG to 65535 bytes.
            imageFile.writeShort(images.get(k).length);
            imageFile.write(images.get(k));
        }
        write(new File(folder, "resimg.png"), imageBytes.toByteArray());

        ByteArrayOutputStream resourceBytes = new ByteArrayOutputStream();
        DataOutputStream resource = new DataOutputStream(resourceBytes);
        // The top byte is 6 for the six offset tables, and the low 24 bits hold the total file
        // length, base plus the body.
        resource.writeInt(6 << 24 | (base + body.size()));
        // Three tables with a count of 0.
        for (int k = 0; k < 3; k++) {
            resource.writeShort(0);
        }
        writeInts(resource, imageOffsets);
        writeInts(resource, frameSetOffsets);
        writeInts(resource, levelOffsets);
        // The body is flushed before its bytes are copied in after the header.
        body.flush();
        resource.write(bodyBytes.toByteArray());
        write(new File(folder, "res.png"), resourceBytes.toByteArray());

        write(new File(folder, "0.mid"), silentMidi());
        write(new File(folder, "1.mid"), silentMidi());
        write(new File(folder, "1.wav"), silentWav());
        write(new File(folder, "2.wav"), silentWav());
    }

    // four frames of a picture sliding across
    static int[] scenes(int picture) {
        // Each step moves the picture 16 pixels, from -24 to 24.
        return new int[] {place(picture, -24, 0), place(picture, -8, 0), place(picture, 8, 0), place(picture, 24, 0)};
    }

    // the image ids that frame words use
    static int[] imagesOf(int[] frameWords) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (int word : frameWords) {
            // A negative word is a group, and clearing bit 31 gives its composite index; any other
            // word is one placement.
            int[] placements = word < 0 ? composites.get(word & 0x7FFFFFFF) : new int[] {word};
            for (int placement : placements) {
                // Bits 20..30 give the sprite, and the top byte of its first int gives the image
                // id; the TreeSet sorts and drops duplicates.
                ids.add(sprites.get(placement >> 20 & 0x7FF)[0] >>> 24);
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    // the image ids of the animations of both sets, and of the floor sprite
    static int[] imagesOf(int[] spriteSet, int[] tileSet, int floorSprite) {
        TreeSet<Integer> ids = new TreeSet<>();
        // The floor sprite's image is added first, then every row of every animation in both sets.
        // Both levels pass the same sets and floor, so their id lists match.
        ids.add(sprites.get(floorSprite)[0] >>> 24);
        for (int[] set : new int[][] {spriteSet, tileSet}) {
            for (int index : set) {
                for (int[] row : animations.get(index)) {
                    for (int id : imagesOf(row)) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    // a format-0 MIDI file with one track that only waits and ends
    static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header chunk: length 6, format 0, one track and 96 ticks per quarter note.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        // The delta time 0x83 0x00 is the variable-length value 384, four quarter notes at 96
        // ticks, followed by the end-of-track meta event FF 2F 00.
        byte[] track = {(byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00};
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    // a tenth of a second of 8-bit mono silence at 8000 Hz
    static byte[] silentWav() throws IOException {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV fields are little-endian while DataOutputStream writes big-endian, hence
        // reverseBytes. The RIFF size is the 36 header bytes after it plus the samples.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        // PCM format 1, one channel and 8000 samples a second; at one byte per sample the byte
        // rate is also 8000.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int k = 0; k < samples; k++) {
            // Unsigned 8-bit samples centre on 128, so 800 of them make a tenth of a second of
            // silence.
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }
}
