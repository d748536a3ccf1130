/*
 * Loads a packed resource blob in the constructor (offset tables, strings, sprite and composite
 * tables, animations and an optional key map), then starts a thread in run() that shows the title,
 * asks about sound and loops every 50 ms on screenState. The modal helpers (runListMenu,
 * layoutDialog, runModal, runTimedMenu) each run their own polling loop on that thread, set shared
 * fields such as options, textLines, cursor and pageCount, and call refresh so paint draws from
 * those fields. keyPressed and keyReleased only record pressedKey and releaseState, and pollKey
 * turns them into one key per poll with a repeat delay. Frame sets are held in Vectors whose
 * element 0 lists image ids and element 1 holds frame words. Images from a second resource are
 * loaded and freed through reference counts that loadFrame, loadLevelData and the release methods
 * adjust.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas user interface framework. Provides standard menu, dialog and list rendering using defined assets. Call one of the various run*() methods to show content.
 */
public final class MenuCanvas extends FullCanvas implements Runnable
{
	/**
	 * Negative key codes compared with the values pollKey returns; keyPressed first maps raw codes
	 * through keyMap when one was read.
	 */
	static final int CANVAS_KEY_DPAD_UP = -1;
	static final int CANVAS_KEY_DPAD_DOWN = -2;
	static final int CANVAS_KEY_DPAD_LEFT = -3;
	static final int CANVAS_KEY_DPAD_RIGHT = -4; 
	
	static final int CANVAS_KEY_SELECT = -5;
	static final int CANVAS_KEY_SOFT_LEFT = -6;
	
	static final int CANVAS_KEY_SOFT_RIGHT = -7;
	static final int CANVAS_KEY_CLEAR = -8;
	/**
	 * Set by askSound and toggled by menu action 2; drawMenuList shows its state beside item 2.
	 */
	protected boolean soundOn;
	
	/**
	 * Static defaults that the constructor replaces with getWidth() and getHeight() once the blob
	 * has been read.
	 */
	static short screenWidth = 128;
	static short screenHeight = 128;
	
	protected int[] gameActions;
	
	protected Font font;
	
	private GameMap world;
	
	/**
	 * Indexed by image id; an entry stays null until updateImageRefs loads it, and goes back to
	 * null once its count drops to 0 or below.
	 */
	protected Image[] images;
	/**
	 * Two ints per sprite. Word 0 holds the image index in bits 24-31 and source x and y plus 2048
	 * in bits 12-23 and 0-11. Word 1 holds the transform in bits 24-31, then width and height in
	 * the same 12-bit fields.
	 */
	private int[] spriteData;
	/**
	 * Placement lists selected by frame words that have the top bit set; each placement packs a
	 * sprite index in bits 20-30 and x and y plus 512 in bits 10-19 and 0-9.
	 */
	protected int[][] composites;
	/**
	 * One table of rows per entry, parallel to animationKeys; both are filled in the constructor.
	 */
	protected int[][][] animations;
	protected int[] animationKeys;
	
	/**
	 * Row pitch for all text layout: the font height plus 2 pixels.
	 */
	protected byte lineHeight;
	
	private Thread loopThread;
	
	/**
	 * Shared tick counter: the title countdown in run, the backdrop and picture animation frame in
	 * paint, and blink timing in menus; modal loops reset it to 0 on entry.
	 */
	private int frameCounter = 0;
	
	/**
	 * 0 is the title countdown, 102 the sound question, 1 the loaded title, 100 the start menu,
	 * 101 the running game, 3 the help view and 4 the picture page.
	 */
	private byte screenState = 0;
	
	/**
	 * Progress bar percentage while updateImageRefs loads images; paint draws the bar only while
	 * the value is above 0, and it is set to -1 when loading ends.
	 */
	private byte loadPercent;
	
	// canvas keys
	private int pressedKey = 0;
	
	/**
	 * Set to -1 by keyReleased; the next pollKey still reports the key, then clears it.
	 */
	private int releaseState = 0;
	/**
	 * -1 marks a fresh press not yet reported; a positive value counts the polls that return -1000
	 * before a held key repeats.
	 */
	private byte repeatDelay = 0;
	
	/**
	 * Counted down by pollKey; while it is positive a new press does not get the fresh-press
	 * delay, so it repeats at once.
	 */
	private byte repeatCooldown = 0;
	
	// strings
	protected String[] strings;
	
	private String dataResourcePath = "/res.png";
	
	/**
	 * The whole blob kept in memory; loadFrame and loadLevelData reopen it and skip to offsets
	 * that count from its first byte.
	 */
	private byte[] resourceData;
	
	/**
	 * Index 3 holds image byte offsets in the image resource, index 4 frame set offsets and index
	 * 5 level offsets, both into resourceData.
	 */
	private int[][] resourceOffsets;
	
	/**
	 * Layout used by drawMenuList while runListMenu is open; a negative x or y centres the list on
	 * that axis.
	 */
	private byte visibleCount;
	private int menuX;
	private int menuY;
	/**
	 * Frame set drawn behind the title and start menu; set 0 in the constructor, set 1 after the
	 * title.
	 */
	private Vector backdrop;
	
	private String[] helpLines;
	
	/**
	 * Non-null only while layoutDialog runs, and paint draws the dialog box only then.
	 */
	private String[] textLines;
	
	protected Vector pictureFrames;
	
	/**
	 * Frame set 2: frame 0 holds box corners and edges, frame 1 arrows, frame 2 cursor markers and
	 * frame 3 digits.
	 */
	protected Vector borderFrames;
	
	/**
	 * Its meaning depends on the running loop: selected item in runListMenu, scroll line in
	 * dialogs and modal pages.
	 */
	private int cursor;
	/**
	 * Non-null only while runListMenu is open; drawGame draws the menu from it.
	 */
	private String[] options;
	
	// initialization
	public MenuCanvas()
	{
		// Every string is measured with this font, and paint sets it before drawing.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineHeight = (byte)(font.getHeight() + 2);
		
		borderFrames = new Vector();
		backdrop = new Vector();
		pictureFrames = new Vector();
		
		// These fields are declared at the end of the class and get their starting values here.
		exitRequested = false;
		hidden = false;
		soundOn = true;
		rightArrowVisible = true;
		// -1 means no transition panels are drawn over the screen.
		transitionDir = -1;
		timedFrames = new Vector();
		
		int resourceIndex;
		try
		{
			// Header int: bits 24-31 give the number of offset tables, bit 23 flags a key map, and
			// bits 0-22 give the blob length. For example, 0x06800100 means 6 tables, a key map
			// and 256 bytes.
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(dataResourcePath));
			
			int resourceHeader = stream.readInt();
			boolean useKeymap = ((resourceHeader >> 23) & 1) != 0;
			
			int count;
			resourceOffsets = new int[resourceHeader >> 24][];
			resourceIndex = resourceHeader & 0x7FFFFF;
			// The header has already been read, so the rest of the blob goes into index 4 onward,
			// and stored offsets then match positions in the whole array.
			resourceData = new byte[resourceIndex];
			stream.readFully(resourceData, 4, resourceIndex - 4);
			stream.close();
			// The remaining tables are parsed from memory, skipping the 4 header bytes already
			// consumed.
			stream = new DataInputStream(new ByteArrayInputStream(resourceData));
			stream.skip(4); //header
			
			resourceIndex = 0;
			while (resourceIndex < resourceOffsets.length)
			{
				// Each table is an int array with a short length prefix; a prefix of 0 leaves that
				// table null.
				resourceOffsets[resourceIndex] = (int[])readArray(stream, 0, 1);
				resourceIndex++;
			}
			
			// One image slot for each offset in table 3.
			images = new Image[resourceOffsets[3].length];
			refCounts = new byte[images.length];
			// Every count starts at 1, so the first call that loads images (the backdrop below)
			// loads all of them, and an image is freed only after releases bring its count down to
			// 0.
			for (int k = 0; k < refCounts.length; k++)
			{
				refCounts[k] = 1;
			}
			
			// A UTF string comes before the string table and its value is not kept.
			stream.readUTF();
			// Index 0 holds start menu items, 1 in-game menu items, 2 picture page text, 3 help
			// text, 4 message lines and 5 soft-key labels, each with lines split by newline.
			strings = (String[])readArray(stream, 0, 0);
			
			gameActions = (int[])readArray(stream, 0, 1);

			// The sprite count comes as a short, and two ints are read per sprite with no length
			// prefix because the size is given.
			spriteData = new int[stream.readShort() << 1];
			spriteData = (int[])readArray(stream, spriteData.length, 1);
			
			// The composite count is a short and each composite has its own length prefix.
			count = stream.readShort();
			composites = new int[count][];
			resourceIndex = 0;
			while (resourceIndex < count)
			{
				composites[resourceIndex] = (int[])readArray(stream, 0, 1);
				resourceIndex++;
			}
			
			// Animation count is one byte; each entry is a key int, a row count byte and that many
			// prefixed int arrays.
			count = stream.readByte();
			animationKeys = new int[count];
			animations = new int[count][][];
			resourceIndex = 0;
			while (resourceIndex < count)
			{
				animationKeys[resourceIndex] = stream.readInt();
				
				short rowCount = (short)stream.readByte();
				animations[resourceIndex] = new int[rowCount][];
				int row = 0;
				while (row < rowCount)
				{
					animations[resourceIndex][row] = (int[])readArray(stream, 0, 1);
					row++;
				}
				
				resourceIndex++;
			}
			
			if (useKeymap)
			{
				// One byte is read and skipped before the key map pair count.
				stream.readByte();
				
				resourceIndex = stream.readByte();
				if (resourceIndex > 0)
				{
					// Two bytes per pair, raw code then mapped code, so both codes lie in
					// -128..127.
					keyMap = (byte[])readArray(stream, resourceIndex << 1, 3);
				}
			}
			
			stream.close();
			// The real screen size is stored before any layout uses it.
			screenWidth = (short)getWidth();
			screenHeight = (short)getHeight();
		
			// The title backdrop is loaded with reference counting, which also triggers the first
			// image load.
			loadFrame(0, backdrop, true);

			// run() takes over from here and performs all further drawing and input handling on
			// this thread.
			loopThread = new Thread(this);
			loopThread.start();
		}
		catch (Exception error)
		{
		}
	}
	
	// plays a frame set for a number of ticks
	protected final int runTimedMenu(int index, int ticks)
	{
		// framesLeft counts down while drawFrame shows frame length - framesLeft. So with ticks
		// equal to the frame count, each frame is shown once in order, 250 ms apart. The last
		// decrement ends the loop before another redraw.
		framesLeft = (short)ticks;
		// drawGame shows timedFrames instead of the menu while this Vector is non-empty.
		loadFrame(index, timedFrames, true);
		
		// A ticks value of 0 or below plays each frame of the set once.
		if (framesLeft <= 0)
		{
			framesLeft = (short)((int[])timedFrames.elementAt(1)).length;
		}
		
		// The map flags are set for the playback and restored after it.
		world.dirtyFlags = 127;
		world.hidden = true;
		
		refresh();
		
		frameCounter = 0;
		boolean loop = true;
		while (loop)
		{
			// Music cue 1 is requested on every tick of the playback.
			world.playMusic(1);
			
			framesLeft--;
			if (framesLeft <= 0)
			{
				loop = false;
				framesLeft = 0;
			}
			
			if (loop)
			{
				refresh();
				pause(250);
			}
		}
		
		// Clears any key pressed during playback so it does not carry into the next loop.
		resetInput();
		releaseVector(timedFrames);
		world.hidden = false;
		world.dirtyFlags = 127;
		world.playMusic(-1);
		// The caller always receives -1.
		return -1;
	}
	
	// runs a modal text display
	final void showMessage(String text, int[] highlight)
	{
		// Flags 8 set no button bits, so either OK or cancel closes it, and bit 3 redraws the map
		// afterwards; highlight is drawn as the dialog portrait.
		layoutDialog(text, 8, 0, null, highlight);
	}
	
	// runs a modal text confirmation
	final boolean confirm(String text)
	{
		// Flags 11 are bits 0, 1 and 3: OK returns 1, cancel returns 2, and only 1 counts as
		// confirmation.
		int result = layoutDialog(text, 11, 0, null, null);
		if (result == 1)
		{
			return true;
		}
		
		return false;
	}

	// resets user input
	protected final void resetInput()
	{
		// Clears all four key fields so the next pollKey returns 0 until a new press arrives.
		releaseState = 0;
		pressedKey = 0;
		repeatDelay = 0;
		repeatCooldown = 0;
	}
	
	/**
	 * action is the index returned by runListMenu, so -1 (cancel) matches no case; the same index
	 * means a different command on the start menu (state 100) than in game (state 101).
	 */
	private void handleAction(int action)
	{
		int height;
		
		switch (action)
		{
		case 0:
			if (screenState == 101)
			{
				if (world.saveGame(0))
				{
					showMessage(getLine(strings[4], 4), null);
				}
				else
				{
					showMessage(getLine(strings[4], 5), null);
				}
				break;
			}
			
			refresh();
			releaseVector(backdrop);
			if (!world.loadGame(screenState == 101))
			{
				loadFrame(1, backdrop, true);
				
				showMessage(getLine(strings[4], 2), null);
				if (!world.resetGame())
				{
					loadFrame(1, backdrop, true);
					break;
				}
				
				releaseVector(backdrop);
				screenState = 101;
			}
			
			screenState = 101;


			break;
		case 1:
			if (screenState == 101)
			{
				if (!world.loadGame(screenState == 101))
				{
					showMessage(getLine(strings[4], 2), null);
					if (world.resetGame())
					{
						screenState = 101;
					}
					break;
				}
				
				break;
			}
			
			refresh();
			if (world.resetGame())
			{
				releaseVector(backdrop);
				screenState = 101;
			}
			else
			{
				showMessage(getLine(strings[4], 3), null);
			}
			
			break;
		case 2: // toggle the sound
			soundOn = !soundOn;
			refresh();
			
			break;
		case 3: // show help
			byte prevState = screenState;
			screenState = 3;
			// Scroll positions for help: lines beyond the visible rows plus 3. With a 128 pixel
			// screen and a 14 pixel row, 9 rows fit, so 20 lines give 3 + 20 - 7 = 16 positions.
			height = screenHeight / lineHeight;
			
			height = (3 + helpLines.length) - (height - 2);
			if (height < 0)
			{
				height = 0;
			}
			
			// Blocks until the page is dismissed, then restores prevState.
			runModal(height, prevState);
			break;
		case 4: // show the picture page with the text of strings[2]
			prevState = screenState;
			screenState = 4;
			
			// The picture frame set stays loaded only while the page is open and is released after
			// runModal returns.
			loadFrame(4, pictureFrames, true);
			short[] bounds = new short[] { 0, 0, 0, 0 };
			spriteBoundsAt(0, 0, pictureFrames, 0, bounds);
			
			height = screenHeight / lineHeight;
			// Rows needed are the picture height plus 4 in rows, plus the text lines, minus the
			// screen rows, plus 1. For example, a 40 pixel picture, 6 text lines and 9 screen rows
			// give 3 + 6 - 9 + 1 = 1, which then becomes 2.
			height = (4 + bounds[3] - bounds[1]) / lineHeight + splitLines(strings[2]).length - height + 1;
			if (height < 0)
			{
				height = 0;
			}
			else
			{
				height++;
			}
			
			runModal(height, prevState);
			releaseVector(pictureFrames);
		
			break;
		case 5: // exit
			if (screenState == 101)
			{
				// In game, exit ends the game through the map and returns to the start menu with
				// its backdrop only if endGame returns true.
				if (world.endGame(true))
				{
					loadFrame(1, backdrop, true);
					screenState = 100;
				}
				break;
			}
			
			// Stops the run loop before handing off to CatMID.quit().
			exitRequested = true;
			CatMID.quit();

			break;
		}
	}
	
	// draws a game frame
	protected final void drawFrame(Graphics graphics, Vector vector, int framesLeft)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		int[] vecData = (int[])vector.elementAt(1);
		// With framesLeft counting down, the frame index runs from length - ticks up to length -
		// 1.
		drawVectorSprite(graphics, vector, screenWidth / 2, screenHeight / 2, vecData.length - framesLeft, -1);
	}

	// renders opaque text
	final static void drawShadowText(String text, int x, int y, Graphics graphics, int shadow, int fg)
	{
		graphics.setColor(shadow);
		// The shadow is drawn first, one pixel down and right.
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		
		graphics.setColor(fg);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	// draws a text list
	protected final void drawMenuList(Graphics graphics, String[] items, int x, int y, int count, int tick)
	{
		int[] widths = new int[items.length];
		// The extra 16 pixels leave room for the cursor markers on both sides of the widest item.
		int itemWidth = measureWidths(items, widths) + 16;
		
		// A count of 0 or below shows every item.
		if (count <= 0)
		{
			count = items.length;
		}
		int height = lineHeight * count;
		
		if (x < 0)
		{
			// A negative coordinate centres the list box on that axis.
			x = (screenWidth - itemWidth) >> 1;
		}
		if (y < 0)
		{
			y = (screenHeight - height) >> 1;
		}
		
		drawBorderBox(graphics, x, y, itemWidth, height, 14926476);
		
		int drawOffset;
		// The list scrolls so the cursor stays on the last visible row: with cursor 4 and 3 rows
		// the offset is 2, so items 2, 3 and 4 are shown.
		if ((drawOffset = (cursor - count) + 1) < 0)
		{
			drawOffset = 0;
		}
		
		y++;
		x += itemWidth / 2;
		int row = 0;
		
		while (row < count)
		{
			// The modulo keeps the index inside the item array.
			int curIdx = (row + drawOffset) % items.length;
			// Item 2 gets a bracketed on/off suffix from soundOn. Its centring subtracts half the
			// width of one suffix form, so the text stays centred with either form.
			String itemName = items[curIdx] + ((curIdx == 2 ? "[" + (soundOn ? "\u5f00" : "\u5173") + "]" : ""));
			
			int curItemX = x - widths[curIdx] / 2 - (curIdx == 2 ? font.stringWidth("[\u5f00]") / 2 : 0);
			drawShadowText(itemName, curItemX, y, graphics, curIdx == cursor ? 12845056 : 1064767, 14926476);
			
			if (curIdx == cursor)
			{
				// Markers sit just outside the text and move outward by 0 to 2 pixels, a cycle
				// that repeats every 6 ticks.
				int itemWidthX = 1 + tick / 2 % 3 + widths[curIdx] / 2 + (curIdx == 2 ? font.stringWidth("[\u5f00]") / 2 : 0);
				drawVectorSprite(graphics, borderFrames, x - itemWidthX, y + lineHeight / 2, 2, 0);
				drawVectorSprite(graphics, borderFrames, x + itemWidthX, y + lineHeight / 2, 2, 1);
			}
			
			y += lineHeight;
			row++;
		}
	}
		
	// draw scroll bars & text
	final void drawTextBox(Graphics graphics, int x, int y, int width, int height, String[] text, int offset, int[] sprites)
	{
		// The box fill is drawn first, then the optional portrait, then clipped text on top.
		drawBorderBox(graphics, x, y, width, height, 14926476);
		
		int leftDist = 0; // distance to shift text
		short[] bounds;

		if (sprites != null)
		{
			bounds = new short[] { 0, 0, 0, 0 };
			// Portrait bounds come from its first frame word; drawing at x - left and y - top puts
			// its top-left corner at the box corner, and the text moves right by its width.
			unionBounds(0, 0, sprites[0], bounds, -1);
			
			drawSpriteGroup(graphics, sprites, x - bounds[0], y - bounds[1], frameCounter, -1, null);
			leftDist += bounds[2] - bounds[0];
		}
		
		// The clip keeps long lines inside the box until it is reset below.
		graphics.setClip(x, y, width, height);
		y++;
		
		// Rows that fit in the box; one row is held back for the button row while a dialog with
		// buttons is showing.
		int actualSpace = height / lineHeight;
		
		// space for the button row
		if (textLines != null && (buttonMask & 7) != 0)
		{
			actualSpace--;
		}
		
		int count = 0;
		while (count < actualSpace && count + offset < text.length)
		{
			// A line starting with '#' is drawn without the '#' and pushes itself and the lines
			// after it down by 2 pixels.
			if (text[count + offset].length() > 0 && text[count + offset].charAt(0) == '#')
			{
				y++;
				drawShadowText(text[count + offset].substring(1), x + leftDist + 1, y, graphics, 9527808, 14926476);
				y++;
			}
			else
			{
				drawShadowText(text[count + offset], leftDist + x + 1, y, graphics, 9527808, 14926476);
			}
			
			y += lineHeight;
			count++;
		}
		
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		// Scroll arrows: one shows while lines above are hidden, the other while cursor + 1 <
		// pageCount.
		if (cursor > 0)
		{
			drawVectorSprite(graphics, borderFrames, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
		}
		if (cursor + 1 < pageCount)
		{
			drawVectorSprite(graphics, borderFrames, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
		}
	}
	
	// draws a splash screen
	private void drawSplash(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		String title = getLine(strings[4], 6);
		int titleLen = font.stringWidth(title);
		
		int titleX = screenWidth / 2 - titleLen / 2;
		
		int titleY = screenHeight / 2 - font.getHeight() / 2;
		drawShadowText(getLine(strings[4], 6), titleX, titleY, graphics, 16777215, 0);
		
		drawTag(2, screenHeight - 2, graphics, getLine(strings[5], 4), false, 14546333);
		drawTag(screenWidth - 2, screenHeight - 2, graphics, getLine(strings[5], 5), true, 14546333);
	}
	
	// draws the in-game layer: the open menu, a timed frame or the soft key arrows
	private void drawGame(Graphics graphics)
	{
		// An open menu or a timed frame set replaces the default pair of soft-key arrows.
		if (options != null || timedFrames.size() != 0)
		{
			if (timedFrames.size() == 0)
			{
				drawVectorSprite(graphics, borderFrames, 1, screenHeight - 1, 1, 1);
				
				// The right arrow shows only for menus that can be cancelled.
				if (rightArrowVisible)
				{
					drawVectorSprite(graphics, borderFrames, screenWidth - 1, screenHeight - 1, 1, 2);
				}
				drawMenuList(graphics, options, menuX, menuY, visibleCount, frameCounter);
			}
			else
			{
				drawFrame(graphics, timedFrames, framesLeft);
			}
		}
		else
		{
			drawVectorSprite(graphics, borderFrames, 1, screenHeight - 1, 1, 0);
			drawVectorSprite(graphics, borderFrames, screenWidth - 1, screenHeight - 1, 1, 3);
		}
	}
	
	// draws numeric vector sprites
	protected final void drawDigits(Graphics graphics, int x, int y, String digits, boolean right, short[] bounds)
	{
		int i = 0;
		
		if (right)
		{
			// Right alignment moves the start left by 7 pixels for each character.
			x -= digits.length() * 7;
		}
		
		int[] data = (int[])borderFrames.elementAt(1);
		// Digit sprites are in frame 3, so a frame list with fewer than 4 entries draws nothing.
		if (data.length < 4)
		{
			return;
		}
		
		while (i < digits.length())
		{
			char digitChar;
			int digit = (digitChar = digits.charAt(i)) - '0';
			// Any non-digit character leaves a blank 7 pixel gap.
			if (digit < 0 || digit > 9)
			{
				i++;
				x += 7;
			}
			else
			{
				drawVectorSprite(graphics, borderFrames, x, y, 3, digit);
				x += 7;
				i++;
			}
		}
	}
	
	// sets a colour brightened or darkened by the given amount
	final void setTint(Graphics g, int rgb, int amount)
	{
	    int[] colors = new int[3];
	    	    
	    // Extract the colour components from the RGB value, lowest byte first
	    for (int i = 0; i < 3; i++) 
	    {
	        // Components are read blue first; for example 0x102030 with amount 40 gives blue 88,
	        // green 72 and red 56, each clamped to 0..255.
	        colors[i] = (rgb >> (i * 8)) & 0xFF;
	        colors[i] += amount;
	        colors[i] = Math.min(255, Math.max(0, colors[i]));
	    }
	    
	    // The array order is reversed here because setColor takes red, green, blue.
	    g.setColor(colors[2], colors[1], colors[0]);
	}
	
	// calculates text data for a dialog and runs it
	final int layoutDialog(String text, int flags, int timeout, String[] labels, int[] sprites)
	{
		// The box is 8 pixels narrower than the screen, and the text wraps at 8 pixels less than
		// the box.
		textWidth = (short)(screenWidth - 8);
		
		short[] bounds;
		this.portrait = sprites;
		
		int textLen = textWidth - 8;
		int minHeight = lineHeight * 2;
		
		// A portrait narrows the text area by its width and raises the minimum height to its
		// height.
		if (this.portrait != null)
		{
			bounds = new short[] { 0, 0, 0, 0 };
			unionBounds(0, 0, this.portrait[0], bounds, -1);
			textLen -= bounds[2] - bounds[0];
			minHeight = bounds[3] - bounds[1];
		}
		
		// Bit 0 is OK, bit 1 cancel, bit 2 a right-hand button that returns 4, and bit 3 redraws
		// the map when the dialog closes.
		this.buttonMask = (byte)flags;
		
		textLines = wrapText(text, textLen);
		textHeight = (short)Math.max(textLines.length * lineHeight, minHeight);

		// The button row adds one text row plus 8 pixels.
		if ((buttonMask & 7) != 0)
		{
			textHeight += lineHeight + 8;
		}
		
		if (labels != null)
		{
			// Choice labels are drawn under the text, one row each, and add to the height.
			choices = labels;
			textHeight += labels.length * lineHeight;
		}
		
		// If the box would exceed the screen minus 24, it is capped there, and pageCount counts
		// the overflow rows. For example, a 150 pixel height on a 128 pixel screen with 14 pixel
		// rows gives (150 - 128 + 24) / 14 = 3, plus 2 when buttons exist.
		if (textHeight > screenHeight - 24)
		{
			pageCount = ((textHeight - screenHeight) + 24) / lineHeight;
			textHeight = (short)(screenHeight - 24);
			if ((buttonMask & 7) != 0)
			{
				pageCount += 2;
			}
		}
		else
		{
			pageCount = 0;
		}
		
		int resultCode = 0;
		cursor = 0;
		choice = 0;
		
		// Slide-in from below: the step grows 4, 8, 12 ... pixels per 10 ms frame until the box
		// reaches its target position.
		int yVel = 4;
		textY = screenHeight;
		
		int targetY = screenHeight - textHeight - 4;
		while (textY > targetY)
		{
			textY -= yVel;
			if (textY < targetY)
			{
				textY = (short)targetY;
			}

			yVel += 4;
			refresh();
			pause(10);
		}
		
		int tick = 0;
		resetInput();
		while (resultCode == 0)
		{
			int key;
			if ((key = pollKey()) != 0)
			{
				int relative;
				if (choices != null)
				{
					// we have sub labels, so scroll them
					choice = (byte)updateCursor(choice, choices.length, key, 6);
					
					// With labels and overflow, each key press that leaves more labels below the
					// choice than scroll positions after the cursor moves the scroll down one
					// line.
					if (pageCount > 0)
					{
						// how many lines are left?
						relative = choices.length - choice;
						if (relative > pageCount - cursor)
						{
							cursor++;
						}
					}
				}
				else if (pageCount > 0)
				{
					// all text has to be scrolled
					cursor = updateCursor(cursor, pageCount, key, 2);
				}
				
				switch (key)
				{
				case CANVAS_KEY_SOFT_RIGHT: // cancel
				case CANVAS_KEY_CLEAR:
					// With no button bits either key closes the dialog with 4; with bit 1 cancel
					// returns 2, otherwise bit 2 makes it return 4.
					if ((buttonMask & 7) == 0)
					{
						resultCode = 4;
					}
					
					if ((buttonMask & 2) == 2)
					{
						resultCode = 2;
						break;
					}
					else if ((buttonMask & 4) == 4)
					{
						resultCode = 4;
					}
					
					break;
				case CANVAS_KEY_SELECT: // ok
				case CANVAS_KEY_SOFT_LEFT:
					// OK returns 1 when bit 0 is set, but bit 2 overrides it with 4.
					if ((buttonMask & 7) == 0)
					{
						resultCode = 4;
					}
					
					if ((buttonMask & 1) == 1)
					{
						resultCode = 1;
					}
					
					if ((buttonMask & 4) == 4)
					{
						resultCode = 4;
					}
					
					break;
				}
			}
			refresh();
			pause(50);
			
			tick++;
			frameCounter++;
			// The timeout counts ticks of about 50 ms and closes the dialog with 1 only when bit 2
			// is set or flags are entirely 0.
			if (timeout > 0 && tick > timeout)
			{
				if ((buttonMask & 4) == 4 || buttonMask == 0)
				{
					resultCode = 1;
				}
			}
		}
		
		resetInput();
		this.portrait = null;
		
		if (choices != null)
		{
			// The chosen label index goes into bits 8 and up; for example choice 2 with OK gives
			// 0x201.
			resultCode |= choice << 8;
		}
		
		// Clearing textLines and choices stops paint from drawing the dialog.
		textLines = null;
		choices = null;

		if ((flags & 8) != 0)
		{
			world.dirtyFlags = 127;
			refresh();
		}
		return resultCode;
	}
	
	// pauses the main loop while the canvas is hidden
	protected final void hideNotify()
	{
		// While hidden, the run loop only sleeps and skips game ticks.
		hidden = true;
	}
	
	// canvas key received
	protected final void keyPressed(int keyCode)
	{
		int i;
		// Only the first matching pair is applied.
		if (keyMap != null)
		{
			for (i = 0; i < keyMap.length; i += 2)
			{
				if (keyCode == keyMap[i])
				{
					keyCode = keyMap[i + 1];
					break;
				}
			}
		}
		
		if (screenState == 0)
		{
			// During the title countdown any press cuts the remaining count to 1 and is itself
			// dropped, so the next run iteration reaches the sound question.
			if (frameCounter > 1)
			{
				frameCounter = 1;
				return;
			}
		}
		
		// A repeated event for the key already held changes nothing.
		if (pressedKey != keyCode)
		{
			// The fresh-press flag is set only when no key is held and the release cooldown has
			// expired.
			if (pressedKey == 0 && repeatCooldown <= 0)
			{
				repeatDelay = -1;
			}
			else
			{
				repeatDelay = 0;
			}
			
			pressedKey = keyCode;
			releaseState = 0;
		}
	}
	
	// canvas key finished
	protected final void keyReleased(int keyCode)
	{
		if (pressedKey != 0)
		{
			// The key stays in pressedKey so the next pollKey still reports it once.
			releaseState = -1;
			if (repeatCooldown <= 0)
			{
				// pollKey raises the cooldown to 16 when it consumes the release.
				repeatCooldown = 8;
			}
		}
	}
	
	// reads an object array from the stream
	protected final Object readArray(DataInputStream stream, int dataSize, int type) throws Exception
	{
		int i;
		// A size of 0 or below means the size comes from a short prefix; a prefix of 0 or below
		// returns null, so empty arrays load as null.
		if (dataSize <= 0)
		{
			dataSize = stream.readShort();
		}
		
		if (dataSize <= 0)
		{
			return null;
		}
		
		// Type 0 reads UTF strings, 1 ints, 2 shorts and 3 raw bytes; any other type returns null.
		switch (type)
		{
		case 0: // string array
			String[] strings = new String[dataSize];
			for (i = 0; i < dataSize; i++)
			{
				strings[i] = stream.readUTF();
			}
			return strings;
		case 1: // int array
			int[] integers = new int[dataSize];
			for (i = 0; i < dataSize; i++)
			{
				integers[i] = stream.readInt();
			}
			return integers;
		case 2: // short array
			short[] shorts = new short[dataSize];	
			for (i = 0; i < dataSize; i++)
			{
				shorts[i] = stream.readShort();
			}
			return shorts;
		case 3: // byte array
			byte[] bytes = new byte[dataSize];
			
			stream.read(bytes);
			return bytes;
		}
		
		return null;
	}
		
	// main canvas render loop
	protected final void paint(Graphics graphics)
	{
		String line;
		graphics.setFont(font);
		
		// canvas state variables
		switch (screenState)
		{
		case 0:
		case 1:
		case 100:
			// The backdrop is drawn centred over a fill of one colour in state 0 and black
			// otherwise, and animates with frameCounter.
			if (backdrop.size() > 0)
			{
				graphics.setColor(16777215);
				
				if (screenState != 0)
				{
					graphics.setColor(0);
				}
				
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawVectorSprite(graphics, backdrop, screenWidth / 2, screenHeight / 2, frameCounter, -1);
			}
			
			if (screenState == 100)
			{
				// game is running, render accordingly
				drawGame(graphics);
				break;
			}
			
			if (screenState == 0)
			{
				line = getLine(strings[4], 0);
				line = formatText(line, new String[] { "" + frameCounter });
			}
			else
			{
				line = getLine(strings[4], 1);
			}
			
			drawShadowText(line, 2, screenHeight - lineHeight, graphics, 3166256, 14737632);
			break;
		case 3: // scroll help view
			// Help text scrolls by cursor lines inside a 4 pixel margin.
			drawTextBox(graphics, 4, 4, screenWidth - 8, screenHeight - 8, helpLines, cursor, null);
			drawVectorSprite(graphics, borderFrames, screenWidth - 4, screenHeight - 1, 1, 2);
			break;
		case 4: // scroll picture page
			String[] lines = splitLines(strings[2]);
			
			short[] bounds = new short[] { 0, 0, 0, 0 };
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			spriteBoundsAt(0, 0, pictureFrames, frameCounter, bounds);
			
			// Total height of the picture page; if it fits, the page is centred, otherwise it
			// scrolls up by cursor rows from 2 pixels below the top. For example, 4 + 40 + 5 * 14
			// = 114 on a 128 pixel screen gives y = 7.
			int y = 4 + (bounds[3] - bounds[1]) + lines.length * lineHeight;
			y = y > screenHeight ? (-cursor * lineHeight) + 2 : (screenHeight - y) / 2;
			
			drawVectorSprite(graphics, pictureFrames, screenWidth / 2, y, frameCounter, -1);
			y += bounds[3] - bounds[1] + 2;
			
			graphics.setColor(16777184);
			for (int k = 0; k < lines.length; k++)
			{
				graphics.drawString(lines[k], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
				y += lineHeight;
			}
			
			drawVectorSprite(graphics, borderFrames, screenWidth - 1, screenHeight - 1, 1, 2);
			if (cursor > 0)
			{
				drawVectorSprite(graphics, borderFrames, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
			}
			
			if (cursor + 1 < pageCount)
			{
				drawVectorSprite(graphics, borderFrames, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
			}

			break;
		case 101:
			world.paint(graphics);
			// While the map reports busy and no menu is open, nothing is drawn over the map.
			if (world.isBusy() && options == null)
			{
				break;
			}
			
			drawGame(graphics);
			break;
		case 102:
			// running splash
			drawSplash(graphics);
			break;
		}
		
		// The load progress box is drawn in place of a dialog, and its fill is proportional; for
		// example, a 60 pixel box at 50 percent fills 30 pixels.
		if (loadPercent > 0 && progressEnabled)
		{
			line = getLine(strings[4], 1);
			int boxWidth = font.stringWidth(line) + 4;
			
			int fx = (screenWidth - boxWidth) >> 1;
			int fy = screenHeight - lineHeight - 16;
			
			drawBorderBox(graphics, fx, fy, boxWidth, lineHeight, 14926476);
			graphics.setColor(12308356);
			graphics.fillRect(fx, fy, boxWidth * loadPercent / 100, lineHeight);
			drawShadowText(line, fx + 2, fy + 1, graphics, 9527808, 14926476);
		}
		else if (textLines != null)
		{
			// The dialog is centred horizontally, and textY moves during the slide-in.
			int relative = (screenWidth - textWidth) >> 1;
			int y = textY;
			
			int height = y + textHeight;
			drawTextBox(graphics, relative, y, textWidth, textHeight, textLines, cursor, portrait);
			graphics.setClip(relative, y, textWidth, textHeight);
			
			if (choices != null)
			{
				// Labels start below the wrapped text and stop at the box bottom, where the clip
				// also cuts them.
				y = y + (2 + textLines.length * lineHeight);
				
				relative += textWidth / 2;
				int count = 0;
				while (count < choices.length && y < height)
				{
					int x = font.stringWidth(choices[count]) / 2;
					drawShadowText(choices[count], relative - x, y, graphics, count == choice ? 9568433 : 7340168, 14926476);
					
					if (count == choice)
					{
						drawVectorSprite(graphics, borderFrames, relative - x - 2, y + lineHeight / 2, 2, 0);
						drawVectorSprite(graphics, borderFrames, relative + x + 2, y + lineHeight / 2, 2, 1);
					}
					
					y += lineHeight;
					count++;
				}
			}
			
			y = height - 2;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			
			String[] lines = splitLines(strings[5]);
			
			if ((buttonMask & 7) == 0)
			{
				// Without buttons a blinking down arrow shows in 6 of every 9 frames.
				if ((frameCounter / 3) % 3 != 0)
				{
					drawVectorSprite(graphics, borderFrames, screenWidth - 1, height + 2, 1, 3);
				}
			}
			// Bits 2 and 1 both place their tag at the right edge; if both are set, the cancel tag
			// is drawn on top.
			if ((buttonMask & 4) == 4)
			{
				drawTag(screenWidth - 8, y, graphics, lines[3], true, 14926476);
			}
			
			if ((buttonMask & 2) == 2)
			{
				drawTag(screenWidth - 8, y, graphics, lines[1], true, 14926476);
			}
			
			if ((buttonMask & 1) == 1)
			{
				drawTag(8, y, graphics, lines[0], false, 14926476);
			}
		}
	
		// Stripes of panelSize pixels are drawn every 10 pixels across the screen: direction 1
		// from the top, 3 from the bottom, 0 from the left, and any other value from the right.
		if (transitionDir >= 0)
		{
			// black panels sliding in from the transition side
			int x = 0;
			int y = 0;
			int pos = 0;
			int width = 0;
			int height = 0;
			
			boolean loop = true;
			while (loop)
			{
				switch (transitionDir)
				{
				case 1:
				case 3:
					if (pos + 10 >= screenHeight)
					{
						loop = false;
					}
					
					x = 0;
					y = transitionDir == 1 ? pos : screenHeight - pos - panelSize;
					width = screenWidth;
					height = panelSize;
					break;
				default:
					if (pos + 10 >= screenWidth)
					{
						loop = false;
					}
					
					x = transitionDir == 0 ? pos : screenWidth - pos - panelSize;
					y = 0;
					width = panelSize;
					height = screenHeight;
					break;
				}
				
				graphics.setColor(0);
				graphics.fillRect(x, y, width, height);
				pos += 10;
			}		
		}
	}
	
	// loads a level's resource block into the map
	final boolean loadLevelData(int idx, GameMap map, boolean keepRef)
	{
		// Previous level data is released even when the new index is invalid.
		releaseLevelData(map);
		// Without a level table, or with an index out of range, the call returns false and loads
		// nothing.
		if (resourceOffsets[5] == null || idx < 0 || idx >= resourceOffsets[5].length)
		{
			return false;
		}
		
		// open the file
		DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(resourceData));
		try
		{
			try
			{
				dataStream.skip(resourceOffsets[5][idx]);
				
				// read image ids
				dataStream.readUTF();
				map.imageIds = (short[])readArray(dataStream, 0, 2);
				
				// Object names and frames read here become entry 0 of the text and action tables.
				String[] objects = (String[])readArray(dataStream, 0, 0);
				int[] objFrames = (int[])readArray(dataStream, 0, 1);
				
				// read layout bytes and parameters
				map.layout = new byte[12];
				dataStream.read(map.layout);
				// Exactly 5 ints are read, with no length prefix.
				map.cellMasks = (int[])readArray(dataStream, 5, 1);

				// read point pairs
				int length = dataStream.readShort();
				if (length > 0)
				{
					map.tileFrames = (short[])readArray(dataStream, length * 2, 2);
				}
				
				// read the two byte layers
				for (int k = 0; k < 2; k++)
				{
					length = dataStream.readShort();
					map.tileSets[k] = new byte[length];
					dataStream.read(map.tileSets[k]);
				}
				
				// read text groups
				length = dataStream.readShort();
				
				// string arrays
				map.textTables = new String[length + 1][];
				map.actionTables = new int[length + 1][];
				map.textTables[0] = objects;
				map.actionTables[0] = objFrames;
				
				for (int k = 0; k < length; k++)
				{
					map.textTables[k + 1] = (String[])readArray(dataStream, 0, 0);
					map.actionTables[k + 1] = (int[])readArray(dataStream, 0, 1);
				}
				
				// tile count
				int tCountX = dataStream.readByte();
				int tCountY = dataStream.readByte();
				
				// read tiling matrix (y, x)
				map.cellGrid = new int[tCountY][];
				
				for (int k = 0; k < tCountY; k++)
				{
					map.cellGrid[k] = (int[])readArray(dataStream, tCountX, 1);
				}
				// Extent sums: with tCountX 10, tCountY 8 and layout bytes 6 to 9 equal to 16, 0,
				// 16, 0, slot 8 is 160 and slot 9 is 128.
				map.viewState[8] = (short)(tCountX * map.layout[6] + tCountY * map.layout[9]);
				map.viewState[9] = (short)(tCountY * map.layout[8] + tCountX * map.layout[7]);
				map.viewState[10] = (short)tCountX;
				map.viewState[11] = (short)tCountY;
			}
			catch (Exception exception)
			{
			}
			
			// close
			dataStream.close();

			// update references
			updateImageRefs(map.imageIds, keepRef ? 3 : 1);
		}
		catch (Exception exception)
		{
		}
		
		// Any valid index returns true, even if reading stopped partway.
		return true;
	}
	
	// loads a frame set into a vector
	final boolean loadFrame(int index, Vector vector, boolean keepRef)
	{
		// Old contents are released first with a decrement only, so images shared with the new set
		// come back up before the load pass and are not freed.
		releaseVector(vector);
		
		short[] partSet = null;
		DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(resourceData)); 
		try
		{
			try
			{
				// A frame set record is the image id shorts followed by the frame word ints,
				// stored as Vector elements 0 and 1.
				dataStream.skip(resourceOffsets[4][index]);
				partSet = (short[])readArray(dataStream, 0, 2);
				int[] animSet = (int[])readArray(dataStream, 0, 1);
				
				vector.addElement(partSet);
				vector.addElement(animSet);
			}
			catch (Exception error)
			{
			}
			
			// close and update
			dataStream.close();
			// keepRef true counts the new ids and loads or frees images; false only counts them.
			updateImageRefs(partSet, keepRef ? 3 : 1);
		}
		catch (Exception error)
		{
		}
		
		// The result is true in every case, including a failed read.
		return true;
	}
			
	// update image refcount
	final void updateImageRefs(short[] imageIds, int settings)
	{
		int k;
		// set reference counts
		if (imageIds != null)
		{
			for (k = 0; k < imageIds.length; k++)
			{
				short imageId;
				// Ids outside the image table are ignored.
				if ((imageId = imageIds[k]) >= 0 && imageId < images.length)
				{
					// Bit 1 of settings increments each listed image's count, otherwise it
					// decrements. Bit 2 then frees images with a count of 0 or less and loads any
					// counted image not yet loaded. loadFrame and loadLevelData pass 3 (count and
					// load) or 1 (count only); releases pass 0.
					if ((settings & 1) != 0)
					{
						refCounts[imageId]++;
					}
					else
					{
						refCounts[imageId]--;
					}
				}
			}
		}
		
		// loading images?
		if ((settings & 2) != 0)
		{
			// Images whose count is 0 or below are freed, and those still counted but not loaded
			// are tallied for loading.
			int totalCount = 0;
			for (k = 0; k < refCounts.length; k++)
			{
				if (refCounts[k] <= 0)
				{
					// no more references
					images[k] = null;
				}
				else
				{
					if (images[k] == null)
					{
						// not loaded
						totalCount++;
					}
				}
			}
			
			if (totalCount > 0)
			{
				// The progress bar is shown only after the title countdown state.
				if (screenState >= 1)
				{
					loadPercent = 10;
					refresh();
				}

				int currentCount = 0;
				try
				{
					short subImageLen;
					// The image resource stores each image as a short length and its bytes, and
					// resourceOffsets[3] gives each image's start; the loop walks it in order,
					// reading loaded images and skipping the others by the offset difference.
					InputStream imageStream = getClass().getResourceAsStream(imageResourcePath);
					DataInputStream stream = new DataInputStream(imageStream);
					
					stream.skipBytes(resourceOffsets[3][0]);
					for (k = 0; k < refCounts.length; k++)
					{
						if (refCounts[k] > 0 && images[k] == null)
						{
							// load image
							byte[] imageData = new byte[subImageLen = stream.readShort()];
							stream.readFully(imageData);
							images[k] = Image.createImage(imageData, 0, subImageLen);
							currentCount++;
							
							if (screenState >= 1)
							{
								// For example, 2 of 4 images loaded gives 10 + 45 = 55 percent.
								loadPercent = (byte)(10 + (90 * currentCount / totalCount));
								refresh();
							}
						}
						else
						{
							// skip this image
							if (k + 1 < refCounts.length)
							{
								stream.skipBytes(resourceOffsets[3][k + 1] - resourceOffsets[3][k]);
							}
						}
					}
					
					// -1 hides the bar in paint.
					if (loadPercent >= 0)
					{
						loadPercent = -1;
						refresh();		
					}
					
					stream.close();
				}
				catch (Exception error)
				{
				}
			}
		}
	}
			
	// main canvas loop
	public final void run()
	{
		// display title
		frameCounter = 10;
		while (frameCounter > 0)
		{
			frameCounter--;
			if (frameCounter <= 0)
			{
				screenState = 102;
				askSound();
				loadFrame(1, backdrop, true);
				screenState = 1;
			}
			
			// slow engine to display logos and stuff
			pause(500);
			refresh();
		}
		
		// load border sprites
		loadFrame(2, borderFrames, true);
		// Help text is wrapped once to the screen width minus 8, and the raw string is dropped.
		helpLines = wrapText(strings[3], screenWidth - 8);
		strings[3] = null;
		
		// The map gets the number of levels, or 0 when the blob has no level table.
		world = new GameMap(this, resourceOffsets[5] == null ? 0 : resourceOffsets[5].length);
		screenState = 100;
		refresh();
		
		try
		{
			long oldTime = System.currentTimeMillis();
			long newTime;
			
			while (!exitRequested)
			{
				if (hidden)
				{
					// app inactive, sleep more
					pause(50);
				}
				else
				{
					switch (screenState)
					{
					case 100: // canvas (start menu)
						// show initial menu
						handleAction(runListMenu(splitLines(strings[0]), 3, -1, screenHeight - lineHeight * 3 - 10, false, true));
						resetInput();
						break;
					case 101: // main loop
						// process user commands
						int key = pollKey();
						
						// leave game?
						if (world.tick(key))
						{
							screenState = 100;
							loadFrame(1, backdrop, true);
							break;
						}
						
						// do input
						if (key != 0 && world.isBusy() == false)
						{
							switch (key)
							{
							// Key code -9 and the left soft key both open the in-game menu.
							case -9:
							case CANVAS_KEY_SOFT_LEFT:
								world.playMusic(-1);
								// The in-game menu can be cancelled, and music is switched around
								// it.
								handleAction(runListMenu(splitLines(strings[1]), 0, -1, -1, true, false));
								resetInput();
								world.playMusic(0);
								break;
							}
						}
						break;
					}
				}
				
				// keep a frame time of at least 50 ms
				if ((newTime = System.currentTimeMillis()) - oldTime < 50)
				{
					Thread.sleep(50 - (newTime - oldTime));
				}
				
				oldTime = System.currentTimeMillis();
				frameCounter++;
			}
		}
		catch (Exception error)
		{
			// Any exception ends the loop and with it the thread.
			error.printStackTrace();
		}
	}
	
	// splits a string into lines
	final String[] splitLines(String text)
	{
		Vector vector = new Vector();
		int pos;
		// A newline at position 0 stops splitting, so "\nA" yields one element; an empty string
		// yields one empty element.
		while ((pos = text.indexOf('\n')) > 0)
		{
			vector.addElement(text.substring(0, pos));
			text = text.substring(pos + 1);
		}
		
		vector.addElement(text);
		String[] split = new String[vector.size()];
		
		for (int k = 0; k < vector.size(); k++)
		{
			split[k] = (String)vector.elementAt(k);
		}
		vector.removeAllElements();
		return split;
	}
	
	// slides transition effect
	final void runTransition(int count)
	{	
		// Each call picks a random direction for the panels.
		transitionDir = (byte)world.randomInt(4);
		
		// A positive count shrinks the panels from 9 by count per frame to reveal the screen and
		// then stops the overlay; for example, 3 gives sizes 9, 6, 3 and 0.
		if (count > 0)
		{
			panelSize = 9;
			while (panelSize >= 0)
			{
				world.dirtyFlags = 127;
				refresh();
				pause(10);
				panelSize -= count;
			}
			
			transitionDir = -1;
			world.dirtyFlags = 127;
		}
		else
		{
			// A negative count grows the panels from 1 until they pass 10, and the overlay stays
			// on, keeping the screen black until a positive call.
			panelSize = 1;
			while (panelSize <= 10)
			{
				refresh();
				pause(10);
				panelSize -= count;
			}
		}
	}
	
	// updates cursor position
	static final int updateCursor(int index, int length, int key, int direction)
	{
		// Direction bit 1 enables left/right, bit 2 up/down and bit 4 wrapping; for example, with
		// length 3, index 2 and down, 6 gives 0 but 2 keeps 2.
		if ((key == CANVAS_KEY_DPAD_DOWN && (direction & 2) != 0) || (key == CANVAS_KEY_DPAD_RIGHT && (direction & 1) != 0))
		{
			if (index + 1 < length)
			{
				// move down
				index++;
			}
			else
			{
				// loop to top?
				if ((direction & 4) != 0)
				{
					index = 0;
				}
			}
		}
		
		if ((key == CANVAS_KEY_DPAD_UP && (direction & 2) != 0) || (key == CANVAS_KEY_DPAD_LEFT && (direction & 1) != 0))
		{
			if (index > 0)
			{
				// move up
				index--;
			}
			else
			{
				// loop to bottom?
				if ((direction & 4) != 0)
				{
					// With wrapping and a length of 0 this yields -1.
					index = length - 1;
				}
			}
		}
		
		return index;
	}
	
	// displays a modal text
	private void runModal(int lines, byte prevState)
	{
		// lines is both the scroll limit and the pageCount paint uses for its arrows.
		pageCount = (short)lines;
		cursor = 0;
		
		boolean loop = true;
		frameCounter = 0;
		
		refresh();
		while (loop)
		{
			int key;
			if ((key = pollKey()) != 0)
			{
				// The cursor moves without wrapping over lines scroll positions. Select or
				// either back key restores the previous screen state.
				int newLine = updateCursor(cursor, lines, key, 2);
				cursor = newLine; // update cursor
				
				switch (key)
				{
				case CANVAS_KEY_SELECT: // dismiss modal screen
				case CANVAS_KEY_SOFT_RIGHT:
				case CANVAS_KEY_CLEAR:
					loop = false;
					screenState = prevState;
					
					resetInput();
					world.dirtyFlags = 127;
					break;
				}
				
				// The page is redrawn only after a key, since cursor changes only then.
				refresh();
			}
			
			frameCounter++;
			pause(50);
		}
	}
	
	// shows a menu
	final int runDialog(String intro, String[] items)
	{
		int result;
		// Flags 11 give OK and cancel buttons; only OK returns the chosen label index from bits 8
		// and up, and anything else returns -1.
		if (((result = layoutDialog(intro, 11, 0, items, null)) & 0xFF) != 1)
		{
			return -1;
		}
		
		return result >> 8;
	}
	
	// waits for a soft key that sets the sound on or off
	private void askSound()
	{
		boolean loop = true;
		while (loop)
		{
			switch (pollKey())
			{
			// The right soft key turns the sound off and Select or the left soft key turns it on.
			case CANVAS_KEY_SOFT_RIGHT:
				// Off
				soundOn = false;
				return;
			case CANVAS_KEY_SOFT_LEFT:
			case CANVAS_KEY_SELECT:
				// On
				soundOn = true;
				return;
			default:
				// The splash is redrawn every 50 ms while waiting for a key.
				pause(50);
				refresh();
				break;
			}
		}
	}
	
	// resumes the main loop and forces a full redraw
	protected final void showNotify()
	{
		hidden = false;
		// world is null until run has created it.
		if (world != null)
		{
			world.dirtyFlags = 127;
		}
	}
	
	// sleeps the thread
	final void pause(int time)
	{
		try
		{
			// An interrupted sleep just ends early.
			Thread.sleep(time);
		}
		catch (Exception exception)
		{
		}
	}
	
	// split lines with word delimiters
	final String[] wrapText(String text, int width)
	{
		Vector vector = new Vector();
		
		int textLen = text.length();
		char c;
		String prev = "";
		
		for (int k = 0; k < textLen; k++)
		{
			String curString;
			// A newline always ends a line, even an empty one.
			if ((c = text.charAt(k)) == '\n')
			{
				// line break
				vector.addElement(prev);
				prev = "";
			}
			else if (font.stringWidth(curString = prev + c) > width)
			{
				// Characters A to z count as word characters. On overflow the loop backs up over
				// the trailing word and its separator, and the next line starts with that
				// separator. For example, "go home" split at the 'e' gives "go" and " home".
				// A word that fills the line from its start is cut at the overflow instead.
				if (c >= 'A' && c <= 'z')
				{
					int backtrack = 0;
					do
					{
						k--; // backtrack
						c = text.charAt(k);
						backtrack++;
					}while (c >= 'A' && c <= 'z' && backtrack < prev.length()); // skip back to the start of the word
					if (backtrack < prev.length())
					{
						prev = prev.substring(0, prev.length() - backtrack); // cut off
					}
					else
					{
						k += backtrack; // no separator inside the line: go back to the overflow
						c = text.charAt(k);
					}
				}
				
				// line is full
				vector.addElement(prev);
				prev = "" + c; // start the next line
			}
			else
			{
				prev = curString;
			}
		}
		
		// A trailing empty line is dropped.
		if (prev.length() > 0)
		{
			vector.addElement(prev);
		}
		
		String[] array = new String[vector.size()];
		for (int k = 0; k < vector.size(); k++)
		{
			array[k] = (String)vector.elementAt(k);
		}
		
		vector.removeAllElements();
		return array;
	}
	
	// releases the level data held by the map
	final void releaseLevelData(GameMap map)
	{
		// Image ids are only decremented here; the images themselves are freed by the next call
		// that loads.
		map.sprites.removeAllElements();
		map.sortedSprites.removeAllElements();
		
		// reset visual parts
		updateImageRefs(map.imageIds, 0);
		
		map.imageIds = null;
		map.layout = null;
		map.cellMasks = null;
		map.tileFrames = null;
		map.textTables = null;
		map.actionTables = null;
		map.cellGrid = null;
	}
	
	// frees up memory used by a vector
	final void releaseVector(Vector vector)
	{
		if (vector.size() > 0)
		{
			// Element 0 holds the image ids; the decrement does not free images until a later load
			// pass.
			updateImageRefs((short[])vector.elementAt(0), 0);
		}
		vector.removeAllElements();
	}
	
	// calculates the bounds of a sprite or of a sprite group
	final void unionBounds(int x, int y, int frameSet, short[] bounds, int offset)
	{
		// A frame word without the top bit is itself one placement word.
		int[] sprites = new int[] { frameSet };
		short[] subBounds = new short[] { 0, 0, 0, 0 };
		
		boolean boundsSet = false;
		if (frameSet >> 31 != 0)
		{
			// this is a vector group
			sprites = composites[frameSet & Integer.MAX_VALUE];
		}
		
		// An empty placement list leaves bounds unchanged.
		if (sprites.length <= 0)
		{
			return;
		}
		
		for (int k = 0; k < sprites.length; k++)
		{
			// A negative offset joins all placements; otherwise only placement offset is measured.
			if (offset < 0 || k == offset)
			{
				// For example, word 0x005829FD decodes to sprite 5 at x 522 - 512 = 10 and y 509 -
				// 512 = -3.
				int sprite = sprites[k] >> 20 & 0x7FF;
				int spriteX = (sprites[k] >> 10 & 0x3FF) - 512;
				int spriteY = (sprites[k] & 0x3FF) - 512;
				if (boundsSet == false)
				{
					spriteBounds(x + spriteX, y + spriteY, sprite, bounds);
					boundsSet = true;
				}
				else
				{
					spriteBounds(x + spriteX, y + spriteY, sprite, subBounds);
					if (bounds[0] > subBounds[0])
					{
						bounds[0] = subBounds[0];
					}
					
					if (bounds[1] > subBounds[1])
					{
						bounds[1] = subBounds[1];
					}
					
					if (bounds[2] < subBounds[2])
					{
						bounds[2] = subBounds[2];
					}
					
					if (bounds[3] < subBounds[3])
					{
						bounds[3] = subBounds[3];
					}
				}
			}
		}
	}
	
	// returns the actual size of a sprite
	final void spriteBounds(int x, int y, int frameSet, short[] bounds)
	{
		// bounds is filled as left, top, right, bottom around the centre x, y; for example, a 20
		// by 11 sprite at (50, 40) gives 40, 35, 60, 46.
		frameSet <<= 1;
		
		// Width and height are taken as stored, without the swap drawSprite applies for rotated
		// transforms.
		int sprWidth = (spriteData[frameSet + 1] >> 12) & 4095;
		int sprHeight = (spriteData[frameSet + 1]) & 4095;
		
		bounds[0] = (short)(x - (sprWidth >> 1));
		bounds[1] = (short)(y - (sprHeight >> 1));
		bounds[2] = (short)(bounds[0] + sprWidth);
		bounds[3] = (short)(bounds[1] + sprHeight);
	}
	
	// gets bounds for a sprite in a vector
	final void spriteBoundsAt(int x, int y, Vector vector, int offset, short[] bounds)
	{
		// A Vector without frame words leaves bounds unchanged.
		if (vector.size() < 2)
		{
			return;
		}
		
		int[] vecData = (int[])vector.elementAt(1);
		unionBounds(x, y, vecData[offset % vecData.length], bounds, -1);
	}
	
	// returns a key if available
	protected final int pollKey()
	{
		int key = 0;
		if (repeatCooldown > 0)
		{
			repeatCooldown--;
		}
		
		// keypress on queue
		if (repeatDelay > 0)
		{
			repeatDelay--;
			// While the delay runs, each poll returns -1000, which matches no key case but is
			// nonzero.
			key = -1000;
		}
		else if (pressedKey != 0)
		{
			key = pressedKey;
			// A fresh press is reported once, then 4 polls of -1000, then the key on every poll
			// while it is held.
			if (repeatDelay < 0)
			{
				repeatDelay = 4;
			}
		}
		
		// A pending release clears the key after it has been reported this poll and starts a 16
		// poll cooldown.
		if (releaseState != 0)
		{
			releaseState = 0;
			pressedKey = 0;
			repeatDelay = 0;
			repeatCooldown = 16;
		}
		
		return key;
	}
	
	// measures each string and returns the widest
	final int measureWidths(String[] strings, int[] widths)
	{
		// A null array returns 0 and leaves widths untouched.
		if (strings == null)
		{
			return 0;
		}
		
		int maxWidth = 0;
		// strings must have at least one element. When widths is given, it receives each width.
		int curStringWidth = font.stringWidth(strings[0]);
		
		if (widths != null)
		{
			widths[0] = curStringWidth;
		}
		
		maxWidth = curStringWidth;
		for (int k = 1; k < strings.length; k++)
		{
			curStringWidth = font.stringWidth(strings[k]);
			if (widths != null)
			{
				widths[k] = curStringWidth;
			}
			
			if (maxWidth < curStringWidth)
			{
				maxWidth = curStringWidth;
			}
		}
		
		return maxWidth;
	}

	// runs a standard in-game menu 
	final int runListMenu(String[] items, int maxVisibleItems, int x, int y, boolean rightArrow, boolean animate)
	{
		// The visible row count is capped at the number of items.
		if (maxVisibleItems > items.length)
		{
			maxVisibleItems = items.length;
		}
		
		rightArrowVisible = rightArrow;
		options = items;
		cursor = 0;
		frameCounter = 0;
		visibleCount = (byte)maxVisibleItems;
		
		menuX = x;
		menuY = y;
		world.dirtyFlags = 0;
		resetInput();
		refresh();
		
		boolean loop = true;
		while (loop)
		{
			if (animate)
			{
				// When animated, music cue 0 is requested every tick.
				world.playMusic(0);
			}
			
			frameCounter++;
			
			int key;
			if ((key = pollKey()) != 0)
			{
				// Direction 7 lets both axes move the cursor, with wrapping.
				cursor = updateCursor(cursor, options.length, key, 7);
				switch (key)
				{
				case CANVAS_KEY_SOFT_RIGHT: // cancel
				case CANVAS_KEY_CLEAR:
					// Cancel works only when the right arrow is shown; it sets -1 and falls
					// through to close the menu.
					if (rightArrowVisible)
					{
						cursor = -1;
					}
					else
					{
						break;
					}
				case CANVAS_KEY_SELECT: // ok
				case CANVAS_KEY_SOFT_LEFT:
					loop = false;
					break;
				}
				
				// Input is cleared after every key, so a held key moves the cursor only once.
				resetInput();
			}
			
			if (loop)
			{
				refresh();
				
				// sleep
				pause(50);
			}
		}
		
		resetInput();
		options = null;
		
		world.dirtyFlags = 0;
		if (screenState != 100)
		{
			refresh();
		}
		
		world.playMusic(-1);
		// Returns the selected index, or -1 when cancelled.
		return cursor;
	}
	
	// returns a label by index
	final String getLabel(int offset, int lineOffset)
	{
		// An offset outside the string table returns null, and a negative line index returns the
		// whole string.
		if (offset < 0 || offset >= strings.length)
		{
			return null;
		}
		
		if (lineOffset < 0)
		{
			return strings[offset];
		}
		
		return getLine(strings[offset], lineOffset);
	}
	
	// returns one line of a multi-line string
	final String getLine(String text, int index)
	{
		String line;
		
		int idx = 0;
		while (text.length() > 0)
		{
			// For example, "a\nb\nc" with index 1 returns "b"; a negative index returns the first
			// line, and empty text returns "".
			if ((idx = text.indexOf('\n')) < 0)
			{
				// last line
				line = text;
				text = "";
			}
			else
			{
				line = text.substring(0, idx);
				text = text.substring(idx + 1);
			}
			
			// An index past the last line returns "".
			if (index <= 0)
			{
				return line;
			}
			
			index--;
		}
		
		return "";
	}
	
	// clips the second rectangle to the first; false if they don't overlap
	static final boolean intersects(short[] a, short[] b)
	{
		// b is clipped in place; for example, a = {0, 0, 100, 100} and b = {90, -5, 120, 10} leave
		// b = {90, 0, 100, 10} and return true.
		b[0] = (short)Math.max(a[0], b[0]);
		b[2] = (short)Math.min(a[2], b[2]);
		if (b[2] <= b[0])
		{
			// On this early return only the x edges of b have been changed.
			return false;
		}
		
		// y intersect
		b[1] = (short)Math.max(a[1], b[1]);
		b[3] = (short)Math.min(a[3], b[3]);
		if (b[3] <= b[1])
		{
			// no intersection
			return false;
		}
		
		return true;
	}
	
	// draws a standard filled frame
	protected final void drawBorderBox(Graphics graphics, int x, int y, int width, int height, int background)
	{
		graphics.setColor(background);
		graphics.fillRect(x, y, width, height);
		
		// Frame 0 of the border set holds corners 0 to 3 and edge pieces 4 to 7.
		drawVectorSprite(graphics, borderFrames, x, y, 0, 0);
		drawVectorSprite(graphics, borderFrames, x + width, y, 0, 1);
		drawVectorSprite(graphics, borderFrames, x + width, y + height, 0, 2);
		drawVectorSprite(graphics, borderFrames, x, y + height, 0, 3);
		
		int dist = 10;
		// Top and bottom pieces repeat every 10 pixels and side pieces every 8; the bottom and
		// right pieces are placed 4 pixels further out.
		while (dist < width - 10)
		{
			drawVectorSprite(graphics, borderFrames, x + dist, y, 0, 4);
			drawVectorSprite(graphics, borderFrames, x + dist, y + height + 4, 0, 6);
			dist += 10;
		}
		
		dist = 8;
		while (dist < height - 8)
		{
			drawVectorSprite(graphics, borderFrames, x, y + dist, 0, 5);
			drawVectorSprite(graphics, borderFrames, x + width + 4, y + dist, 0, 7);
			dist += 8;
		}
	}
	
	// draws a group of sprites from a frame
	final void drawSpriteGroup(Graphics graphics, int[] frameSet, int x, int y, int frameIdx, int offset, short[] clip)
	{
		int[] sprSub;
		int idx = 0;
		int sprIdx = 0;
		
		// The frame index wraps to the frame count.
		frameIdx = frameIdx % frameSet.length;
		
		sprSub = new int[] { frameSet[frameIdx] };
		// A top bit in the frame word selects a composite placement list.
		if (sprSub[0] >> 31 != 0)
		{
			sprSub = composites[sprSub[0] & Integer.MAX_VALUE];
		}
		
		while (idx < sprSub.length)
		{
			// A non-negative offset draws only that one placement.
			if (offset >= 0 && idx != offset)
			{
				idx++;
			}
			else
			{
				sprIdx = sprSub[idx] >> 20 & 0x7FF;
				int sprX = (sprSub[idx] >> 10 & 0x3FF) - 512;
				int sprY = (sprSub[idx] & 0x3FF) - 512;
				drawSprite(graphics, sprIdx, x + sprX, y + sprY, clip, 0);
				idx++;
			}
		}
	}
	
	// draws a sprite from file
	final void drawSprite(Graphics graphics, int sprIdx, int x, int y, short[] clip, int flip)
	{
		// Each sprite takes two ints in spriteData.
		sprIdx <<= 1;
		Image sprImage = images[spriteData[sprIdx] >> 24 & 255];
		
		// flip shifts the source x by that many pixels.
		int sprX = (spriteData[sprIdx] >> 12 & 0xFFF) - 2048 + flip;
		int sprY = (spriteData[sprIdx] & 0xFFF) - 2048;
		int transform = spriteData[sprIdx + 1] >> 24 & 0xFF;
		int sprWidth = spriteData[sprIdx + 1] >> 12 & 0xFFF;
		int sprHeight = spriteData[sprIdx + 1] & 0xFFF;
		
		// A sprite whose image is not loaded is skipped.
		if (sprImage == null)
		{
			return;
		}
		
		// switch order due to directgraphics
		if (transform == 1 || transform == 3)
		{
			int temp = sprWidth;
			sprWidth = sprHeight;
			sprHeight = temp;
		}
		
		// Sprites are centred on x, y.
		int newX = x - (sprWidth >> 1);
		int newY = y - (sprHeight >> 1);
		
		int left = newX;
		int top = newY;
		
		// the visible rectangle
		int right = left + sprWidth;
		int bottom = top + sprHeight;
		
		// The clip rectangle is given as left, top, right, bottom.
		if (clip != null)
		{
			if (left < clip[0])
			{
				left = clip[0];
			}
			
			if (top < clip[1])
			{
				top = clip[1];
			}
			
			if (right > clip[2])
			{
				right = clip[2];
			}
			
			if (bottom > clip[3])
			{
				bottom = clip[3];
			}
		}
		
		if (right <= left || bottom <= top)
		{
			return;
		}
		
		if (left >= screenWidth || top >= screenHeight)
		{
			return;
		}
		
		if (right <= 0 || bottom <= 0)
		{
			return;
		}
		
		// draw the image on screen
		graphics.setClip(left, top, right - left, bottom - top);
		DirectGraphics directGraphics = null;
		
		if (transform != 0)
		{
			// The Nokia DirectGraphics is fetched only when a rotation or flip is needed.
			directGraphics = DirectUtils.getDirectGraphics(graphics);
		}
		
		switch (transform)
		{
		case 0:
			graphics.drawImage(sprImage, newX - sprX, newY - sprY, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			// Each rotation or flip measures the source offset from the image edges that end up at
			// top-left after the transform.
			directGraphics.drawImage(sprImage, newX - sprY, newY - (sprImage.getWidth() - sprX - sprHeight), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
			break;
		case 2:
			directGraphics.drawImage(sprImage, newX - (sprImage.getWidth() - sprX - sprWidth), newY - (sprImage.getHeight() - sprY - sprHeight), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
			break;
		case 3:
			directGraphics.drawImage(sprImage, newX - (sprImage.getHeight() - sprY - sprWidth), newY - sprX, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
			break;
		case 4:
			directGraphics.drawImage(sprImage, newX - (sprImage.getWidth() - sprX - sprWidth), newY - sprY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			break;
		case 5:
			directGraphics.drawImage(sprImage, newX - sprX, newY - (sprImage.getHeight() - sprY - sprHeight), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
			break;
		// Transforms above 5 draw nothing.
		default:
			break;
		}
		
		// The full-screen clip is restored for the next draw.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	// draws a bevelled panel
	final void drawPanel(int x, int y, int width, int height, Graphics graphics, int blendFlags, int rgb)
	{
		// Bit 0 draws a raised panel with a lighter top-left and darker bottom-right edge, and bit
		// 1 adds a darker outline; without bit 0 the panel is sunken, with a fixed fill and the
		// bevel colours reversed.
		if ((blendFlags & 0x01) != 0)
		{
			if ((blendFlags & 0x02) != 0)
			{
				setTint(graphics, rgb, -120);	
				graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
			}
			
			graphics.setColor(rgb);
			graphics.fillRect(x, y, width, height);
			
			setTint(graphics, rgb, 40);
			graphics.fillRect(x, y + 1, 1, height - 2);
			graphics.fillRect(x + 1, y, width - 2, 1);
			
			setTint(graphics, rgb, -60);
			graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
			graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
		}
		else
		{
			graphics.setColor(12079);
			graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
			
			setTint(graphics, rgb, -60);
			graphics.fillRect(x, y + 1, 1, height - 2);
			graphics.fillRect(x + 1, y, width - 2, 1);
			
			setTint(graphics, rgb, 40);
			graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
			graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
		}
	}
	
	// draws a labelled tag above the given point
	final void drawTag(int x, int y, Graphics graphics, String message, boolean alignRight, int rgb)
	{
		// The tag is anchored at its bottom edge, and with alignRight at its right edge; for
		// example, a 30 pixel message at x 120 gives a 38 pixel box starting at 82.
		int boxWidth = font.stringWidth(message) + 8;
		int boxHeight = lineHeight + 4;
		
		if (alignRight)
		{
			x -= boxWidth;
		}
		
		y = y - boxHeight;
		drawPanel(x, y, boxWidth, boxHeight, graphics, 0x01 | 0x02, rgb);
		drawShadowText(message, x + 4, y + 3, graphics, 9527808, 14926476);
	}
	
	// replaces %0..%9 with the given arguments
	final String formatText(String text, String[] arguments)
	{
		String result = "";
		
		int argIdx, textLen;
		textLen = text.length();
		
		for (int k = 0; k < textLen; k++)
		{
			char c;
			// "%" followed by a digit is replaced by that argument or dropped if it is missing;
			// any other character after "%" is kept without the "%". For example, "Lv %0!" with
			// {"3"} gives "Lv 3!".
			if ((c = text.charAt(k)) != '%')
			{
				// not an argument
				result += c;
			}
			else if ((c = text.charAt(++k)) >= '0' && c <= '9')
			{
				if ((argIdx = c - '0') < arguments.length && arguments[argIdx] != null)
				{
					result += arguments[argIdx];
				}
			}
			else
			{
				// invalid digit
				result += c;
			}
		}
		
		return result;
	}
	
	// draws a vector sprite
	final void drawVectorSprite(Graphics graphics, Vector vector, int x, int y, int frameIdx, int spriteIdx)
	{
		if (vector.size() < 2)
		{
			return;
		}
		
		// Element 1 holds the frame words, and a spriteIdx of -1 draws every placement of the
		// frame.
		int[] frameSet = (int[])vector.elementAt(1);
		drawSpriteGroup(graphics, frameSet, x, y, frameIdx, spriteIdx, null);
	}
	
	// draws to screen
	final void refresh()
	{
		repaint();
		// serviceRepaints waits until paint has run, so state changed after refresh does not show
		// in that frame.
		serviceRepaints();
	}
	
	protected final void writeArray(DataOutputStream stream, Object target, int type) throws Exception
	{
		int i;
		// Null and empty arrays both write a 0 prefix, and readArray returns null for both.
		if (target == null)
		{
			stream.writeShort(0);
			return;
		}
		
		switch (type)
		{
		case 0: // string array
			String[] strings = (String[])target;
			stream.writeShort(strings.length);
			
			for (i = 0; i < strings.length; i++)
			{
				stream.writeUTF(strings[i]);
			}
			break;
		case 1: // int array
			int[] integers = (int[])target;
			stream.writeShort(integers.length);
			for (i = 0; i < integers.length; i++)
			{
				stream.writeInt(integers[i]);
			}
			break;
		case 2: // short array
			short[] shorts = (short[])target;
			stream.writeShort(shorts.length);
			for (i = 0; i < shorts.length; i++)
			{
				stream.writeShort(shorts[i]);
			}
			break;
		case 3: // byte array
			byte[] bytes = (byte[])target;
			stream.writeShort(bytes.length);
			stream.write(bytes);
			break;
		}
	}
	
	/**
	 * Loaded only during runTimedMenu and emptied afterwards.
	 */
	Vector timedFrames;
	
	/**
	 * Remaining playback ticks, read by drawGame to choose the frame.
	 */
	short framesLeft;
	
	/**
	 * Scroll positions for dialogs and modal pages; 0 means no scrolling.
	 */
	private int pageCount;
	private String imageResourcePath = "/resimg.png";
	
	/**
	 * Also enables the cancel keys in runListMenu.
	 */
	private boolean rightArrowVisible;
	
	/**
	 * One count per image, adjusted by updateImageRefs.
	 */
	private byte[] refCounts;
	/**
	 * paint draws the progress bar only while this is true.
	 */
	private boolean progressEnabled = true;

	/**
	 * Ends the run loop when set.
	 */
	private boolean exitRequested;
	private boolean hidden;
	// dialog state
	private byte buttonMask;
	/**
	 * Selected label in layoutDialog, packed into bits 8 and up of its result.
	 */
	private byte choice;
	private byte[] keyMap = null;
	/**
	 * Stripe thickness for the transition overlay, changed each frame by runTransition.
	 */
	private byte panelSize;
	/**
	 * Sprite frame words drawn at the left of the dialog text; null means no portrait.
	 */
	private int[] portrait;

	private byte transitionDir;
	
	/**
	 * Dialog box size and vertical position, set by layoutDialog and read by paint.
	 */
	private short textWidth;

	private short textHeight;
	/**
	 * Choice labels of the open dialog; null when it has none.
	 */
	private String[] choices;
	private short textY;
}
