/*
 * Runs every screen of the game from one per-frame call: paintFrame paints and reads keys for the
 * screen in screenState, and goTo or switchScreen change that screen and reset its per-screen
 * state. loadResources loads the config, texts and sprites once, and screen 5 then loads a level
 * one step per frame. Nearly all state is static and shared by the in-game side menu (drawScreen),
 * the item-list screens (drawMenuFrame, layoutItemBox, handleItemSelect), popups (openPopup,
 * drawPopup, applyPopupAction), dialogs (openDetail, drawDetail) and the turn-based battle state
 * machine in drawBattle. Save slots live in record stores: one record holds every slot's
 * timestamp, and each slot has its own person-state store. Item data is read from ItemData.table
 * in rows of 12 shorts, so an item id times 12 is the offset of its row.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen {
	/**
	 * When true, the in-game screen flips Hero.leader.showDebug on every frame it paints.
	 */
	public static boolean debugMode;

	/**
	 * Toggled by key 42 in paintFrame, but only while cheatEnabled is set and no side menu,
	 * credits, battle, popup or script is active; a message popup reports the new state.
	 */
	public static boolean encountersEnabled;

	public static boolean soundOff;

	/**
	 * Two '+'-separated pages: entry 0 fills the menu frame with id 8 and entry 1 the frame with
	 * id 9, as layoutItemBox chooses.
	 */
	static String[] hintTexts;

	/**
	 * Record-store name prefixes, one per save slot, indexed by saveSlotIndex; saves, loads and
	 * the max-level record all build their store names from these.
	 */
	public static String[] resourceNames;

	/**
	 * Read on the exit confirmation screen 13: true sends a confirmed answer back to the in-game
	 * menu, false sends it to the main menu.
	 */
	public static boolean exitFromGame;

	/**
	 * Number of icon images read from the config; level loading spends one step on each icon, so
	 * this value also sets how many steps a level load takes.
	 */
	static int imageCount;
	/**
	 * Icon cache filled on demand by loadIcon and emptied slot by slot by releaseIcon; a null
	 * entry means the icon is not loaded.
	 */
	static Image[] iconImages;
	/**
	 * Bit table read by loadConfig, with one row of levelCount bits per icon; loadLevelStep tests
	 * it.
	 */
	static int[] iconMap;
	static int spriteCount;
	/**
	 * Sprite records read in order from the sprite resource; Grid.spriteIndex maps a grid id to an
	 * entry here.
	 */
	static SpriteData[] spriteTable;
	/**
	 * All game strings, indexed by the text ids stored in ItemData.table, in quest ids, in dialog
	 * scripts and in hero stat 6.
	 */
	static String[] texts;

	/**
	 * Scratch buffer for loadTexts; every text in the resource must be at most 512 chars long to
	 * fit.
	 */
	static char[] charBuffer;
	/**
	 * Level count from the config; a Scene.nextLevel from 0 to levelCount - 1 counts as a real
	 * level to load.
	 */
	static int levelCount;
	/**
	 * Starts at -1 until a level is loaded; loadLevelStep and startGame set it.
	 */
	static int currentLevel;
	/**
	 * Highest level reached; entering screen 11 raises it, copies it into saveBuffer[0] and writes
	 * that byte to the slot's record.
	 */
	static int maxLevel;

	/**
	 * Grid rebuilt on each entry to the main menu; its sprite becomes frameSprite, and its frame 5
	 * marks the acting unit or the target in battle.
	 */
	static Grid uiPanel;
	/**
	 * Shared UI sprite used for list frames, the two bottom-corner marks (frames 3 and 4), the
	 * trend arrows (frames 1 and 2) and the dialog prompt (frame 5).
	 */
	static SpriteData frameSprite;
	static SpriteData selectSprite;
	static Image titleImage;
	/**
	 * Four-byte buffer; byte 0 carries maxLevel when it is written to the save record.
	 */
	static byte[] saveBuffer;
	/**
	 * Six-int rectangle (x, y, width, height and two more values) reused as scratch by the loading
	 * screen and the battle panel.
	 */
	static int[] viewport;
	/**
	 * Six-int rectangle shared by drawMenuFrame, drawPopup, setBarClip and drawBattle; each caller
	 * fills it before use, and setBarClip shrinks it in place.
	 */
	static int[] clipRect;
	static int[] tempRect;
	/**
	 * Created once, on the first main-menu entry or by drawTextBox; the dialog box and the
	 * full-screen text screens both lay out their text in it.
	 */
	static TextBox textBox;
	/**
	 * The list that drawMenuFrame shows; it is rebuilt on every entry to the main menu, and its
	 * lineHeight also sets the popup row height.
	 */
	static AttributeItem itemList;
	/**
	 * Set when entering screens 12, 13, 18 and 19, so the next drawTextBox call lays out its title
	 * again, exactly once.
	 */
	static boolean needsRelayout;
	/**
	 * Rectangle of the scrolling info bar, filled by drawMenuFrame; drawItemInfoBar reads its x
	 * and its width.
	 */
	static int[] textRect;
	/**
	 * Description of the selected list entry; handleItemSelect builds it and drawItemInfoBar
	 * scrolls it.
	 */
	static String itemInfo;
	/**
	 * Pixel width of itemInfo plus 80; when this exceeds the bar's width, the text scrolls.
	 */
	static int infoWidth;
	static boolean popupOpen;
	/**
	 * Optional title line; null removes both the title row and its height.
	 */
	static String popupTitle;
	/**
	 * Two extra lines shown under a message popup while Hero.hasDialog is set.
	 */
	static String[] popupDetails;
	/**
	 * Option texts of the open popup; there are at most eight, so a popupMenus row holds at most
	 * 16 values.
	 */
	static String[] popupOptions;
	static boolean popupHasIcons;
	/**
	 * Action code for each option, passed to applyPopupAction on confirm.
	 */
	static byte[] popupActions;
	/**
	 * Table offset of the item a shop or inventory popup acts on. For the battle command popup it
	 * holds the acting hero's index instead, which the command wheel reads.
	 */
	static int selectedOffset;
	/**
	 * Number of options drawn and cycled by the cursor.
	 */
	static int popupCount;
	/**
	 * Menu row given to openPopupFor, or -1 for messages and -2 for battle reward messages; only
	 * the value 5 switches drawPopup to the command wheel.
	 */
	static int popupMode;
	static int[] popupRect;
	/**
	 * Cursor row of the popup; a negative value means a message with no cursor, which any confirm
	 * or tap closes.
	 */
	static int popupType;
	/**
	 * Party member chosen with left and right on option rows whose action is 1 or 3.
	 */
	static int popupSub;
	/**
	 * Action last applied from a popup. openPopup sets it to -1, so code waiting for a popup to
	 * close can tell a cancel (0) from a command.
	 */
	static int popupActionType;
	static boolean detailOpen;
	/**
	 * Dialog script row shown by the detail box.
	 */
	static int detailIndex;
	/**
	 * Offset of the current five-entry group within that script row.
	 */
	static int detailScroll;
	/**
	 * Whether the first entry of the current group lacks bit 0x400.
	 */
	static boolean detailFlag;
	static boolean battleOpen;
	/**
	 * During the victory sequence, either the hero whose experience is shown or the offset of the
	 * current item pair in Hero.rewards.
	 */
	static int popupSub3;
	static int battleState;
	/**
	 * Holds two kinds of value: the table offset of the chosen skill or item during a turn, and a
	 * frame counter in the victory (7) and flee (8) states.
	 */
	static int pendingIndex;
	/**
	 * True when the target is picked from team 1 rather than from the party.
	 */
	static boolean useAltSide;
	/**
	 * Index of the targeted unit during a turn; in the victory state it holds the message stage
	 * instead.
	 */
	static int selectedSlot;
	/**
	 * The unit at selectedSlot on the chosen side; state 3 makes it the acting hero's partner.
	 */
	static Hero focusedUnit;
	/**
	 * Row of stageTable used by a new game; the first entry of that row is the level to load.
	 */
	static int stageIndex;
	/**
	 * The mode passed to startGame (-3, -2 or -1); -2 stays set after a successful load, so the
	 * stage start is skipped.
	 */
	static int startMode;
	/**
	 * One row per stage; only entry 0 of a row is read here, as the level number.
	 */
	static short[][] stageTable;

	/**
	 * The screen number that paintFrame dispatches on; only switchScreen changes it.
	 */
	static int screenState;
	/**
	 * Counts frames, because paintFrame adds one each frame. Screen 5 uses it as the load step,
	 * and the info-bar marquee uses it as its clock.
	 */
	static int frameTick;
	/**
	 * Screen to return to from the help, load and pause screens; it is set on entering screens 9,
	 * 10, 21 and 100.
	 */
	static int returnScreen;
	/**
	 * In the side menu it holds the top-menu row 0 to 4 or, plus 5, the open page 5 to 9. On the
	 * item-list screens it is the menu id drawn, and in battle it is the acting enemy.
	 */
	static int menuRow;
	/**
	 * Tells the next drawMenuFrame call to lay out its list again through layoutItemBox.
	 */
	static boolean repaintNeeded;
	/**
	 * When the list is laid out again, true moves the cursor to the first entry (or to the saved
	 * skill row) and false keeps it where it was.
	 */
	static boolean resetCursor;
	/**
	 * Selected party member or tab on the side-menu pages; in battle, the acting hero.
	 */
	static int menuIndex;
	/**
	 * Selected entry on the main menu and the system page; the values 6 and 7 mean the save list
	 * or the load list.
	 */
	static int subIndex;
	/**
	 * Upper bound given to stepIndex for subIndex.
	 */
	static int subMax;
	public static String[] mainMenuLabels;

	/**
	 * Pairs of device key code and game key, registered in loadResources.
	 */
	public static int[][] buttonMap;

	/**
	 * Touch-region tables, resolved in loadResources and handed to MainCanvas.touchRegions: row 0
	 * in play and most menus, row 1 on the main menu, row 4 while a dialog is open.
	 */
	public static short[][] keyScripts;

	public static boolean netFlag;
	/**
	 * Makes checkPause open the pause screen only once, until a key is pressed there.
	 */
	public static boolean pausedOnce;

	/**
	 * While true, screen 7 shows the scrolling scrollLines instead of the map.
	 */
	static boolean creditsOpen;
	/**
	 * Lines of the credits, drawn 25 px apart.
	 */
	public static String[] scrollLines;
	/**
	 * Y of the first credit line; it falls 2 px a frame until the last line reaches the bottom.
	 */
	public static int scrollY;
	static boolean autoSave;
	static boolean inSubMenu;
	/**
	 * True while screen 7 shows the side menu instead of handling map input.
	 */
	static boolean sideMenuOpen;
	/**
	 * Labels of the five top-menu rows, drawn by drawScreen when idx is below 5.
	 */
	String[] topMenuLabels = { "Vai tro\u0300", "Thi\u00ea\u0301t bi\u0323", "H\u00e0ng h\u00f3a",
			"Nhi\u00ea\u0323m vu\u0323", "H\u1ec7 th\u1ed1ng" };
	/**
	 * Tab labels of the inventory page; the tab index is menuIndex, which decides the item kinds
	 * that buildItemListFor keeps.
	 */
	String[] subMenuLabels = { "Thi\u00ea\u0301t bi\u0323", "Thu\u00f4\u0301c",
			"V\u00e2\u0323t ki\u0309 ni\u00ea\u0323m" };
	/**
	 * The six system-page entries; each index matches a case of the system switch in drawScreen.
	 */
	String[] systemMenuLabels = { "Tr\u01a1\u0309 v\u00ea\u0300 Game", "L\u01b0u Tro\u0300 ch\u01a1i",
			"\u0110o\u0323c ca\u0301c Tro\u0300 ch\u01a1i", "Giu\u0301p \u0111\u01a1\u0303",
			"Sao l\u01b0u \u0111\u00ea\u0309 v\u00ea\u0300 Menu chi\u0301nh",
			"Thoa\u0301t kho\u0309i Tro\u0300 ch\u01a1i" };
	/**
	 * Falls by 2 px each time drawScreen or drawMenuFrame runs, and wraps to 0 after one screen
	 * width.
	 */
	static int scrollOffset;
	/**
	 * On page 5, switches from the party overview to the selected hero's skill list.
	 */
	static boolean skillListOpen;
	/**
	 * On page 6, switches from the slot overview to the list of items that fit the chosen slot.
	 */
	static boolean equipOpen;
	/**
	 * Opens the dialog that picks which party member a skill or item goes to.
	 */
	boolean useOpen;
	/**
	 * Index of the first list entry shown; the selected entry is firstVisibleRow + focusedColumn.
	 */
	static int firstVisibleRow;
	/**
	 * Cursor row within the visible window, not an absolute index into the list.
	 */
	static int focusedColumn;
	/**
	 * Holds item ids (equipment lists and inventory) or table offsets (a hero's skills), depending
	 * on which builder ran last; readers multiply by 12 only for ids.
	 */
	public int[] filteredItems;
	/**
	 * One-shot switch: the next inventory rebuild gives one of every item and then clears the
	 * switch.
	 */
	boolean giveAllItems = false;
	/**
	 * Party member highlighted in the use dialog.
	 */
	public int focusedRow;
	/**
	 * Vertical offset of long scrolling descriptions on the inventory page; key moves reset it to
	 * 110, so the text restarts from below.
	 */
	int scrollTimer;
	/**
	 * Hero whose stats or list the current side-menu page shows.
	 */
	Hero selectedUnit = null;
	/**
	 * Label for each save slot, parallel to resourceNames; "null" marks an empty slot, and the
	 * lists also treat "a" as empty.
	 */
	public static String[] saveTimes;
	/**
	 * Highlighted slot on the save and load lists.
	 */
	public static int saveSlotIndex;
	/**
	 * Seven option labels; their count sizes selectedIndices when the map's back key opens the sub
	 * menu.
	 */
	String[] buyOptions = { "Mua ti\u00ea\u0300n", "Mua \u0110a\u0301nh gia\u0301", "Ba l\u1ea7n ti\u1ec1n",
			"X2 Kinh nghi\u00ea\u0323m", "N\u00e2ng c\u00e2\u0301p tr\u00ean gi\u01a1\u0301i ha\u0323n",
			"kh\u00f4ng Yudi", "V\u00e0o c\u00e1c C\u1eeda h\u00e0ng v\u1eadt kh\u1ea3o c\u1ed5" };

	public final int screenIntro = 0;

	public final int screenMenu = 1;

	public final int screenTwo = 2;

	public final int screenThree = 3;

	public final int screenFour = 4;

	public final int screenFive = 5;

	public final int screenSix = 6;

	/**
	 * Multiplier on battle experience; the value 2 also makes the message show the multiplication.
	 */
	public static int expRate;
	/**
	 * Multiplier on battle money; the value 3 makes the message show it in the same way.
	 */
	public static int moneyRate;
	public static boolean flagX;
	/**
	 * Allows the key 42 encounter toggle.
	 */
	public static boolean cheatEnabled;
	public static byte lastSelect;
	static int[] angleLevels;
	/**
	 * Filled with 0, 1, 2 and so on when the map's back key opens the sub menu.
	 */
	static int[] selectedIndices;
	/**
	 * Four slots, of which loadResources fills three; the array is released after the logo
	 * screens.
	 */
	Image[] logoImages = new Image[4];
	static Image backgroundImage;
	/**
	 * Logo step 0 to 4 on screen 0; going past 4 opens the main menu.
	 */
	int logoPhase = 0;
	/**
	 * The value 1 shows the yes/no exit question on screen 13; any other value shows the other
	 * page.
	 */
	static int exitChoice;
	/**
	 * Titles by menu id, used by drawMenuFrame for its header and tabs; id 10 shares the tab slot
	 * of 4.
	 */
	static String[] menuNames;
	/**
	 * Working rectangle of the list panel in drawMenuFrame, handed to layoutItemBox.
	 */
	static int[] panelRect;
	/**
	 * For each popup menu, pairs of text id and action code.
	 */
	static short[][] popupMenus;
	/**
	 * Hero level before a battle's experience is added; it rises by one level per message when
	 * several levels are gained.
	 */
	static int upgradeLevel;
	/**
	 * Level reached after a multi-level gain; the victory sequence stops announcing skills when
	 * upgradeLevel reaches it.
	 */
	static int upgradeTarget;
	public static int[] rotationTable;
	/**
	 * Labels of the command wheel; drawPopup shows the first six.
	 */
	public static String[] commandNames;
	static int[][] slotPositions;
	/**
	 * Distance in px from the wheel centre to each label.
	 */
	static int wheelRadius;
	/**
	 * Sine of each whole degree, times 1024, built by initSinTable.
	 */
	public static short[] sinTable;
	/**
	 * Last wheel slot that was highlighted.
	 */
	static int wheelSelected;
	/**
	 * For each hero type, the selected wheel slot 0 to 5; the value 6 locks the wheel for that
	 * type.
	 */
	static int[] statLevels;
	/**
	 * For each hero type, the skill-list cursor, restored when the list opens with resetCursor
	 * set.
	 */
	static int[] savedLevels;
	static boolean tutorialSeen;
	static int[] colorPalette;
	/**
	 * During the tutorial the wheel follows wheelMode and wheelPage instead of free input, and the
	 * back key on screen 17 is ignored.
	 */
	public static boolean tutorialActive;
	/**
	 * Tutorial wheel phase: 0 waits for the label steps, 1 copies the page's cursor, -1 waits for
	 * confirm.
	 */
	public static int wheelMode;
	/**
	 * Tutorial page number; confirming a target in battle state 2 also advances it.
	 */
	public static int wheelPage;
	/**
	 * For each tutorial page, entry 1 is set when its text is done and entry 2 is the cursor to
	 * show.
	 */
	public static int[][] wheelChoices;
	/**
	 * Tutorial label pairs; wheelTick steps through them by 2, and they are dropped at the end.
	 */
	public static String[] wheelLabels;
	public static int wheelTick;
	/**
	 * Frames that the failed-flee message has been shown; it resets at 8.
	 */
	static int flashTick;
	/**
	 * Frames of the flash shown before the battle is left in state 11.
	 */
	static int flashCount;
	/**
	 * Row 0 holds the labels that statText puts before the first four item columns.
	 */
	static String[][] bracketLabels;
	/**
	 * Progress of the striped wipe in px; -1 when no wipe is running.
	 */
	static int slideX;
	/**
	 * Px added to slideX on each frame.
	 */
	static int slideStep;

	public static byte slideMode;

	static boolean sceneLock;

	static {
		Static.regClass(11);
		// cinitclone gives every static field its default when the class is first used; clears
		// undoes it.
		cinitclone();
	}

	/**
	 * Runs once before the first screen. It resolves the touch scripts, sets the view size, turns
	 * on hard mode with a level cap of 98, adds money, fills a pool of 20 Hero objects, binds
	 * keys, and then loads the data files and the title images.
	 */
	public void loadResources() {
		MainCanvas.resolveScriptValues(keyScripts);
		Scene.setViewSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
		Hero.isHardMode = true;
		Hero.maxLevel = 98;
		Hero.levelCapped = false;
		// Adds to whatever money is already set, so each call raises it by another 100000.
		Hero.money += 100000;
		// Twenty Hero objects are pooled up front, and Grid.register binds each slot to its
		// object.
		Grid.initPool(20, 5);
		for (int slot = 0; slot < 20; slot++) {
			Grid.register(slot, new Hero());
		}
		for (int slot = 0; slot < buttonMap.length; slot++) {
			MainCanvas.setKeyMapping(slot, buttonMap[slot]);
		}
		// loadConfig must run first: it sets spriteCount, imageCount and levelCount, which the
		// other loaders and loadLevelStep depend on. A failure skips the remaining loaders, but the
		// images below still load.
		try {
			loadConfig();
			loadTexts();
			loadSprites();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Only logo0 to logo2 are loaded; logoImages[3] stays null, and screen 0 draws only the
		// first three.
		for (int n = 0; n < 3; n++) {
			logoImages[n] = MainCanvas.loadImage("/logo" + n + ".png");
		}
		// Loaded here only if absent; entering the main menu loads it again and screen 5 drops it.
		if (titleImage == null) {
			titleImage = MainCanvas.loadImage("/biaoti.png");
		}
		if (backgroundImage == null) {
			backgroundImage = MainCanvas.loadImage("/last.png");
		}
		// Script saves (ops 19, 20) write every slot label, so the stored ones are read first.
		readSaveTimes();
	}

	/**
	 * Pauses only the in-game screen 7. goTo(100) stores 7 in returnScreen, and a key press on the
	 * pause screen clears pausedOnce and goes back.
	 */
	public void checkPause() {
		if (!pausedOnce && screenState == 7) {
			pausedOnce = true;
			goTo(100);
		}
	}

	public void onPause() {
	}

	/**
	 * Reads the config header in a fixed order: sprite, icon and level counts as signed bytes (so
	 * each must be at most 127), then the icon bit table, the grid data and the math tables.
	 */
	public void loadConfig() throws IOException {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/cfg"));
		spriteCount = stream.readByte();
		spriteTable = new SpriteData[spriteCount];
		imageCount = stream.readByte();
		iconImages = new Image[imageCount];
		levelCount = stream.readByte();
		// One bit per (image, level) pair: imageCount * levelCount bits.
		iconMap = MathUtil.readBits(stream, imageCount * levelCount);
		Grid.load(stream);
		MathUtil.loadTables(stream);
		stream.close();
	}

	/**
	 * Reads a count, then for each text a length followed by that many UTF-16 chars; the count and
	 * the lengths are both unsigned shorts.
	 */
	public void loadTexts() throws IOException {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/t"));
		int count = stream.readShort() & 0xffff;
		texts = new String[count];
		for (int n = 0; n < count; n++) {
			int length = stream.readShort() & 0xffff;
			for (int c = 0; c < length; c++) {
				charBuffer[c] = stream.readChar();
			}
			texts[n] = new String(charBuffer, 0, length);
		}
		stream.close();
	}

	/**
	 * Reads spriteCount sprite records back to back from one stream, so loadConfig must have run
	 * and the resource must hold the records in table order.
	 */
	public void loadSprites() throws IOException {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/a"));
		for (int n = 0; n < spriteCount; n++) {
			spriteTable[n] = new SpriteData();
			spriteTable[n].load(stream);
		}
		stream.close();
	}

	/**
	 * Loads the icon from its numbered image file the first time it is needed; later calls reuse
	 * the cached image.
	 */
	public static void loadIcon(int index) {
		if (iconImages[index] == null) {
			iconImages[index] = MainCanvas.loadImage("/i" + index + ".png");
		}
	}

	public static void releaseIcon(int index) {
		iconImages[index] = null;
	}

	// One step of level loading; -1 runs all steps at once, 100 means done.
	public static int loadLevelStep(int level, int step) {
		try {
			if (step == -1) {
				// The update clause stores the step the call returns and then adds one, so step 0
				// returning 9 resumes at 10, and the final call returning 100 ends the loop at
				// 101. Example with imageCount 4: steps 10, 11, 12 and 13 load icons, and step 14
				// loads the level.
				for (int s = 0; s <= 100; s = loadLevelStep(level, s), s++) {
				}
				return 100;
			}
			// Frame trace on screen 5: goTo(5) sets frameTick to -1, paintFrame raises it to 0,
			// step 0 resets the hero state and returns 9, and the next frame's increment lands on
			// 10, the first icon step.
			if (step == 0) {
				Hero.resetLevel();
				return 9;
			}
			if (step >= 10 && step < 10 + imageCount) {
				int image = step - 10;
				// Each icon owns a row of levelCount bits, one per level, and its bit says
				// whether this level needs that icon. Example: levelCount 8, image 3, level 2
				// tests bit 3 * 8 + 2 = 26.
				if (MathUtil.testBit(iconMap, image * levelCount + level)) {
					loadIcon(image);
				}
				return step;
			}
			// Steps 1 to 9 are idle and are returned unchanged.
			if (step < 10 + imageCount) {
				return step;
			}
			// Any step from 10 + imageCount on reads the level file and returns 100, which ends
			// loading. An exception returns 0, so the caller's increment walks again from step 1,
			// past the reset, and retries the icons and the level.
			DataInputStream stream = new DataInputStream(GameScreen.class.getResourceAsStream("/l" + level));
			Scene.loadLevel(stream);
			stream.close();
			currentLevel = level;
			return 100;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Fills a rounded rect inset by 2 px on every side, so a w by h panel covers w - 4 by h - 4
	 * starting at (x + 2, y + 2), with 5 px corners.
	 */
	public static void drawRoundedPanel(Graphics g, int x, int y, int w, int h, int color, boolean unused) {
		g.setColor(color);
		g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
	}

	public void drawLabelButton(Graphics g, int x, int y, int w, int h, String label, boolean active) {
		// The label ignores x and is centred on the screen; the panel starts 12 px above y.
		drawRoundedPanel(g, x, y - 12, w, h, active ? 6172170 : 10577963, false);
		g.setColor(4396288);
		g.drawString(label, MainCanvas.centerX, y - 8, 17);
	}

	public boolean matchesFilter(int heroType, int itemClass) {
		// itemClass is an item's class field: 0 fits only type 0, 1 fits only type 1, 2 fits any
		// type, and any other value fits none.
		switch (itemClass) {
		case 0:
			return heroType == 0;
		case 1:
			return heroType == 1;
		case 2:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Fills filteredItems, sized exactly, with the ids of owned items (id 1 up) whose kind column
	 * 6 equals itemType and whose class column 9 fits the hero's type. The same test runs twice,
	 * once to count and once to fill. A null hero leaves the previous list in place.
	 */
	public void buildFilteredItems(Hero hero, int itemType) {
		if (hero == null) {
			return;
		}
		int heroType = hero.type;
		int count = 0;
		for (int id = 1; id < Hero.inventory.length; id++) {
			if (Hero.inventory[id] > 0 && ItemData.table[id * 12 + 6] == itemType
					&& matchesFilter(heroType, ItemData.table[id * 12 + 9])) {
				count++;
			}
		}
		filteredItems = new int[count];
		int pos = 0;
		for (int idx = 1; idx < Hero.inventory.length; idx++) {
			if (Hero.inventory[idx] > 0 && ItemData.table[idx * 12 + 6] == itemType
					&& matchesFilter(heroType, ItemData.table[idx * 12 + 9])) {
				filteredItems[pos++] = idx;
			}
		}
	}

	/**
	 * With a hero, lists its skills: stats[29] is the count and stats[30 + n] are the ids, kept
	 * only when column 0 of the row is positive and stored as table offsets. Without a hero, lists
	 * the ids of owned items for the inventory tab in menuIndex.
	 */
	public void buildItemListFor(Hero targetHero) {
		if (targetHero != null) {
			int count = 0;
			for (int n = 0; n < targetHero.stats[29]; n++) {
				if (ItemData.table[targetHero.stats[30 + n] * 12] > 0) {
					count++;
				}
			}
			filteredItems = new int[count];
			int pos = 0;
			for (int n = 0; n < targetHero.stats[29]; n++) {
				int offset = targetHero.stats[30 + n] * 12;
				if (ItemData.table[offset] > 0) {
					filteredItems[pos++] = offset;
				}
			}
		} else {
			// giveAllItems gives every item except id 0 a count of 1 before the list is built.
			if (giveAllItems) {
				for (int id = 1; id < Hero.inventory.length; id++) {
					if (id != 0) {
						Hero.inventory[id] = 1;
					}
				}
				giveAllItems = false;
			}
			int count = 0;
			for (int id = 0; id < Hero.inventory.length; id++) {
				if (Hero.inventory[id] > 0) {
					if (id == 0) {
						continue;
					}
					// Tab 0 keeps kinds 0 to 2, and tabs 1 to 3 keep kind menuIndex + 2; for
					// example, tab 1 keeps kind 3 and tab 2 keeps kind 4.
					switch (menuIndex) {
					case 0:
						if (ItemData.table[id * 12 + 6] >= 0 && ItemData.table[id * 12 + 6] <= 2) {
							count++;
						}
						break;
					case 1:
					case 2:
					case 3:
						if (ItemData.table[id * 12 + 6] == menuIndex + 2) {
							count++;
						}
						break;
					default:
						break;
					}
				}
			}
			filteredItems = new int[count];
			int pos = 0;
			for (int idx = 0; idx < Hero.inventory.length; idx++) {
				if (Hero.inventory[idx] > 0) {
					if (idx == 0) {
						continue;
					}
					switch (menuIndex) {
					case 0:
						if (ItemData.table[idx * 12 + 6] >= 0 && ItemData.table[idx * 12 + 6] <= 2) {
							filteredItems[pos++] = idx;
						}
						break;
					case 1:
					case 2:
					case 3:
						if (ItemData.table[idx * 12 + 6] == menuIndex + 2) {
							filteredItems[pos++] = idx;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static void drawProgressBar(Graphics g, int fg, int x, int y, int w, int h, int value, int max) {
		g.setColor(11760929);
		g.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 5, 5);
		g.setColor(6305288);
		g.drawRoundRect(x, y, w, h, 5, 5);
		if (value > 0) {
			g.setColor(fg);
		} else {
			g.setColor(7816226);
		}
		// max must be non-zero. Example: value 30, max 120 and w 54 give a fill of 30 * 53 / 120
		// = 13 px.
		int fill = value * (w - 1) / max;
		g.fillRoundRect(x + 1, y + 1, fill, h - 1, 5, 5);
	}

	/**
	 * Draws the same two-ring border as drawProgressBar and fills the inside with the panel
	 * colour.
	 */
	public void drawFrameBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(11760929);
		g.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 5, 5);
		g.setColor(6305288);
		g.drawRoundRect(x, y, w, h, 5, 5);
		g.setColor(10577963);
		g.fillRoundRect(x + 1, y + 1, w - 1, h - 1, 5, 5);
	}

	/**
	 * The thumb sits at the selected index's share of the height, so count must not be zero;
	 * callers pass at least 1. Example: index 3 of 12 in a 40 px bar puts the thumb 10 px down. An
	 * index at or past count is pinned to the bottom.
	 */
	public void drawScrollBar(SpriteData sprite, Graphics g, int x, int y, int h, int count) {
		int barW = 8;
		g.setColor(11760929);
		g.drawRoundRect(x - 1, y - 1, barW + 2, h + 2, 5, 5);
		g.setColor(6305288);
		g.drawRoundRect(x, y, barW, h, 5, 5);
		g.setColor(15120444);
		g.fillRoundRect(x + 1, y + 1, barW - 2, h - 2, 5, 5);
		int pos = focusedColumn + firstVisibleRow;
		if (pos >= count) {
			pos = count;
		}
		g.setColor(6305288);
		g.fillRoundRect(x + 2, y + pos * h / count, barW - 4, 5, 5, 5);
	}

	/**
	 * Writes the bonuses of the item in the given equipment slot (stat 2 + slot holds its id) into
	 * a panel that sits 23 px lower for each slot. Slot 0 shows columns 2 and 1, slot 1 column 3,
	 * and slot 2 columns 2 and 3, each only when non-zero.
	 */
	public void drawEquipInfo(Graphics g, int y, Hero targetHero, int slot) {
		drawRoundedPanel(g, 10, y + 39 + 23 * slot, MainCanvas.screenWidth - 20,
				MainCanvas.font.getHeight() * 2 + 8, 16772744, false);
		g.setColor(4465169);
		switch (slot) {
		case 0: {
			short attack = ItemData.table[targetHero.getStat(2 + slot) * 12 + 2];
			if (attack != 0) {
				g.drawString("T\u00e2\u0301n c\u00f4ng+" + attack, 15, y + 39 + 23 * slot + 2, 0);
			}
			short critical = ItemData.table[targetHero.getStat(2 + slot) * 12 + 1];
			if (critical != 0) {
				g.drawString("Ba\u0323o ki\u0301ch+" + critical, 15,
						y + 39 + 23 * slot + 2 + MainCanvas.font.getHeight(), 0);
			}
			break;
		}
		case 1: {
			short defense = ItemData.table[targetHero.getStat(2 + slot) * 12 + 3];
			if (defense != 0) {
				g.drawString("Pho\u0300ng thu\u0309+" + defense, 15, y + 39 + 23 * slot + 2, 0);
			}
			break;
		}
		case 2: {
			short attack = ItemData.table[targetHero.getStat(2 + slot) * 12 + 2];
			if (attack != 0) {
				g.drawString("T\u00e2\u0301n c\u00f4ng+" + attack, 15, y + 39 + 23 * slot + 2, 0);
			}
			short defense = ItemData.table[targetHero.getStat(2 + slot) * 12 + 3];
			if (defense != 0) {
				g.drawString("Pho\u0300ng thu\u0309+" + defense, 15,
						y + 39 + 23 * slot + 2 + MainCanvas.font.getHeight(), 0);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * For idx 0 to 4, draws the top-menu list over the map with row idx highlighted. For 5 to 9,
	 * draws a full-screen page (party and skills, equipment, inventory, quests, system) and
	 * handles its keys in the same call. Pages return to the list by lowering menuRow by 5, and
	 * modal dialogs break out early. At the end the two bottom-corner marks are drawn unless the
	 * use dialog is open.
	 */
	public void drawScreen(Graphics g, int idx) {
		int[] abc = new int[6];
		if (idx < 5) {
			int h = MainCanvas.font.getHeight();
			int h2 = (h + 2) * 5 + 10;
			// The list box is twice the width of a four-letter sample plus 10 wide, and five rows
			// of font height + 2 plus 10 tall, anchored at the bottom right.
			int w2 = MainCanvas.font.stringWidth("Tour") * 2 + 10;
			drawFrameBox(g, MainCanvas.screenWidth - w2 - 5, MainCanvas.screenHeight - h2, w2, h2);
			for (int row = 0; row < 5; row++) {
				if (row == idx) {
					g.setColor(65280);
				} else {
					g.setColor(16711680);
				}
				g.drawString(topMenuLabels[row], MainCanvas.screenWidth - w2,
						MainCanvas.screenHeight - h2 + 5 + (h + 2) * row, 0);
			}
		} else {
			scrollOffset -= 2;
			if (scrollOffset < -MainCanvas.screenWidth) {
				scrollOffset = 0;
			}
			g.setColor(7946012);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			switch (idx) {
			case 5:
				if (!skillListOpen) {
					// party overview
					int headY = 0;
					int headH = MainCanvas.font.getHeight() + 6;
					drawRoundedPanel(g, 0, headY, MainCanvas.screenWidth, headH, 10577963, false);
					int bodyY = headH;
					int bodyH = MainCanvas.screenHeight - headH;
					drawRoundedPanel(g, 0, bodyY, MainCanvas.screenWidth, bodyH, 10577963, true);
					if (MainCanvas.screenHeight > 220) {
						g.setColor(16777215);
						g.drawString("OK \u0111\u1ec3 v\u00e0o c\u00e1c K\u1ef9 n\u0103ng", MainCanvas.centerX,
								MainCanvas.screenHeight - 5, 33);
					}
					// Names are placed at x = (screenWidth / 3 + 10) * (member + 1) - 15; on a 176
					// px screen that gives 53 and 121. The highlighted member also sets
					// selectedUnit and gets the stat lines.
					for (int member = 0; member < Hero.teamSizes[0]; member++) {
						if (member == menuIndex) {
							selectedUnit = Hero.getUnit(0, member);
							int lineH = MainCanvas.font.getHeight() + 2;
							int textX = 20;
							int textY = bodyY + 1 + lineH;
							int lineW = MainCanvas.screenWidth - 40;
							g.setColor(4396288);
							g.drawString("C\u00e2\u0301p: " + selectedUnit.getStat(0), textX, textY, 36);
							g.drawString("Ti\u00ea\u0300n: " + Hero.money, textX, textY + lineH, 36);
							g.drawString("T\u00e2\u0301n c\u00f4ng: " + selectedUnit.getStat(18), textX,
									textY + lineH * 2, 36);
							g.drawString("Qu\u00f4\u0301c pho\u0300ng: " + selectedUnit.getStat(23), textX,
									textY + lineH * 3, 36);
							g.setColor(7946012);
							g.drawLine(textX, textY - 1, textX + lineW, textY - 1);
							g.drawLine(textX, textY - 1 + lineH, textX + lineW, textY - 1 + lineH);
							g.drawLine(textX, textY - 1 + lineH * 2, textX + lineW, textY - 1 + lineH * 2);
							g.drawLine(textX, textY - 1 + lineH * 3, textX + lineW, textY - 1 + lineH * 3);
							int statX = 20;
							String hpText = selectedUnit.getStat(8) + "/" + selectedUnit.getStat(9);
							g.setColor(4396288);
							g.drawString("S\u01b0\u0301c s\u00f4\u0301ng: " + hpText, statX, textY + lineH * 4, 36);
							String mpText = selectedUnit.getStat(13) + "/" + selectedUnit.getStat(14);
							g.drawString("T\u01b0\u0301c gi\u00e2\u0323n: " + mpText, statX, textY + lineH * 5, 36);
							// An experience target past the end of expTable shows as 0.
							String expText = selectedUnit.getStat(1) + "/"
									+ (selectedUnit.getStat(0) >= ItemData.expTable.length ? 0
											: ItemData.expTable[selectedUnit.getStat(0)]);
							g.drawString("Kinh nghi\u00ea\u0323m: " + expText, statX, textY + lineH * 6, 36);
							g.setColor(7946012);
							g.drawLine(statX, textY + lineH * 4 + 2, statX + lineW, textY + lineH * 4 + 2);
							g.drawLine(statX, textY + lineH * 5 + 1, statX + lineW, textY + lineH * 5 + 1);
							g.drawLine(statX, textY + lineH * 6 + 1, statX + lineW, textY + lineH * 6 + 1);
						}
						String name = texts[Hero.getUnit(0, member).getStat(6)];
						if (member == menuIndex) {
							g.setColor(16711680);
						} else {
							g.setColor(4396288);
						}
						g.drawString(name, (MainCanvas.screenWidth / 3 + 10) * (member + 1) - 15,
								(headH - MainCanvas.font.getHeight()) / 2, 17);
					}
					// Left and right cycle through party members with wrap-around and reset the
					// list position, since each member has a different list.
					if (MainCanvas.consumeKey(16386)) {
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = Hero.teamSizes[0] - 1;
						}
						firstVisibleRow = 0;
						focusedColumn = 0;
					}
					if (MainCanvas.consumeKey(16387)) {
						menuIndex++;
						if (menuIndex >= Hero.teamSizes[0]) {
							menuIndex = 0;
						}
						firstVisibleRow = 0;
						focusedColumn = 0;
					}
					// Opens the skill list, filled with the table offsets of the selected hero's
					// skills.
					if (MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(16389)) {
						skillListOpen = true;
						buildItemListFor(selectedUnit);
					}
					// Back returns to the top list: menuRow 5 becomes row 0 again.
					if (MainCanvas.consumeKey(16390)) {
						menuRow -= 5;
						menuIndex = 0;
					}
					break;
				}
				if (!useOpen) {
					// skill list of the selected hero
					int headY = 0;
					int headH = MainCanvas.font.getHeight() + 6;
					drawRoundedPanel(g, 0, headY, MainCanvas.screenWidth, headH, 10577963, false);
					String skillText = selectedUnit.getStat(13) + "/" + selectedUnit.getStat(14);
					g.setColor(4396288);
					g.drawString("T\u01b0\u0301c gi\u00e2\u0323n: " + skillText, 5, 3, 0);
					// Rows are at least 19 px tall so that the frame sprites fit.
					int itemH = MainCanvas.font.getHeight() + 2 > 19 ? MainCanvas.font.getHeight() + 2 : 19;
					int panelY = headH;
					int panelH = itemH * 3 + 8;
					drawRoundedPanel(g, 0, panelY, MainCanvas.screenWidth, panelH, 10577963, true);
					int[] bounds = new int[6];
					int iconX = 5;
					frameSprite.computeBounds(bounds, 0);
					frameSprite.drawAnim(g, 0, iconX, panelY + 3 + itemH, false);
					frameSprite.drawAnim(g, 0, iconX, panelY + 3 + itemH * 2, false);
					frameSprite.drawAnim(g, 0, iconX, panelY + 3 + itemH * 3, false);
					selectSprite.drawAnim(g, 5, iconX + 4, panelY + 5, false);
					selectSprite.drawAnim(g, 5, iconX + 4, panelY + 5 + itemH, false);
					selectSprite.drawAnim(g, 5, iconX + 4, panelY + 5 + itemH * 2, false);
					drawScrollBar(frameSprite, g, MainCanvas.screenWidth - 13, panelY + 5, panelH - 10,
							filteredItems.length > 0 ? filteredItems.length : 1);
					for (int row = 0; row < 3; row++) {
						if (row == focusedColumn) {
							g.setColor(15120444);
							g.fillRect(iconX + 32, panelY + 3 + itemH * row,
									MainCanvas.screenWidth - bounds[2] - 28, itemH);
						}
						g.setColor(11760929);
						g.drawLine(iconX + 32, panelY + 3 + itemH + itemH * row, MainCanvas.screenWidth - 20,
								panelY + 3 + itemH + itemH * row);
					}
					g.setColor(16771209);
					int line = 0;
					int item = firstVisibleRow;
					// Shows three entries starting at firstVisibleRow; here filteredItems holds
					// table offsets, so + 4 reads the name column directly.
					while (item < firstVisibleRow + 3) {
						if (item < filteredItems.length) {
							g.drawString(texts[ItemData.table[filteredItems[item] + 4]], iconX + 32,
									panelY + itemH + itemH * line + 2, 36);
						}
						item++;
						line++;
					}
					int infoY = headY + (panelH + itemH);
					drawRoundedPanel(g, 0, infoY, MainCanvas.screenWidth, MainCanvas.screenHeight - infoY, 10577963,
							true);
					g.setColor(16771209);
					// Column 7 is shown as the cost and column 5 is the description text id; an
					// empty list shows nothing.
					String desc = filteredItems.length == 0 ? "" : " T\u01b0\u0301c gi\u00e2\u0323n:"
							+ ItemData.table[filteredItems[focusedColumn + firstVisibleRow] + 7] + ","
							+ texts[ItemData.table[filteredItems[focusedColumn + firstVisibleRow] + 5]];
					int curY = 0;
					int curX = 0;
					// Wraps by pixel width: curX keeps growing, and its remainder modulo the line
					// width gives x. When adding a char leaves a remainder smaller than that
					// char's width, the sum has crossed a line end, so curY advances. Example with
					// a 166 px line: going from 160 to 170 with a 10 px char leaves 4, which is
					// below 10, so a new line starts.
					for (int c = 0; c < desc.length(); c++) {
						g.drawChar(desc.charAt(c), 5 + curX % (MainCanvas.screenWidth - 10) - 4,
								infoY + 2 + curY * MainCanvas.font.getHeight() + 5, 20);
						curX += MainCanvas.font.charWidth(desc.charAt(c));
						if (curX % (MainCanvas.screenWidth - 10) < MainCanvas.font.charWidth(desc.charAt(c))) {
							curY++;
						}
					}
				}
				if (useOpen) {
					// choose the hero who receives the skill
					int dlgW = MainCanvas.screenWidth;
					int dlgH = MainCanvas.screenHeight;
					int dlgX = MainCanvas.centerX - dlgW / 2;
					int dlgY = MainCanvas.centerY - dlgH / 2;
					drawRoundedPanel(g, dlgX, dlgY, dlgW, dlgH, 15787678, false);
					frameSprite.computeBounds(abc, 4);
					frameSprite.drawAnim(g, 4, dlgX + dlgW - 30, dlgY + dlgH - 8, false);
					frameSprite.drawAnim(g, 3, dlgX + 17, dlgY + dlgH - 8, false);
					// Kind -2 in column 6 means the skill reaches every member, so all names are
					// highlighted.
					boolean allMembers = ItemData.table[filteredItems[focusedColumn + firstVisibleRow] + 6] == -2;
					for (int member = 0; member < Hero.teamSizes[0]; member++) {
						Hero hero = Hero.getUnit(0, member);
						if (hero != null) {
							if (member != focusedRow && !allMembers) {
								g.setColor(4396288);
							} else {
								g.setColor(16711680);
							}
							g.drawString(texts[hero.getStat(6)], dlgX + 20 - 10, dlgY + 52 + 26 * member, 36);
							drawProgressBar(g, 16711680, dlgX + 58 + 5, dlgY + 36 + 26 * member, 54, 6,
									hero.getStat(8), hero.getStat(9));
							drawProgressBar(g, 255, dlgX + 58 + 5, dlgY + 36 + 8 + 26 * member, 54, 6,
									hero.getStat(13), hero.getStat(14));
						}
					}
					for (int row = 0; row < 3; row++) {
						g.setColor(7946012);
						g.drawLine(dlgX + 24 - 15, dlgY + 53 + 26 * row, dlgX + dlgW - 24 + 12, dlgY + 53 + 26 * row);
					}
					g.drawLine(dlgX + 24 - 15, dlgY + 22, dlgX + dlgW - 24 + 12, dlgY + 22);
					g.setColor(4460800);
					g.drawString("Ai s\u1eed d\u1ee5ng:", dlgX + 24 - 15, dlgY + 22, 36);
					if (MainCanvas.consumeKey(16390)) {
						useOpen = false;
					}
					if (MainCanvas.consumeKey(16384)) {
						focusedRow--;
						if (focusedRow < 0) {
							focusedRow = 0;
						}
					}
					if (MainCanvas.consumeKey(16385)) {
						focusedRow++;
						if (focusedRow > Hero.teamSizes[0] - 1) {
							focusedRow = Hero.teamSizes[0] - 1;
						}
					}
					// Confirm (or key 53) casts only when the cost in column 7 is positive and the
					// caster's stat 13 covers it. The cost is paid, then column 0 is added to stat
					// 8 of the chosen member or of every member.
					if (MainCanvas.consumeKey(16389) || MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(53)) {
						short cost = ItemData.table[filteredItems[focusedColumn + firstVisibleRow] + 7];
						if (selectedUnit.getStat(13) >= cost && cost > 0) {
							selectedUnit.addStat(13, -cost);
							short heal = ItemData.table[filteredItems[focusedColumn + firstVisibleRow]];
							if (!allMembers) {
								Hero.getUnit(0, focusedRow).addStat(8, heal);
							} else {
								for (int member = 0; member < Hero.teamSizes[0]; member++) {
									Hero.getUnit(0, member).addStat(8, heal);
								}
							}
							useOpen = false;
						}
					}
					break;
				}
				// The use dialog opens only when there is an entry to use.
				if ((MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(16389)) && filteredItems.length > 0) {
					useOpen = true;
					focusedRow = 0;
				}
				if (MainCanvas.consumeKey(16390)) {
					skillListOpen = false;
				}
				// Up moves the cursor within the three visible rows; on the top row it scrolls the
				// window instead, never above 0.
				if (MainCanvas.consumeKey(16384)) {
					if (focusedColumn == 0) {
						firstVisibleRow--;
						if (firstVisibleRow < 0) {
							firstVisibleRow = 0;
						}
					}
					focusedColumn--;
					if (focusedColumn < 0) {
						focusedColumn = 0;
					}
				}
				// Down on the bottom row scrolls, clamped so the window ends at the last entry.
				// Example with 5 entries: window 0 with cursor 2 becomes window 1, selecting entry
				// 3, and window 2 is the last. The cursor also stays within the entries, so with
				// fewer than 3 entries it never reaches row 2.
				if (MainCanvas.consumeKey(16385)) {
					if (focusedColumn == 2) {
						firstVisibleRow++;
						if (firstVisibleRow > filteredItems.length - 3) {
							firstVisibleRow = filteredItems.length - 3;
						}
					}
					focusedColumn++;
					if (focusedColumn > 2) {
						focusedColumn = 2;
					}
					if (focusedColumn > filteredItems.length - 1) {
						focusedColumn = filteredItems.length - 1 < 0 ? 0 : filteredItems.length - 1;
					}
				}
				break;
			case 6: {
				if (!equipOpen) {
					// equipment slots of the selected hero
					int headY = MainCanvas.screenHeight > 220 ? 10 : 0;
					int headH = MainCanvas.screenHeight > 220 ? 34 : 25;
					drawRoundedPanel(g, 0, headY, MainCanvas.screenWidth, headH, 10577963, false);
					g.setColor(16777215);
					g.drawString("X\u00e1c \u0111\u1ecbnh c\u00e1c Thi\u1ebft b\u1ecb thay th\u1ebf", MainCanvas.centerX,
							MainCanvas.screenHeight - 5, 33);
					for (int member = 0; member < Hero.teamSizes[0]; member++) {
						if (member == menuIndex) {
							selectedUnit = Hero.getUnit(0, member);
						}
						String name = texts[Hero.getUnit(0, member).getStat(6)];
						if (member == menuIndex) {
							g.setColor(16711680);
						} else {
							g.setColor(4396288);
						}
						g.drawString(name, (MainCanvas.screenWidth / 3 + 10) * (member + 1) - 15,
								(headH - MainCanvas.font.getHeight()) / 2 + headY, 17);
					}
					int slotY = MainCanvas.screenHeight > 220 ? 68 : 25;
					drawRoundedPanel(g, 0, slotY, MainCanvas.screenWidth,
							MainCanvas.screenHeight > 220 ? 212 : MainCanvas.screenHeight - headH, 10577963, true);
					slotY -= 4;
					int[] bounds = new int[6];
					frameSprite.computeBounds(bounds, 0);
					// Three equipment slots, 23 px apart, with the focused slot highlighted.
					for (int slot = 0; slot < 3; slot++) {
						if (slot == focusedColumn) {
							g.setColor(15120444);
							g.fillRect(32, slotY + 14 + 23 * slot - 3,
									(MainCanvas.screenWidth > 176 ? MainCanvas.screenWidth - 16
											: MainCanvas.screenWidth - 8) - 32,
									MainCanvas.font.getHeight() + 6);
						}
						frameSprite.drawAnim(g, 0, 4, slotY + 39 + 24 * slot - 10, false);
						g.setColor(11760929);
						g.drawLine(32, slotY + 14 + MainCanvas.font.getHeight() + 23 * slot - 3 + 6,
								MainCanvas.screenWidth > 176 ? MainCanvas.screenWidth - 16 : MainCanvas.screenWidth - 8,
								slotY + 14 + MainCanvas.font.getHeight() + 23 * slot - 3 + 6);
					}
					selectSprite.drawAnim(g, 6, 5, slotY + 22 - 10, false);
					selectSprite.drawAnim(g, 21, 5, slotY + 23 + 22 - 10, false);
					selectSprite.drawAnim(g, 33, 5, slotY + 23 + 46 - 10, false);
					g.setColor(7946012);
					for (int slot = 0; slot < 3; slot++) {
						// Name id -1 (an empty slot, or an item with no name) draws nothing.
						short nameId = ItemData.table[selectedUnit.getStat(2 + slot) * 12 + 4];
						g.drawString(nameId == -1 ? "" : texts[nameId], (MainCanvas.screenHeight > 220 ? 67 : 47) - 8,
								slotY + 39 + 23 * slot - 10 + 1, 36);
					}
					// Bonus details appear only for a slot whose item has a name.
					if (ItemData.table[selectedUnit.getStat(2 + focusedColumn) * 12 + 4] != -1) {
						drawEquipInfo(g, slotY - 10, selectedUnit, focusedColumn);
					}
					if (MainCanvas.consumeKey(16384)) {
						focusedColumn--;
						if (focusedColumn < 0) {
							focusedColumn = 0;
						}
						scrollTimer = 110;
					}
					if (MainCanvas.consumeKey(16385)) {
						focusedColumn++;
						if (focusedColumn > 2) {
							focusedColumn = 2;
						}
						scrollTimer = 110;
					}
					if (MainCanvas.consumeKey(16386)) {
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = Hero.teamSizes[0] - 1;
						}
					}
					if (MainCanvas.consumeKey(16387)) {
						menuIndex++;
						if (menuIndex >= Hero.teamSizes[0]) {
							menuIndex = 0;
						}
					}
					// The fitting-item list uses focusedColumn as the slot kind, so it must be
					// built before the cursor is reset to 0.
					if (MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(16389)) {
						equipOpen = true;
						buildFilteredItems(selectedUnit, focusedColumn);
						firstVisibleRow = 0;
						focusedColumn = 0;
					}
					if (MainCanvas.consumeKey(16390)) {
						menuRow -= 5;
						menuIndex = 0;
					}
					break;
				}
				// list of items that fit the chosen slot
				int visibleRows = (MainCanvas.screenHeight - (MainCanvas.screenHeight > 220 ? 160 : 20))
						/ (MainCanvas.font.getHeight() + 4);
				drawRoundedPanel(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 10577963, true);
				g.setColor(4204047);
				g.drawString("\u0110\u01b0\u1ee3c trang b\u1ecb Danh s\u00e1ch", MainCanvas.centerX, 3, 17);
				int infoY = 20 + (MainCanvas.font.getHeight() + 4);
				String bonusText = "";
				// Here filteredItems holds ids from buildFilteredItems, so each one is multiplied
				// by 12 to reach its row.
				if (filteredItems != null && filteredItems.length > 0) {
					for (int item = firstVisibleRow; item < firstVisibleRow + visibleRows + 1; item++) {
						if (item < filteredItems.length) {
							if (firstVisibleRow + focusedColumn == item) {
								g.setColor(16769384);
								g.fillRect(10, 20 + (MainCanvas.font.getHeight() + 4) * (item - firstVisibleRow),
										MainCanvas.screenWidth - 18, MainCanvas.font.getHeight() + 4);
							}
							g.setColor(4204047);
							String name = texts[ItemData.table[filteredItems[item] * 12 + 4]];
							short attack = ItemData.table[filteredItems[item] * 12 + 2];
							short defense = ItemData.table[filteredItems[item] * 12 + 3];
							g.drawString(name, 10, 20 + (MainCanvas.font.getHeight() + 4) * (item - firstVisibleRow), 0);
							if (firstVisibleRow + focusedColumn == item) {
								// bonusText keeps the focused item's attack bonus (column 2) and
								// defence bonus (column 3), whichever are positive.
								if (attack > 0 && defense > 0) {
									bonusText = "T\u00e2\u0301n c\u00f4ng+" + attack + " Qu\u00f4\u0301c pho\u0300ng+"
											+ defense;
								} else if (attack > 0) {
									bonusText = "T\u00e2\u0301n c\u00f4ng+" + attack;
								} else if (defense > 0) {
									bonusText = "Pho\u0300ng thu\u0309+" + defense;
								}
							}
							g.drawLine(10, 22 + (MainCanvas.font.getHeight() + 4) * (item - firstVisibleRow + 1) - 4,
									MainCanvas.screenWidth - 10,
									22 + (MainCanvas.font.getHeight() + 4) * (item - firstVisibleRow + 1) - 4);
						}
					}
					for (int item = firstVisibleRow; item < firstVisibleRow + visibleRows + 1; item++) {
						if (item < filteredItems.length) {
							drawRoundedPanel(g, 10, infoY + (MainCanvas.font.getHeight() + 4) * focusedColumn,
									MainCanvas.screenWidth - 20, MainCanvas.font.getHeight() * 2 + 4, 16707212, false);
							g.setColor(4204047);
							g.drawString(bonusText, MainCanvas.centerX,
									infoY + (MainCanvas.font.getHeight() + 4) * focusedColumn
											+ (MainCanvas.font.getHeight() + 4) / 2,
									17);
						}
					}
				}
				if (MainCanvas.consumeKey(16390)) {
					equipOpen = false;
					focusedColumn = 0;
				}
				// Equipping puts the slot's old item back into the inventory, takes one of the new
				// item, stores its id in stat 2 + kind, recalculates the hero and rebuilds the
				// list for that kind.
				if ((MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(16389)) && filteredItems != null
						&& filteredItems.length > 0) {
					equipOpen = false;
					Hero.addItem(selectedUnit.getStat(2 + ItemData.table[filteredItems[focusedColumn + firstVisibleRow] * 12 + 6]),
							1);
					int itemId = filteredItems[focusedColumn + firstVisibleRow];
					Hero.addItem(itemId, -1);
					selectedUnit.setStat(2 + ItemData.table[filteredItems[focusedColumn + firstVisibleRow] * 12 + 6], itemId);
					selectedUnit.recalcStats(true, true);
					buildFilteredItems(selectedUnit, ItemData.table[filteredItems[focusedColumn + firstVisibleRow] * 12 + 6]);
				}
				if (MainCanvas.consumeKey(16390)) {
					if (subIndex > 5) {
						subIndex -= 5;
					} else {
						menuRow -= 5;
					}
					menuIndex = 0;
				}
				if (MainCanvas.consumeKey(16384)) {
					if (focusedColumn == 0) {
						firstVisibleRow--;
						if (firstVisibleRow < 0) {
							firstVisibleRow = 0;
						}
					}
					focusedColumn--;
					if (focusedColumn < 0) {
						focusedColumn = 0;
					}
				}
				if (MainCanvas.consumeKey(16385)) {
					// Down scrolls only when the cursor is on the last visible row and not on the
					// last entry; the window is clamped so it never runs past the end.
					if (focusedColumn != filteredItems.length - 1 && focusedColumn == visibleRows) {
						firstVisibleRow++;
						if (firstVisibleRow + visibleRows >= filteredItems.length - 1) {
							firstVisibleRow = filteredItems.length - visibleRows - 1;
						}
					}
					focusedColumn++;
					if (focusedColumn > visibleRows) {
						focusedColumn = visibleRows;
					}
					if (focusedColumn > filteredItems.length - 1) {
						focusedColumn = filteredItems.length - 1;
					}
				}
				break;
			}
			case 7:
				if (!useOpen) {
					// inventory by category
					int headY = MainCanvas.screenHeight > 220 ? 10 : 0;
					int headH = MainCanvas.font.getHeight() + 4;
					drawRoundedPanel(g, 0, headY, MainCanvas.screenWidth, headH, 10577963, false);
					for (int tab = 0; tab < subMenuLabels.length; tab++) {
						if (tab == menuIndex) {
							g.setColor(16711680);
						} else {
							g.setColor(4396288);
						}
						// Each tab is centred on a multiple of screenWidth / (tabs + 1); at 240 px
						// with three tabs that gives x 60, 120 and 180.
						int tabW = MainCanvas.screenWidth / (subMenuLabels.length + 1);
						g.drawString(subMenuLabels[tab], tabW * (tab + 1), (headH - MainCanvas.font.getHeight()) / 2 + headY,
								17);
					}
					int listY = headH + (MainCanvas.screenHeight > 220 ? 10 : 0);
					int listH = (MainCanvas.font.getHeight() + 2) * 3 + 4;
					drawRoundedPanel(g, 0, listY, MainCanvas.screenWidth, listH, 10577963, true);
					drawScrollBar(frameSprite, g, MainCanvas.screenWidth - 13, listY + 2, listH - 4,
							filteredItems.length > 0 ? filteredItems.length : 1);
					for (int row = 0; row < 3; row++) {
						if (row == focusedColumn) {
							g.setColor(15120444);
							// 208 / 240 of the screen width is the list's right edge; on a 176 px
							// screen that is 152.
							g.fillRect(7, listY + 2 + 2 + (MainCanvas.font.getHeight() + 2) * row,
									208 * MainCanvas.screenWidth / 240 - 4, MainCanvas.font.getHeight());
						}
						g.setColor(11760929);
						g.drawLine(7,
								listY + 2 + (MainCanvas.font.getHeight() + 2) + (MainCanvas.font.getHeight() + 2) * row,
								208 * MainCanvas.screenWidth / 240 - 4,
								listY + 2 + (MainCanvas.font.getHeight() + 2) + (MainCanvas.font.getHeight() + 2) * row);
					}
					g.setColor(4204047);
					int line = 0;
					int item = firstVisibleRow;
					while (item < firstVisibleRow + 3) {
						if (item < filteredItems.length) {
							int offset = filteredItems[item] * 12;
							g.drawString(texts[ItemData.table[offset + 4]], 7,
									listY + 1 + (MainCanvas.font.getHeight() + 2) + (MainCanvas.font.getHeight() + 2) * line,
									36);
							// The owned count is drawn right-aligned at the list's right edge.
							g.drawString("*" + Hero.inventory[filteredItems[item]], 208 * MainCanvas.screenWidth / 240,
									listY + 1 + (MainCanvas.font.getHeight() + 2) + (MainCanvas.font.getHeight() + 2) * line,
									40);
						}
						item++;
						line++;
					}
					drawRoundedPanel(g, 0, listY + listH, MainCanvas.screenWidth,
							MainCanvas.screenHeight - listH - headH, 10577963, true);
					g.setColor(16771209);
					int infoY = listH + headH;
					if (filteredItems.length > 0) {
						String info = "";
						int offset = filteredItems[focusedColumn + firstVisibleRow] * 12;
						// Kinds 0 to 2 show their combat bonus and the price in column 7; kind 3
						// shows the positive amounts from columns 0 and 1 before the price.
						switch (ItemData.table[offset + 6]) {
						case 0:
							info = "Ti\u0309 l\u00ea\u0323 Ba\u0323o ki\u0301ch:" + ItemData.table[offset + 0]
									+ ",Ba\u0323o ki\u0301ch:+" + ItemData.table[offset + 1] + ",T\u00e2\u0301n c\u00f4ng:+"
									+ ItemData.table[offset + 2] + ",Gia\u0301:" + ItemData.table[offset + 7];
							break;
						case 1:
							info = "Qu\u00f4\u0301c pho\u0300ng:+" + ItemData.table[offset + 3] + ",Gia\u0301:"
									+ ItemData.table[offset + 7];
							break;
						case 2:
							info = "Qu\u00f4\u0301c pho\u0300ng:+" + ItemData.table[offset + 3] + ",Gia\u0301:"
									+ ItemData.table[offset + 7];
							break;
						case 3:
							if (ItemData.table[offset + 0] > 0) {
								info = info + "Ma\u0301u:+" + ItemData.table[offset + 0];
							}
							if (ItemData.table[offset + 1] > 0) {
								info = info + "T\u01b0\u0301c gi\u00e2\u0323n:+" + ItemData.table[offset + 1];
							}
							info = info + "Gia\u0301:" + ItemData.table[offset + 7];
							break;
						default:
							break;
						}
						// Column 5 (4 + 1) holds the description text id; -1 means only the stats
						// line is shown.
						int descIdx = filteredItems[focusedColumn + firstVisibleRow] * 12 + 4 + 1;
						String text;
						if (ItemData.table[descIdx] != -1) {
							text = texts[ItemData.table[descIdx]] + info;
						} else {
							text = info;
						}
						g.setClip(0, listH + headH + 2, MainCanvas.screenWidth, MainCanvas.screenHeight - listH - headH);
						int curY = 0;
						// perLine counts how many wide glyphs fit in the width minus 40, as an
						// estimate of chars per line.
						int perLine = (MainCanvas.screenWidth - 40) / MainCanvas.font.charWidth('\u60c5');
						if (text != null) {
							// long descriptions scroll upwards
							if (text.length() / perLine * MainCanvas.font.getHeight() > 100) {
								scrollTimer--;
								if (scrollTimer < -text.length() / perLine * MainCanvas.font.getHeight()) {
									scrollTimer = 110;
								}
							} else {
								scrollTimer = 0;
							}
							int curX = 0;
							for (int c = 0; c < text.length(); c++) {
								g.drawChar(text.charAt(c), 5 + curX % (MainCanvas.screenWidth - 16),
										scrollTimer + infoY + 4 + curY * MainCanvas.font.getHeight(), 20);
								curX += MainCanvas.font.charWidth(text.charAt(c));
								if (curX % (MainCanvas.screenWidth - 16) < MainCanvas.font.charWidth(text.charAt(c))) {
									curY++;
								}
							}
						}
					}
				}
				// Resets the clip that the description set, before any dialog is drawn.
				MainCanvas.setClipScreen(g);
				if (useOpen) {
					// choose the hero who uses or equips the item
					int dlgW = 128;
					int dlgH = 128;
					int dlgX = MainCanvas.centerX - dlgW / 2;
					int dlgY = MainCanvas.centerY - dlgH / 2;
					drawRoundedPanel(g, dlgX, dlgY, dlgW, dlgH, 15120444, true);
					frameSprite.drawAnim(g, 4, dlgX + dlgW - 30, dlgY + dlgH - 8, false);
					frameSprite.computeBounds(abc, 3);
					frameSprite.drawAnim(g, 3, dlgX + 17, dlgY + dlgH - 8, false);
					for (int member = 0; member < Hero.teamSizes[0]; member++) {
						Hero hero = Hero.getUnit(0, member);
						if (hero != null) {
							if (member == focusedRow) {
								g.setColor(16711680);
							} else {
								g.setColor(4396288);
							}
							g.drawString(texts[hero.getStat(6)], dlgX + 24 - 8, dlgY + 52 + 26 * member, 36);
							int attackTrend = 0;
							int defenseTrend = 0;
							int equipped = 0;
							// Column 6 picks the slot to compare: kinds 0, 1 and 2 use stats 2, 3
							// and 4, and any other kind has nothing to compare.
							switch (ItemData.table[filteredItems[focusedColumn + firstVisibleRow] * 12 + 6]) {
							case 0:
								equipped = hero.getStat(2);
								break;
							case 1:
								equipped = hero.getStat(3);
								break;
							case 2:
								equipped = hero.getStat(4);
								break;
							default:
								equipped = -1;
								break;
							}
							if (equipped >= 0) {
								short oldAttack = ItemData.table[equipped * 12 + 2];
								int candidate = filteredItems[focusedColumn + firstVisibleRow];
								short newAttack = ItemData.table[candidate * 12 + 2];
								// Trend 1 means the candidate is better than the equipped item and
								// 2 means it is worse; the arrows are drawn only on tab 0.
								if (newAttack > oldAttack) {
									attackTrend = 1;
								} else if (newAttack < oldAttack) {
									attackTrend = 2;
								}
								short oldDefense = ItemData.table[equipped * 12 + 3];
								short newDefense = ItemData.table[filteredItems[focusedColumn + firstVisibleRow] * 12 + 3];
								if (newDefense > oldDefense) {
									defenseTrend = 1;
								} else if (newDefense < oldDefense) {
									defenseTrend = 2;
								}
							}
							if (menuIndex < 1) {
								if (attackTrend == 1) {
									frameSprite.drawAnim(g, 1, dlgX + 63, dlgY + 52 + 26 * member, false);
								} else if (attackTrend == 2) {
									frameSprite.drawAnim(g, 2, dlgX + 63, dlgY + 52 + 26 * member, false);
								}
								if (defenseTrend == 1) {
									frameSprite.drawAnim(g, 1, dlgX + 89, dlgY + 52 + 26 * member, false);
								} else if (defenseTrend == 2) {
									frameSprite.drawAnim(g, 2, dlgX + 89, dlgY + 52 + 26 * member, false);
								}
							}
							// On tab 1 each member shows HP (stat 8 of 9) and MP (stat 13 of 14)
							// bars instead.
							if (menuIndex == 1) {
								drawProgressBar(g, 16711680, dlgX + 55 + 15, dlgY + 52 - 17 + 26 * member + 2, 48, 6,
										hero.getStat(8), hero.getStat(9));
								drawProgressBar(g, 255, dlgX + 55 + 15, dlgY + 52 - 9 + 26 * member + 2, 48, 6,
										hero.getStat(13), hero.getStat(14));
							}
						}
					}
					for (int row = 0; row < 3; row++) {
						g.setColor(11760929);
						g.drawLine(dlgX + 24 - 8, dlgY + 53 + 26 * row, dlgX + dlgW - 24 + 15, dlgY + 53 + 26 * row);
					}
					g.drawLine(dlgX + 24 - 8, dlgY + 24, dlgX + dlgW - 24 + 15, dlgY + 24);
					g.setColor(4204047);
					g.drawString(menuIndex != 0 && menuIndex != 2 ? "Ai s\u1eed d\u1ee5ng:" : "Ai thi\u1ebft b\u1ecb:",
							dlgX + 24 - 8, dlgY + 22, 36);
					if (MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(16389) || MainCanvas.consumeKey(53)) {
						short kind = ItemData.table[filteredItems[focusedColumn + firstVisibleRow] * 12 + 6];
						// Non-equipment kinds close the dialog at once. Equipment closes only
						// after the class check passes; a mismatched class returns with the dialog
						// still open.
						if (kind > 2) {
							useOpen = false;
						}
						switch (kind) {
						case 0:
						case 1:
						case 2: {
							Hero hero = Hero.getUnit(0, focusedRow);
							int oldItem = hero.getStat(2 + kind);
							int newItem = filteredItems[focusedColumn + firstVisibleRow];
							switch (ItemData.table[newItem * 12 + 9]) {
							case 0:
								if (hero.type != 0) {
									return;
								}
								break;
							case 1:
								if (hero.type != 1) {
									return;
								}
								break;
							default:
								break;
							}
							useOpen = false;
							// The slot is emptied and its old item returned before the new item is
							// placed, and the list is rebuilt after each change so that ids and
							// counts stay in step.
							Hero.getUnit(0, focusedRow).setStat(2 + kind, 0);
							Hero.addItem(oldItem, 1);
							Hero.getUnit(0, focusedRow).recalcStats(true, true);
							buildItemListFor(null);
							int current = Hero.getUnit(0, focusedRow).getStat(2 + kind);
							if (current != 0) {
								Hero.addItem(current, 1);
							}
							Hero.getUnit(0, focusedRow).setStat(2 + kind, newItem);
							Hero.addItem(newItem, -1);
							Hero.getUnit(0, focusedRow).recalcStats(true, true);
							buildItemListFor(null);
							break;
						}
						case 3: {
							int itemId = filteredItems[focusedColumn + firstVisibleRow];
							// Uses one item and rebuilds the list only when the count reaches
							// zero, so the entry then leaves the list; columns 0 and 1 are added
							// to stats 8 and 13.
							Hero.inventory[itemId]--;
							if (Hero.inventory[itemId] == 0) {
								buildItemListFor(null);
							}
							short hp = ItemData.table[itemId * 12 + 0];
							short mp = ItemData.table[itemId * 12 + 1];
							Hero.getUnit(0, focusedRow).addStat(8, hp);
							Hero.getUnit(0, focusedRow).addStat(13, mp);
							break;
						}
						case 4: {
							int itemId = filteredItems[focusedColumn + firstVisibleRow];
							Hero.inventory[itemId]--;
							if (Hero.inventory[itemId] == 0) {
								buildItemListFor(null);
							}
							// Kind 4 items teach the skill whose id is in column 9.
							short skillId = ItemData.table[itemId * 12 + 9];
							Hero.getUnit(0, focusedRow).addSkill(skillId);
							break;
						}
						default:
							break;
						}
						// Any confirm sends the cursor back to the first entry, since the list may
						// have shrunk.
						firstVisibleRow = 0;
						focusedColumn = 0;
					}
					if (MainCanvas.consumeKey(16384)) {
						focusedRow--;
						if (focusedRow < 0) {
							focusedRow = 0;
						}
						scrollTimer = 110;
					}
					if (MainCanvas.consumeKey(16385)) {
						focusedRow++;
						if (focusedRow > Hero.teamSizes[0] - 1) {
							focusedRow = Hero.teamSizes[0] - 1;
						}
						scrollTimer = 110;
					}
					if (MainCanvas.consumeKey(16390)) {
						useOpen = false;
					}
					break;
				}
				if (MainCanvas.consumeKey(16390)) {
					menuRow -= 5;
					menuIndex = 0;
				}
				// Only tabs 0 and 1 open the use dialog.
				if ((MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(16389)) && filteredItems.length > 0
						&& menuIndex < 2) {
					useOpen = true;
				}
				if (MainCanvas.consumeKey(16384)) {
					if (focusedColumn == 0) {
						firstVisibleRow--;
						if (firstVisibleRow < 0) {
							firstVisibleRow = 0;
						}
					}
					focusedColumn--;
					if (focusedColumn < 0) {
						focusedColumn = 0;
					}
				}
				// Down on the bottom row scrolls and returns at once, so the tab keys and the
				// corner marks are skipped for that frame.
				if (MainCanvas.consumeKey(16385)) {
					if (focusedColumn == 2) {
						firstVisibleRow++;
						if (firstVisibleRow > filteredItems.length - 3) {
							firstVisibleRow = filteredItems.length - 3;
						}
						return;
					}
					focusedColumn++;
					if (focusedColumn > filteredItems.length - 1) {
						focusedColumn = filteredItems.length - 1 < 0 ? 0 : filteredItems.length - 1;
					}
				}
				// Tabs clamp at both ends instead of wrapping; each change rebuilds the list and
				// resets the cursor.
				if (MainCanvas.consumeKey(16386)) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 0;
					}
					buildItemListFor(null);
					focusedColumn = 0;
					firstVisibleRow = 0;
				}
				if (MainCanvas.consumeKey(16387)) {
					menuIndex++;
					if (menuIndex > subMenuLabels.length - 1) {
						menuIndex = subMenuLabels.length - 1;
					}
					buildItemListFor(null);
					focusedColumn = 0;
					firstVisibleRow = 0;
				}
				break;
			case 8: {
				// quest list
				int rowW = 114;
				int headY = 0;
				// Row width grows with screen height: 114 px, then 136 above 160 px, then 200
				// above 220 px.
				if (MainCanvas.screenHeight > 220) {
					rowW = 200;
					headY = 10;
				} else if (MainCanvas.screenHeight > 160) {
					rowW = 136;
				}
				int headH = MainCanvas.font.getHeight() + 4;
				drawRoundedPanel(g, 0, headY, MainCanvas.screenWidth, headH, 10577963, false);
				g.setColor(4396288);
				g.drawString("Ch\u01b0a Ho\u00e0n th\u00e0nh Nhi\u1ec7m v\u1ee5!", MainCanvas.centerX, headY + 2, 17);
				int listY = headH;
				if (MainCanvas.screenHeight > 220) {
					listY = 68;
				}
				int listH = (MainCanvas.font.getHeight() + 2) * 3 + 4;
				drawRoundedPanel(g, 0, listY, MainCanvas.screenWidth, listH, 10577963, true);
				for (int row = 0; row < 3; row++) {
					if (row == focusedColumn) {
						g.setColor(15120444);
						g.fillRect(7, listY + (MainCanvas.font.getHeight() + 2) + (MainCanvas.font.getHeight() + 2) * row
								- MainCanvas.font.getHeight(), rowW, MainCanvas.font.getHeight());
					}
					g.setColor(11760929);
					g.drawLine(4, listY + (MainCanvas.font.getHeight() + 2) + (MainCanvas.font.getHeight() + 2) * row,
							rowW + 8, listY + (MainCanvas.font.getHeight() + 2) + (MainCanvas.font.getHeight() + 2) * row);
				}
				// An empty quest list still hands the scroll bar 10, so it never divides by zero.
				int size = Hero.taskList.size();
				if (size == 0) {
					size = 10;
				}
				drawScrollBar(frameSprite, g, MainCanvas.screenWidth - 13, listY + 3, listH - 6, size);
				g.setColor(4396288);
				int line = 0;
				int quest = firstVisibleRow;
				while (quest < firstVisibleRow + 3) {
					if (quest < Hero.taskList.size()) {
						// Each quest owns two texts: its title at 123 + 2 * id and its description
						// at 124 + 2 * id. Hero.taskList holds the ids as objects whose string form
						// parses as an int.
						g.drawString(texts[123 + Integer.parseInt(Hero.taskList.elementAt(quest).toString()) * 2], 8,
								listY + (MainCanvas.font.getHeight() + 2) + MainCanvas.font.getHeight() * line, 36);
					}
					quest++;
					line++;
				}
				int descH = MainCanvas.screenHeight - headH - listH;
				if (MainCanvas.screenHeight > 220) {
					descH = 116;
				}
				drawRoundedPanel(g, 0, listY + listH, MainCanvas.screenWidth, descH, 10577963, true);
				g.setColor(4396288);
				if (Hero.taskList.size() > 0) {
					String desc = texts[124
							+ Integer.parseInt(Hero.taskList.elementAt(firstVisibleRow + focusedColumn).toString()) * 2];
					int curY = 0;
					// Fixed-pitch wrap: char c goes to column c % perLine of row c / perLine, with
					// every column one wide glyph wide. Example with 10 per line: char 23 lands in
					// column 3 of row 2.
					int perLine = (MainCanvas.screenWidth - 10) / MainCanvas.font.charWidth('\u60c5');
					for (int c = 0; c < desc.length(); c++) {
						if (c % perLine == 0 && c != 0) {
							curY++;
						}
						g.drawChar(desc.charAt(c), 5 + c % perLine * MainCanvas.font.charWidth('\u60c5'),
								listY + listH + 3 + curY * MainCanvas.font.getHeight(), 20);
					}
				}
				if (MainCanvas.consumeKey(16384)) {
					if (focusedColumn == 0) {
						firstVisibleRow--;
						if (firstVisibleRow < 0) {
							firstVisibleRow = 0;
						}
					}
					focusedColumn--;
					if (focusedColumn < 0) {
						focusedColumn = 0;
					}
				}
				if (MainCanvas.consumeKey(16385)) {
					if (focusedColumn == 2) {
						firstVisibleRow++;
						// The window is clamped to the quest count and never goes below 0; the
						// cursor is clamped the same way.
						if (firstVisibleRow > Hero.taskList.size() - 3) {
							firstVisibleRow = Hero.taskList.size() - 3;
							if (firstVisibleRow < 0) {
								firstVisibleRow = 0;
							}
						}
					}
					focusedColumn++;
					if (focusedColumn > 2) {
						focusedColumn = 2;
					}
					if (focusedColumn > Hero.taskList.size() - 1) {
						focusedColumn = Hero.taskList.size() - 1;
						if (focusedColumn < 0) {
							focusedColumn = 0;
						}
					}
				}
				if (MainCanvas.consumeKey(16390)) {
					menuRow -= 5;
				}
				break;
			}
			case 9: {
				if (subIndex > 5) {
					// save (6) or load (7) slot list
					drawSaveList(g, subIndex == 6);
					if (MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(16389)) {
						if (subIndex == 6) {
							// Saving writes the slot's timestamp and the timestamp record first,
							// then the hero save, the person state and the quest data, each under
							// the slot's name.
							saveTimes[saveSlotIndex] = currentTimestamp();
							writeSaveTimes();
							Hero.saveAll(resourceNames[saveSlotIndex], 2);
							savePersonState(resourceNames[saveSlotIndex]);
							Hero.saveTasks(resourceNames[saveSlotIndex]);
						} else if (subIndex == 7 && !saveTimes[saveSlotIndex].equals("null")) {
							goTo(21);
							Hero.loadTasks(resourceNames[saveSlotIndex]);
						}
					}
					if (MainCanvas.consumeKey(16390)) {
						// Back turns 6 into the save entry 1 and 7 into the load entry 2.
						subIndex -= 5;
					}
					break;
				}
				int h = MainCanvas.font.getHeight() + 8;
				// Each button is four wide glyphs plus 12 wide, and buttons are stacked one button
				// height apart; large screens use fixed positions instead.
				int w = MainCanvas.font.charWidth('\u5f00') * 4 + 12;
				int buttonX = MainCanvas.centerX - w / 2;
				int buttonY = (MainCanvas.screenHeight - h * 6) / 2 + 12;
				if (MainCanvas.screenHeight > 220) {
					buttonX = 58;
					buttonY = 65;
					w = 122;
					h = 34;
				}
				for (int n = 0; n < systemMenuLabels.length; n++) {
					drawLabelButton(g, buttonX, buttonY + h * n, w, h, systemMenuLabels[n], subIndex == n);
				}
				if (MainCanvas.consumeKey(16384)) {
					subIndex--;
					if (subIndex < 0) {
						subIndex = systemMenuLabels.length - 1;
					}
				}
				if (MainCanvas.consumeKey(16385)) {
					subIndex++;
					if (subIndex > systemMenuLabels.length - 1) {
						subIndex = 0;
					}
				}
				if (MainCanvas.consumeKey(16390)) {
					menuRow -= 5;
				}
				// Everything below runs only when a confirm key was consumed.
				if (!MainCanvas.consumeKey(16388) && !MainCanvas.consumeKey(16389)) {
					break;
				}
				switch (subIndex) {
				case 0:
					// Resume closes the side menu and gives input back to the scene.
					sideMenuOpen = false;
					Scene.inputEnabled = true;
					break;
				case 1:
					saveSlotIndex = 0;
					// Save reloads the labels and opens the slot list in place by making subIndex
					// 6.
					subIndex += 5;
					readSaveTimes();
					break;
				case 2:
					saveSlotIndex = 0;
					readSaveTimes();
					// Load goes through the load screen 21, which returns to returnScreen on back.
					goTo(21);
					break;
				case 3:
					goTo(9);
					break;
				case 4:
					// Screen 18 asks for confirmation before unloading the scene and returning to
					// the main menu.
					goTo(18);
					break;
				case 5:
					// exitChoice 1 with exitFromGame true sends a confirmed exit back to the
					// in-game menu instead of the main menu.
					exitChoice = 1;
					exitFromGame = true;
					goTo(13);
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
		if (!useOpen) {
			// The left mark is left out on page 8, and on page 7 when menuIndex is 3.
			if ((menuIndex != 3 || menuRow != 7) && menuRow != 8) {
				frameSprite.drawAnim(g, 3, 0, MainCanvas.screenHeight, false);
			}
			frameSprite.computeBounds(abc, 3);
			frameSprite.drawAnim(g, 4, MainCanvas.screenWidth - abc[2], MainCanvas.screenHeight, false);
		}
	}

	/**
	 * Draws one row per slot with its timestamp, or a placeholder for "null" and "a", and moves
	 * the highlight with up and down, wrapping at both ends. Confirm handling is left to the
	 * caller.
	 */
	public void drawSaveList(Graphics g, boolean saving) {
		g.setColor(10577963);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int slotCount = saveTimes.length;
		for (int i = 0; i < slotCount; i++) {
			if (i == saveSlotIndex) {
				g.setColor(4203535);
				g.fillRoundRect(10, (MainCanvas.screenHeight > 220 ? 80 : 10) + (MainCanvas.font.getHeight() + 10) * i,
						MainCanvas.screenWidth - 20, MainCanvas.font.getHeight() + 10, 5, 5);
			}
			g.setColor(16771471);
			if (!saveTimes[i].equals("null") && !saveTimes[i].equals("a")) {
				g.drawString(saveTimes[i], MainCanvas.centerX,
						(MainCanvas.screenHeight > 220 ? 80 : 10) + (MainCanvas.font.getHeight() + 10) * i + 5, 17);
			} else {
				g.drawString("Kh\u00f4ng kh\u00ed", MainCanvas.centerX,
						(MainCanvas.screenHeight > 220 ? 80 : 10) + (MainCanvas.font.getHeight() + 10) * i + 5, 17);
			}
		}
		if (frameSprite != null) {
			frameSprite.drawAnim(g, 3, 0, MainCanvas.screenHeight, false);
			frameSprite.drawAnim(g, 4, MainCanvas.screenWidth - 12, MainCanvas.screenHeight, false);
		}
		if (MainCanvas.consumeKey(16384)) {
			saveSlotIndex--;
			if (saveSlotIndex < 0) {
				saveSlotIndex = slotCount - 1;
			}
		}
		if (MainCanvas.consumeKey(16385)) {
			saveSlotIndex++;
			if (saveSlotIndex > slotCount - 1) {
				saveSlotIndex = 0;
			}
		}
	}

	/**
	 * Writes every slot label as UTF into one record of the timestamp store: the record is added
	 * when the store is empty, otherwise record 1 is overwritten. A failure partway through
	 * writing still stores the bytes written before it.
	 */
	public static void writeSaveTimes() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("timesave", true);
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytestream);
			try {
				for (int i = 0; i < saveTimes.length; i++) {
					stream.writeUTF(saveTimes[i]);
				}
			} catch (Exception exception) {
				System.out.println("saveTime error");
			}
			byte[] data = bytestream.toByteArray();
			if (recordstore.getNumRecords() == 0) {
				recordstore.addRecord(data, 0, data.length);
			} else {
				recordstore.setRecord(1, data, 0, data.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("saveTime error " + exception.toString());
		}
	}

	/**
	 * Reads the labels back into saveTimes in slot order. An empty store leaves the defaults, and
	 * a short record leaves the later slots as they were, because the read error is dropped.
	 */
	public static void readSaveTimes() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("timesave", true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return;
			}
			try {
				byte[] data = recordstore.getRecord(1);
				ByteArrayInputStream bytestream = new ByteArrayInputStream(data);
				DataInputStream stream = new DataInputStream(bytestream);
				for (int i = 0; i < saveTimes.length; i++) {
					saveTimes[i] = stream.readUTF();
				}
			} catch (Exception exception) {
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Fills Hero.stateTable from the slot's person-state store, reading shorts row by row in the
	 * order savePersonState writes them; an empty store or a short record leaves the remaining
	 * values untouched.
	 */
	public static void loadPersonState(String resName) {
		try {
			RecordStore recordstore = RecordStore.openRecordStore(resName + "personstate", true);
			if (recordstore.getNumRecords() == 0) {
				recordstore.closeRecordStore();
				return;
			}
			try {
				byte[] data = recordstore.getRecord(1);
				ByteArrayInputStream bytestream = new ByteArrayInputStream(data);
				DataInputStream stream = new DataInputStream(bytestream);
				for (int i = 0; i < Hero.stateTable.length; i++) {
					for (int j = 0; j < Hero.stateTable[i].length; j++) {
						Hero.stateTable[i][j] = stream.readShort();
					}
				}
			} catch (Exception exception) {
				System.out.println("loadPersonState error");
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("loadPersonState error");
			exception.printStackTrace();
		}
	}

	/**
	 * Writes Hero.stateTable as shorts, row by row, to record 1 of the slot's person-state store,
	 * adding the record on first use.
	 */
	public static void savePersonState(String resName) {
		try {
			RecordStore recordstore = RecordStore.openRecordStore(resName + "personstate", true);
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bytestream);
			try {
				for (int i = 0; i < Hero.stateTable.length; i++) {
					for (int j = 0; j < Hero.stateTable[i].length; j++) {
						stream.writeShort(Hero.stateTable[i][j]);
					}
				}
			} catch (Exception exception) {
				System.out.println("savepersonstate error");
			}
			byte[] data = bytestream.toByteArray();
			if (recordstore.getNumRecords() == 0) {
				recordstore.addRecord(data, 0, data.length);
			} else {
				recordstore.setRecord(1, data, 0, data.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println("savepersonstate error " + exception.toString());
		}
	}

	/**
	 * Builds a year-month-day hour:minute label in the default time zone, without zero padding, so
	 * 9:05 comes out as "9:5"; Calendar months start at 0, hence the + 1.
	 */
	public static String currentTimestamp() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		return year + "-" + month + "-" + day + " " + hour + ":" + minute;
	}

	public void releaseLogos() {
		logoImages = null;
	}

	/**
	 * Paints one frame and handles that frame's keys for whichever screen is active, and always
	 * returns true. Screens change through goTo, which clears the key state, so one key press acts
	 * on at most one screen. The in-game screen 7 layers the map, dialog, battle, popup and wipe,
	 * and hands the side menu to drawScreen.
	 */
	public boolean paintFrame(Graphics g) {
		g.setFont(MainCanvas.font);
		if (cheatEnabled && !sideMenuOpen && !creditsOpen && !battleOpen && !popupOpen && !Hero.scriptRunning
				&& MainCanvas.consumeKey(42)) {
			encountersEnabled = !encountersEnabled;
			if (encountersEnabled) {
				showMessage("Kh\u00f4ng ch\u1ebf \u0111\u1ed9 Yudi \u0111\u01b0\u1ee3c t\u1eaft");
			} else {
				showMessage("Kh\u00f4ng Yudi ch\u1ebf \u0111\u1ed9 m\u1edf");
			}
		}
		// Raised before the dispatch, so screen 5's load step and the marquee advance once per
		// frame.
		frameTick++;
		switch (screenState) {
		case 0:
			// Phases: 0 shows the title, 1 and 2 the logos (2 on white), 3 the third logo, and 4
			// draws nothing new. Each phase after 0 waits 1.5 s, and going past 4 opens the main
			// menu and drops the logos.
			if (logoPhase == 3) {
				g.setColor(0);
				g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				g.drawImage(logoImages[2], MainCanvas.centerX, MainCanvas.centerY, 3);
			} else if (logoPhase < 3) {
				int logoY = MainCanvas.centerY;
				if (logoPhase == 0) {
					g.setColor(0);
					g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					g.drawImage(titleImage, MainCanvas.centerX, MainCanvas.centerY, 3);
					logoY += 35;
				} else if (logoPhase == 1) {
					g.setColor(0);
					g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					g.drawImage(logoImages[0], MainCanvas.centerX, logoY, 3);
				} else if (logoPhase == 2) {
					g.setColor(16777215);
					g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					g.drawImage(logoImages[1], MainCanvas.centerX, logoY, 3);
				}
			}
			try {
				if (logoPhase != 0) {
					Thread.sleep(1500L);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			logoPhase++;
			if (logoPhase > 4) {
				goTo(4);
				releaseLogos();
			}
			break;
		case 4: {
			// Mode 3 lets both up/down and left/right move through the main menu entries.
			stepSubIndex(3);
			MainCanvas.fillScreen(0);
			g.drawImage(titleImage, MainCanvas.centerX, MainCanvas.centerY, 3);
			String menuText = mainMenuLabels[subIndex];
			if (subIndex == 2) {
				g.setColor(16711680);
			} else {
				g.setColor(16773120);
			}
			g.drawString(menuText, MainCanvas.centerX, MainCanvas.screenHeight - 6, 33);
			// Entries: 0 new game, 1 load list, 2 makes a platform request and shuts the game, 3
			// help, 4 screen 10, 5 an exit confirmation that returns to the main menu.
			if (MainCanvas.consumeKey(32772)) {
				switch (subIndex) {
				case 0:
					startGame(-3, 0);
					creditsOpen = false;
					break;
				case 1:
					creditsOpen = false;
					goTo(21);
					break;
				case 2:
					try {
						CMidlet.instance.platformRequest("http://games.portal.example/go");
						MainCanvas.running = false;
						CMidlet.instance.destroyApp(true);
						break;
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
						break;
					}
				case 3:
					goTo(9);
					break;
				case 4:
					goTo(10);
					break;
				case 5:
					exitChoice = 1;
					exitFromGame = false;
					goTo(13);
					break;
				default:
					break;
				}
			}
			break;
		}
		case 5:
			// Each frame runs one load step, and frameTick climbs to 100, which the bar shows.
			// Example with 4 icons: successive frames run steps 0, 10, 11, 12, 13 and then 14,
			// which loads the level.
			frameTick = loadLevelStep(currentLevel, frameTick);
			MainCanvas.fillScreen(0);
			viewport[0] = 0;
			viewport[1] = 0;
			viewport[2] = MainCanvas.screenWidth;
			viewport[3] = MainCanvas.screenHeight;
			viewport[4] = 120;
			viewport[5] = 0;
			setBarClip(g, viewport, 3, true, frameTick, 100);
			drawProgressBar(g, 16711680, (MainCanvas.screenWidth - 100) / 2, MainCanvas.centerY, 100, 8, frameTick, 100);
			// At 100 the level is started and play begins on screen 7.
			if (frameTick == 100) {
				Hero.startUnitIndex = -1;
				Scene.startLevel();
				goTo(7);
			}
			break;
		case 7:
			if (!sideMenuOpen) {
				if (!creditsOpen) {
					// While a wipe runs (slideX 0 or more), all keys are dropped.
					if (slideX >= 0) {
						MainCanvas.clearKeyState();
					}
					if (debugMode) {
						Hero.leader.showDebug = !Hero.leader.showDebug;
					}
					Scene.paint(g);
					if (detailOpen) {
						drawDetail(g);
						if (MainCanvas.consumeKey(16390)) {
							closeDetail();
						}
					}
					if (battleOpen) {
						drawBattle(g);
					}
					if (popupOpen && !creditsOpen) {
						drawPopup(g);
					}
					if (slideX >= 0) {
						drawFade(g);
					}
					if (Scene.exitRequested) {
						Scene.unload();
						// A nextLevel within [0, levelCount) loads that level, -2 opens the
						// defeat screen, and anything else returns to the main menu.
						if (Scene.nextLevel >= 0 && Scene.nextLevel < levelCount) {
							currentLevel = Scene.nextLevel;
							goTo(5);
							break;
						}
						if (Scene.nextLevel == -2) {
							goTo(12);
							break;
						}
						goTo(4);
						break;
					}
					// Map keys work only when no battle, popup or script is running.
					if (!battleOpen && !popupOpen && !Hero.scriptRunning) {
						// Key 16389 opens the side menu through screen 8.
						if (MainCanvas.consumeKey(16389)) {
							goTo(8);
							break;
						}
						if (MainCanvas.consumeKey(16390)) {
							scrollTimer = 0;
							inSubMenu = true;
							selectedIndices = new int[buyOptions.length];
							for (int n = 0; n < selectedIndices.length; n++) {
								selectedIndices[n] = n;
							}
							break;
						}
						// Select or a tap on the unit starts the interaction; type 37 has its own
						// handler.
						if (Hero.targetUnit != null
								&& (MainCanvas.consumeKey(32772) || Hero.targetUnit.containsPointer(Hero.hitOffsets))) {
							switch (Hero.targetUnit.type) {
							case 37:
								Hero.claimReward(Hero.targetUnit);
								break;
							default:
								Hero.leader.turnTo(Hero.targetUnit);
								openDetail(Hero.targetUnit.dialogId());
								break;
							}
						}
					}
					break;
				}
				// scrolling credits
				g.setColor(0);
				g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				scrollY -= 2;
				if (scrollY < MainCanvas.screenHeight - scrollLines.length * 25) {
					scrollY = MainCanvas.screenHeight - scrollLines.length * 25;
				}
				if (scrollY == MainCanvas.screenHeight - scrollLines.length * 25) {
					if (MainCanvas.consumeKey(16389) || MainCanvas.consumeKey(16388)) {
						creditsOpen = false;
					}
					int[] bounds = new int[6];
					frameSprite.computeBounds(bounds, 3);
					frameSprite.drawAnim(g, 3, 2, MainCanvas.screenHeight, false);
				}
				g.setColor(16777215);
				if (scrollLines != null) {
					for (int line = 0; line < scrollLines.length; line++) {
						// Only lines whose y lies on the screen are drawn.
						if (scrollY + line * 25 <= MainCanvas.screenHeight && scrollY + line * 25 >= 0) {
							g.drawString(scrollLines[line], MainCanvas.centerX, scrollY + line * 25, 17);
						}
					}
				}
				break;
			}
			if (sideMenuOpen) {
				// The map stays visible behind the top list, but not behind the full pages.
				if (menuRow < 5) {
					Scene.paint(g);
				}
				drawScreen(g, menuRow);
				if (popupOpen) {
					drawPopup(g);
				} else {
					switch (menuRow) {
					default:
						break;
					}
				}
				if (menuRow < 5) {
					// Left/up and right/down cycle through the five top rows with wrap-around.
					if (MainCanvas.consumeKey(16386) || MainCanvas.consumeKey(16384)) {
						menuRow--;
						if (menuRow < 0) {
							menuRow = 4;
						}
					}
					if (MainCanvas.consumeKey(16387) || MainCanvas.consumeKey(16385)) {
						menuRow++;
						if (menuRow > 4) {
							menuRow = 0;
						}
					}
					// Confirm opens page menuRow + 5 with the cursor, tab and list reset. Page 7
					// (inventory) needs its list built first, and every page starts on the first
					// party member.
					if (MainCanvas.consumeKey(16389) || MainCanvas.consumeKey(16388)) {
						menuRow += 5;
						if (menuRow == 4) {
							subIndex = 6;
							subMax = 9;
						}
						focusedColumn = 0;
						firstVisibleRow = 0;
						menuIndex = 0;
						if (menuRow == 7) {
							buildItemListFor(null);
						}
						useOpen = false;
						selectedUnit = Hero.getUnit(0, 0);
					}
					if (MainCanvas.consumeKey(16390)) {
						sideMenuOpen = false;
						Scene.inputEnabled = true;
					}
				}
			}
			break;
		// Help (9) and screen 10 show text pages scrolled by held keys. Any exit key returns to
		// returnScreen with subIndex 3 for help or 4 for screen 10, so the main menu reopens on
		// the entry that led there; when returnScreen is 8, the in-game menu opens on row 3.
		case 9:
		case 10:
			drawRoundedPanel(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 10577963, false);
			handleScrollKey(itemList);
			drawMenuFrame(g, screenState == 9 ? 8 : 9, 0, 0, false);
			if (!MainCanvas.consumeKey(16390) && !MainCanvas.consumeKey(32772) && !MainCanvas.consumeKey(16389)) {
				break;
			}
			if (returnScreen == 8) {
				switchScreen(returnScreen, 2);
				menuRow = 3;
				break;
			}
			switchScreen(returnScreen, screenState == 9 ? 3 : 4);
			break;
		case 12:
			// After a defeat, 16389 opens the load list and 16390 the main menu.
			drawTextBox(g, texts[16], texts[20], texts[21], true);
			if (MainCanvas.consumeKey(16389)) {
				goTo(21);
				break;
			}
			if (MainCanvas.consumeKey(16390)) {
				goTo(4);
			}
			break;
		case 13:
			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(16777215);
			// exitChoice 1 asks yes or no: 16389 leaves for the in-game menu or the main menu,
			// depending on exitFromGame, and 16390 goes to screen 23.
			if (exitChoice == 1) {
				g.drawString("Kh\u00f4ng", 5, MainCanvas.screenHeight - 5, 36);
				g.drawString("Co\u0301", MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5, 40);
				g.drawString("Th\u1eeba nh\u1eadn r\u1eb1ng r\u00fat", MainCanvas.centerX, MainCanvas.centerY, 33);
				if (MainCanvas.consumeKey(16389)) {
					if (exitFromGame) {
						goTo(8);
						break;
					}
					goTo(4);
					break;
				}
				if (MainCanvas.consumeKey(16390)) {
					goTo(23);
				}
				break;
			}
			// Otherwise the screen offers the platform request: back returns to the main menu, and
			// 16389 makes the request and stops the main loop.
			g.drawImage(backgroundImage, MainCanvas.centerX, MainCanvas.centerY, 3);
			g.drawString("X\u00e1c \u0111\u1ecbnh Truy c\u1eadp c\u00e1c k\u00eanh Tr\u00f2 ch\u01a1i", MainCanvas.centerX,
					MainCanvas.centerY, 33);
			g.drawString("Va\u0300 t\u01b0\u0300 bo\u0309 ca\u0301c Tro\u0300 ch\u01a1i?", MainCanvas.centerX,
					MainCanvas.centerY + 2, 17);
			g.drawString("Xa\u0301c \u0111i\u0323nh", 10, MainCanvas.screenHeight - 5, 36);
			g.drawString("Quay la\u0323i", MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 5, 40);
			if (MainCanvas.consumeKey(16390)) {
				goTo(4);
				break;
			}
			if (MainCanvas.consumeKey(16389)) {
				try {
					CMidlet.instance.platformRequest("http://games.portal.example/go");
					MainCanvas.running = false;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		case 16:
			// Shop: menuRow 4 buys and 5 sells; drawMenuFrame lists either the shop's stock or the
			// owned items.
			drawMenuFrame(g, menuRow, 4, 5, false);
			if (popupOpen) {
				drawPopup(g);
				break;
			}
			switch (menuRow) {
			case 4:
			case 5:
				// Select opens the sell popup (menu 4); on the buy tab it opens the buy popup
				// (menu 3) when the price in column 7 is within Hero.money, or shows a message
				// when it is not.
				if (MainCanvas.consumeKey(32772)) {
					int offset = itemList.selectedValue(0);
					if (offset > 0) {
						if (menuRow == 5) {
							openPopupFor(4, offset, ItemData.table[offset + 4]);
							break;
						}
						if (ItemData.table[offset + 7] <= Hero.money) {
							openPopupFor(3, offset, ItemData.table[offset + 4]);
							break;
						}
						returnScreen = screenState;
						showMessage("Va\u0300ng i\u0301t h\u01a1n");
						break;
					}
				}
				handleScroll(itemList, menuRow);
				break;
			default:
				break;
			}
			// Left or right swaps tabs through MathUtil.wrapInRange over 4 to 6 and lays out the
			// list again with the cursor reset; back returns to play.
			if (!MainCanvas.consumeKey(16386) && !MainCanvas.consumeKey(16387)) {
				if (MainCanvas.consumeKey(16390)) {
					goTo(7);
				}
				break;
			}
			menuRow = MathUtil.wrapInRange(++menuRow, 4, 6);
			repaintNeeded = true;
			resetCursor = true;
			break;
		// Battle sub-list opened from the command popup: menuRow 6 holds skills, 7 items and 12
		// the special list. A confirmed choice is checked, stored in pendingIndex, and moves the
		// battle to state 2 for targeting.
		case 17: {
			if (popupOpen) {
				drawPopup(g);
				break;
			}
			drawMenuFrame(g, menuRow, menuRow, menuRow, false);
			handleScroll(itemList, menuRow);
			if (!MainCanvas.consumeKey(32772) && !MainCanvas.consumeKey(16389)) {
				if (MainCanvas.consumeKey(16390) && !tutorialActive) {
					goTo(7);
					battleState = 0;
				}
				break;
			}
			if (menuRow == 6) {
				// A non-zero list variant is added to the selected offset.
				if (itemList.variant > 0) {
					pendingIndex = itemList.selectedValue(0) + itemList.variant;
				} else {
					pendingIndex = itemList.selectedValue(0);
				}
			} else {
				pendingIndex = itemList.selectedValue(0);
				if (pendingIndex <= 0) {
					break;
				}
			}
			Hero member = Hero.getUnit(0, menuIndex);
			// A skill needs the acting hero's stat 13 to cover column 7 and the money to cover
			// column 9.
			if (menuRow == 6 && (member.getStat(13) < ItemData.table[pendingIndex + 7]
					|| Hero.money < ItemData.table[pendingIndex + 9])) {
				break;
			}
			// The special list pays column 7 from money; when money is short it shows a message
			// and sets popupActionType to 12.
			if (menuRow == 12 && Hero.money - ItemData.table[pendingIndex + 7] > 0) {
				pendingIndex = itemList.selectedValue(0);
			} else if (menuRow == 12 && Hero.money - ItemData.table[pendingIndex + 7] < 0) {
				returnScreen = screenState;
				showMessage("Va\u0300ng i\u0301t h\u01a1n");
				popupActionType = 12;
				break;
			}
			battleState = 2;
			// The enemy side is targeted when the action is not 8 and column 0 is negative or the
			// offset is not positive; otherwise the acting hero is focused.
			useAltSide = popupActionType != 8 && (ItemData.table[pendingIndex + 0] < 0 || pendingIndex <= 0);
			if (useAltSide) {
				selectedSlot = Hero.firstUnit(1, false);
				focusedUnit = Hero.getUnit(1, selectedSlot);
			} else {
				selectedSlot = menuIndex;
				focusedUnit = Hero.getUnit(0, selectedSlot);
			}
			goTo(7);
			break;
		}
		case 18:
			// Confirmation before returning to the main menu: back reopens the in-game menu on
			// page 9, and 16389 unloads the scene.
			drawTextBox(g, texts[17], texts[20], texts[21], true);
			if (MainCanvas.consumeKey(16390)) {
				goTo(8);
				menuRow = 9;
				break;
			}
			if (MainCanvas.consumeKey(16389)) {
				Scene.unload();
				goTo(4);
			}
			break;
		case 19:
			// Back reopens the top list on row 3 with subIndex 3; 16389 goes to the load list.
			drawTextBox(g, texts[18], texts[20], texts[21], true);
			if (MainCanvas.consumeKey(16390)) {
				goTo(8);
				menuRow = 3;
				subIndex = 3;
				break;
			}
			if (MainCanvas.consumeKey(16389)) {
				goTo(21);
			}
			break;
		case 21:
			drawSaveList(g, false);
			if ((MainCanvas.consumeKey(16388) || MainCanvas.consumeKey(16389))
					&& !saveTimes[saveSlotIndex].equals("null") && !saveTimes[saveSlotIndex].equals("a")) {
				// Person state and extra data are read before startGame(-2) reads the hero
				// save and starts the level.
				loadPersonState(resourceNames[saveSlotIndex]);
				Hero.loadTasks(resourceNames[saveSlotIndex]);
				startGame(-2, 0);
				sideMenuOpen = false;
			}
			// Back returns to the screen that opened the list.
			if (MainCanvas.consumeKey(16390)) {
				goTo(returnScreen);
			}
			break;
		case 23:
			// Promotion page: back stops the main loop, and 16389 makes a platform request and
			// destroys the app.
			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.drawImage(backgroundImage, MainCanvas.centerX, MainCanvas.centerY, 3);
			g.setColor(16777215);
			g.drawString("Ca\u0301c Tro\u0300 ch\u01a1i Hay h\u01a1n", MainCanvas.centerX,
					MainCanvas.centerY - (MainCanvas.font.getHeight() + 4) * 3 / 2, 17);
			g.drawString("T\u1ed1t nh\u1ea5t trong c\u00e1c k\u00eanh Tr\u00f2 ch\u01a1i", MainCanvas.centerX,
					MainCanvas.centerY - (MainCanvas.font.getHeight() + 4) * 3 / 2 + (MainCanvas.font.getHeight() + 4),
					17);
			g.drawString("wap.portal.example", MainCanvas.centerX,
					MainCanvas.centerY - (MainCanvas.font.getHeight() + 4) * 3 / 2 + (MainCanvas.font.getHeight() + 4) * 2,
					17);
			g.drawString("Xa\u0301c nh\u00e2\u0323n", 5, MainCanvas.screenHeight - 5, 36);
			g.drawString("Thoa\u0301t", MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5, 40);
			if (MainCanvas.consumeKey(16390)) {
				MainCanvas.running = false;
				break;
			}
			if (MainCanvas.consumeKey(16389)) {
				try {
					CMidlet.instance.platformRequest("http://games.portal.example/go");
					MainCanvas.running = false;
					CMidlet.instance.destroyApp(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 100:
			// Pause: any key clears pausedOnce and returns to the paused screen.
			MainCanvas.fillScreen(0);
			g.setColor(16777215);
			g.drawString("T\u1ea1m d\u1eebng Tro\u0300 ch\u01a1i! Nova Team NT", MainCanvas.centerX, MainCanvas.centerY, 33);
			g.drawString("VH By Nova Team! NT", MainCanvas.centerX, MainCanvas.centerY + 2, 17);
			if (MainCanvas.anyKeyPressed()) {
				pausedOnce = false;
				goTo(returnScreen);
			}
			break;
		default:
			break;
		}
		return true;
	}

	// -3 starts a new game, -2 loads the chosen slot, -1 enters the stage.
	public static void startGame(int mode, int stage) {
		startMode = mode;
		// -3 switches the mode to -1 after the fresh start, so the stage block below loads the
		// first level.
		if (startMode == -3) {
			Hero.newGame();
			Hero.taskList.removeAllElements();
			stageIndex = stage;
			startMode = -1;
		} else if (startMode == -2) {
			// A successful load reads the stage and level from bytes 1 and 2 of Hero.saveBuffer
			// and goes straight to loading; startMode stays -2, so the stage block below is
			// skipped. A failed load falls back to a new game at stage 0.
			if (Hero.loadAll(resourceNames[saveSlotIndex], 2, 1, null)) {
				stageIndex = Hero.saveBuffer[1];
				currentLevel = Hero.saveBuffer[2];
				goTo(5);
			} else {
				Hero.newGame();
				Hero.taskList.removeAllElements();
				stageIndex = 0;
				startMode = -1;
			}
		}
		if (startMode == -1) {
			// The stage's first entry is the level to load; stageTable has a single row, so
			// stageIndex must be 0.
			currentLevel = stageTable[stageIndex][0];
			goTo(5);
		}
	}

	/**
	 * Enters the screen with subIndex 0.
	 */
	public static void goTo(int screen) {
		switchScreen(screen, 0);
	}

	public static void switchScreen(int screen, int counter) {
		// Entering the main menu rebuilds the panel, frame sprite and item list each time, while
		// selectSprite and textBox are created only once. spriteTable must already be loaded.
		if (screen == 4) {
			uiPanel = Grid.create(38, -1, 0, 0);
			frameSprite = uiPanel.sprite;
			if (selectSprite == null) {
				selectSprite = spriteTable[Grid.spriteIndex(35)];
			}
			loadIcon(selectSprite.imageIndex);
			itemList = new AttributeItem(128, frameSprite, MainCanvas.font, MainCanvas.font);
			if (textBox == null) {
				textBox = new TextBox(20, 0, MainCanvas.font);
			}
		}
		// subIndex takes the counter before any screen case runs, so a screen can open with an
		// entry preselected.
		subIndex = counter;
		switch (screen) {
		case 4:
			frameTick = 0;
			subMax = 6;
			titleImage = MainCanvas.loadImage("/biaoti.png");
			MainCanvas.touchRegions = keyScripts[1];
			break;
		case 5:
			titleImage = null;
			// Set to -1 so that paintFrame's increment makes the first load step 0.
			frameTick = -1;
			break;
		case 7:
			MainCanvas.touchRegions = keyScripts[0];
			break;
		case 8:
			// opens the in-game menu on top of the map
			menuRow = 0;
			repaintNeeded = true;
			resetCursor = true;
			menuIndex = 0;
			subMax = 4;
			MainCanvas.touchRegions = keyScripts[0];
			itemInfo = "";
			screenState = 7;
			sideMenuOpen = true;
			Scene.inputEnabled = false;
			// Screen 8 is not a real state: screenState becomes 7 with the side menu open, and the
			// early return also skips clearing the keys.
			return;
		case 9:
		case 10:
			repaintNeeded = true;
			returnScreen = screenState;
			frameTick = 0;
			MainCanvas.touchRegions = keyScripts[0];
			break;
		case 11:
			// Reaching a higher level stores it in byte 0 of saveBuffer and writes that byte to
			// record 1 of the current slot.
			if (maxLevel < currentLevel) {
				maxLevel = currentLevel;
				saveBuffer[0] = (byte) maxLevel;
				MainCanvas.readWriteRecord(resourceNames[saveSlotIndex], true, 1, saveBuffer, 0, 1);
			}
			break;
		case 12:
		case 13:
		case 18:
		case 19:
			sideMenuOpen = false;
			needsRelayout = true;
			MainCanvas.touchRegions = keyScripts[0];
			break;
		case 16:
		case 17:
			// The shop and battle lists open on menuRow 4 with the cursor reset; screen 17 callers
			// set their own menuRow afterwards.
			menuRow = 4;
			repaintNeeded = true;
			resetCursor = true;
			break;
		case 21:
			// The load list remembers where it came from and reloads the labels.
			returnScreen = screenState;
			saveSlotIndex = 0;
			readSaveTimes();
			MainCanvas.touchRegions = keyScripts[0];
			break;
		case 100:
			returnScreen = screenState;
			MainCanvas.touchRegions = keyScripts[0];
			break;
		default:
			break;
		}
		screenState = screen;
		MainCanvas.clearKeyState();
	}

	/**
	 * Moves subIndex with the keys that mode allows, through stepIndex bounded by 0 and subMax.
	 */
	public void stepSubIndex(int mode) {
		subIndex = stepIndex(subIndex, 0, subMax, mode);
	}

	/**
	 * Draws the frame of the item-list screens for a menu id: background, header (title, tabs or
	 * money line), list panel and info bar. It then lays out and paints itemList and turns a tap
	 * into a select or a confirm. arg2 to arg4 are only passed on when a tab tap redraws.
	 */
	public static void drawMenuFrame(Graphics g, int id, int arg2, int arg3, boolean arg4) {
		scrollOffset -= 2;
		if (scrollOffset < -MainCanvas.screenWidth) {
			scrollOffset = 0;
		}
		g.setColor(11760929);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// panelRect ends as the list area. Trace on 240 by 320: the screen less a 1 px border
		// gives (1, 1, 238, 318), and dropping 55 px of header gives (1, 56, 238, 263); below, 43
		// px more come off, leaving a height of 220.
		panelRect[0] = 0;
		panelRect[1] = 0;
		panelRect[2] = MainCanvas.screenWidth;
		panelRect[3] = MainCanvas.screenHeight;
		panelRect[4] = 0;
		panelRect[5] = 0;
		panelRect[3] -= 2;
		panelRect[2] -= 2;
		panelRect[0] += 1;
		panelRect[1] += 1;
		panelRect[3] -= 55;
		panelRect[1] += 55;
		// Ids 8 and up, except 10, get a title bar; id 12 gets the bar without a title.
		if (id >= 8 && id != 10) {
			int titleY = 0;
			if (MainCanvas.screenHeight > 220) {
				titleY = 40;
			}
			drawRoundedPanel(g, 0, titleY, MainCanvas.screenWidth,
					MainCanvas.screenHeight > 220 ? 37 : MainCanvas.font.getHeight() + 4, 10577963, false);
			if (id != 12) {
				g.setColor(16042874);
				g.drawString(menuNames[id], MainCanvas.centerX, titleY + 2, 17);
			}
		} else {
			int tabX = 27;
			// Ids 4 and 5 show both shop tabs with the current one in red; ids 6 and 7 get a plain
			// title bar.
			if (id >= 4 && id != 10) {
				if (id < 6) {
					drawRoundedPanel(g, 0, MainCanvas.screenHeight > 220 ? 40 : 0, MainCanvas.screenWidth,
							MainCanvas.screenHeight > 220 ? 37 : 25, 10577963, false);
					for (int tab = 4; tab < 6; tab++) {
						g.setColor(4396288);
						if (tab == id) {
							g.setColor(16711680);
						}
						g.drawString(menuNames[tab], 5 + (MainCanvas.font.stringWidth(menuNames[tab]) + 5) * (tab - 4), 4,
								20);
					}
				} else {
					int titleY = MainCanvas.screenHeight > 220 ? 40 : 0;
					drawRoundedPanel(g, 0, titleY, MainCanvas.screenWidth, MainCanvas.font.getHeight() + 4, 10577963,
							false);
					if (id != 6 && id != 7) {
						g.setColor(16042874);
						g.drawString(menuNames[id], MainCanvas.centerX, titleY + (37 - MainCanvas.font.getHeight()) / 2,
								17);
					}
				}
			} else {
				// Ids 0 to 3 and 10 share a tab row in which tab 4 stands for id 10; setting tab
				// to 10 also ends the loop after that pass. Tapping another tab switches menuRow
				// and redraws from the start.
				for (int tab = 0; tab < 5; tab++) {
					boolean current = tab == id || tab == 4 && id == 10;
					if (tab == 4) {
						tab = 10;
					}
					if (current) {
						int titleY = 40;
						drawRoundedPanel(g, 0, titleY, MainCanvas.screenWidth, 37, 10577963, false);
						g.setColor(16042874);
						g.drawString(menuNames[tab], tabX + 34, titleY + (37 - MainCanvas.font.getHeight()) / 2, 0);
						tabX += 72;
					} else {
						// The current tab takes 72 px and the others 28 px, so the tap areas
						// follow the drawn layout.
						if (!popupOpen && MainCanvas.touchInRect4(tabX - 13, 10, tabX + 13, 30)) {
							menuRow = tab;
							repaintNeeded = true;
							resetCursor = true;
							drawMenuFrame(g, menuRow, arg2, arg3, arg4);
							return;
						}
						tabX += 28;
					}
				}
			}
		}
		int panelX = 0;
		int panelH = MainCanvas.screenHeight - (MainCanvas.font.getHeight() + 4) * 2;
		if (id == 8 || id == 9) {
			panelH = MainCanvas.screenHeight - 28;
		}
		if (id != 8 && id != 9) {
			drawRoundedPanel(g, 0, panelX + (MainCanvas.font.getHeight() + 4), MainCanvas.screenWidth, panelH, 10577963,
					false);
		} else {
			drawRoundedPanel(g, 0, panelX + MainCanvas.font.getHeight() + 4, MainCanvas.screenWidth, panelH, 10577963,
					false);
		}
		panelRect[3] -= 43;
		panelRect[4] = 0;
		panelRect[5] = 0;
		System.arraycopy(panelRect, 0, clipRect, 0, 6);
		clipRect[0] += 4;
		clipRect[2] -= 8;
		// Pages with an info bar reserve 43 px at the bottom. Continuing the trace: clipRect (5,
		// 56, 230, 220) gives a textRect y of 56 + 220 - 43 - 1 = 232, and the list keeps 220 - 45
		// = 175 px.
		if (id < 8 && id != 2 && id != 3 || id == 12) {
			textRect[0] = clipRect[0];
			textRect[2] = clipRect[2];
			textRect[3] = 43;
			textRect[1] = clipRect[1] + clipRect[3] - textRect[3] - 1;
			clipRect[3] -= textRect[3] + 2;
			panelRect[3] -= textRect[3] + 2;
		}
		Hero hero = Hero.getUnit(0, menuIndex);
		MainCanvas.setClipScreen(g);
		// Each id's header takes its height off the panel: 97 or 117 px for status, 26 px for the
		// money or MP line.
		switch (id) {
		case 0:
			if (MainCanvas.screenHeight >= 320) {
				clipRect[3] = 117;
			} else {
				clipRect[3] = 97;
				frameSprite.drawAnim(g, hero.getStat(7), clipRect[0] + 8, clipRect[1] + 30, false);
			}
			panelRect[3] -= clipRect[3];
			panelRect[1] += clipRect[3];
			break;
		case 1:
		case 4:
		case 5:
		case 6:
		case 12:
			if (id == 6) {
				g.setColor(16042874);
				g.drawString("T\u01b0\u0301c gi\u00e2\u0323n:" + hero.getStat(13) + "/" + hero.getStat(14), 5, 2, 0);
			} else {
				g.setColor(16042874);
				g.drawString("Ti\u00ea\u0300n: " + Hero.money, MainCanvas.screenWidth - 15, 4, 24);
			}
			clipRect[3] = 26;
			panelRect[3] -= clipRect[3];
			panelRect[1] += clipRect[3];
			break;
		case 2:
		case 8:
		case 9:
			g.setColor(16708723);
			break;
		default:
			break;
		}
		// The list is laid out again only when asked; ids 8 and 9 and the small-screen shops use
		// fixed rectangles.
		if (repaintNeeded) {
			repaintNeeded = false;
			if (id == 8 || id == 9) {
				panelRect[0] = 5;
				panelRect[1] = MainCanvas.font.getHeight();
				panelRect[2] = MainCanvas.screenWidth;
				panelRect[3] = MainCanvas.screenHeight - MainCanvas.font.getHeight() - 8;
			}
			if ((id == 4 || id == 5 || id == 6 || id == 7 || id == 12) && MainCanvas.screenHeight <= 220) {
				panelRect[0] = -5;
				panelRect[1] = MainCanvas.font.getHeight();
				panelRect[2] = MainCanvas.screenWidth;
				panelRect[3] = MainCanvas.screenHeight - (MainCanvas.font.getHeight() + 4) * 3;
			}
			layoutItemBox(panelRect, id);
		}
		// The skill-list cursor is saved for the hero's type on every frame.
		if (id == 6) {
			savedLevels[hero.type] = itemList.getSelected();
		}
		g.setColor(4396288);
		itemList.paint(g, false);
		// Key 63 is a tap: tapping the selected row confirms it and tapping another row selects
		// it; on the help pages any tap confirms.
		if (!popupOpen && MainCanvas.consumeKey(63)) {
			if (id != 8 && id != 9) {
				if (id != 2 && id != 3) {
					int hit = itemList.hitTest(MainCanvas.pointerX, MainCanvas.pointerY);
					if (hit >= 0) {
						if (hit == itemList.getSelected()) {
							MainCanvas.setKeyState(2, 16388);
						} else {
							itemList.select(hit);
							handleItemSelect(itemList, id);
						}
					}
				}
			} else {
				MainCanvas.setKeyState(2, 16388);
			}
		}
		if (id < 8 && id != 2 && id != 3 || id == 12) {
			drawItemInfoBar(g);
		}
		MainCanvas.setClipScreen(g);
		if (frameSprite != null) {
			frameSprite.drawAnim(g, 4, MainCanvas.screenWidth - 15, MainCanvas.screenHeight, false);
		}
	}

	/**
	 * Shrinks rect by the list margins, points itemList at it and fills it for the menu id.
	 * Entries are table offsets paired with an owned count, with -1 for shop stock and special
	 * items and -2 for skills; text pages get a text instead. Ids 2 and 8 to 11 have no cursor;
	 * the others select the first entry, the remembered skill row or the current entry.
	 */
	public static void layoutItemBox(int[] rect, int id) {
		if (id != 8 && id != 9) {
			rect[0] += 9;
		}
		rect[2] -= 4;
		rect[1] += 6;
		rect[3] -= 4;
		if (id != 8 && id != 9) {
			itemList.setRect(rect, 20);
		} else {
			itemList.setRect(rect, 0);
		}
		itemList.clear();
		itemList.textMode = false;
		Hero hero = Hero.getUnit(0, menuIndex);
		switch (id) {
		case 0:
			itemList.addEntry(hero.getStatOffset(2), 0);
			itemList.addEntry(hero.getStatOffset(3), 0);
			break;
		case 1:
		case 5:
			itemList.autoScroll = false;
			for (int itemId = 1; itemId < Hero.inventory.length; itemId++) {
				// Kind 4 items are left out of these lists.
				if (Hero.inventory[itemId] > 0 && ItemData.table[itemId * 12 + 6] != 4) {
					itemList.addEntry(itemId * 12, Hero.inventory[itemId]);
				}
			}
			break;
		case 4:
			itemList.autoScroll = false;
			for (int n = 0; n < ItemData.shopLists[Hero.shopIndex].length; n++) {
				itemList.addEntry(ItemData.shopLists[Hero.shopIndex][n] * 12, -1);
			}
			break;
		case 6:
			itemList.autoScroll = false;
			for (int n = 0; n < hero.stats[29]; n++) {
				itemList.addEntry(hero.stats[30 + n] * 12, -2);
			}
			break;
		case 7:
			itemList.autoScroll = false;
			// Id 7 lists the owned kind 3 items, starting from id 0.
			for (int itemId = 0; itemId < Hero.inventory.length; itemId++) {
				if (Hero.inventory[itemId] > 0 && ItemData.table[itemId * 12 + 6] == 3) {
					itemList.addEntry(itemId * 12, Hero.inventory[itemId]);
				}
			}
			break;
		case 8:
		case 9:
			itemList.textMode = true;
			itemList.align = 17;
			itemList.setSeparator('+');
			itemList.setText(hintTexts[id == 8 ? 0 : 1]);
			break;
		case 10:
			itemList.textMode = true;
			itemList.align = 17;
			break;
		case 11:
			itemList.textMode = true;
			itemList.setSeparator('+');
			break;
		case 12:
			itemList.autoScroll = false;
			for (int n = 0; n < Hero.specialItems.length; n++) {
				itemList.addEntry(Hero.specialItems[n] * 12, -1);
			}
			break;
		default:
			break;
		}
		itemList.layout();
		if (id >= 8 && id <= 11 || id == 2) {
			itemList.cursor = -1;
			itemList.scrollTo(0);
		} else {
			if (id == 6) {
				// With resetCursor set, the skill list returns to the row saved for this hero
				// type.
				itemList.select(resetCursor ? savedLevels[hero.type] : itemList.getSelected());
			} else {
				itemList.select(resetCursor ? 0 : itemList.getSelected());
			}
			handleItemSelect(itemList, id);
		}
	}

	/**
	 * Up or down moves the selection one row, rebuilds the description and clears the variant.
	 */
	public static void handleScroll(TextBox list, int id) {
		if (MainCanvas.consumeKey(32768)) {
			list.moveSelection(-1);
			handleItemSelect(list, id);
			list.variant = 0;
		} else if (MainCanvas.consumeKey(32769)) {
			list.moveSelection(1);
			handleItemSelect(list, id);
			list.variant = 0;
		}
	}

	/**
	 * Held keys scroll the text 4 px per frame.
	 */
	public static void handleScrollKey(TextBox list) {
		if (MainCanvas.isKeyDown(32768)) {
			list.scroll(-4);
		} else if (MainCanvas.isKeyDown(32769)) {
			list.scroll(4);
		}
	}

	// Builds the scrolling description of the selected entry.
	public static void handleItemSelect(TextBox list, int id) {
		// With no selection the bar is empty. Cell 0 of the row is its table offset; column 6 is
		// the kind, and column 5 the description id, shifted by variant * 10 when a variant is
		// shown.
		int selected = list.getSelected();
		if (selected == -1) {
			itemInfo = "";
		} else {
			int offset;
			short descId;
			short kind;
			if (list.variant != 0) {
				offset = list.getCell(selected, 0);
				descId = ItemData.table[offset + list.variant * 10 + 5];
				kind = ItemData.table[offset + 6];
			} else {
				offset = list.getCell(selected, 0);
				descId = ItemData.table[offset + 5];
				kind = ItemData.table[offset + 6];
			}
			String info = "";
			// Kinds -1 and -2 show column 7 as a cost. On the sell list (id 5) prices are halved
			// with a shift, matching the sale in applyPopupAction, so a price of 150 shows as 75.
			switch (kind) {
			case -2:
			case -1:
				info = " Ti\u00eau thu\u0323 T\u01b0\u0301c gi\u00e2\u0323n:" + ItemData.table[offset + 7];
				break;
			case 0:
				if (id == 5) {
					info = " Gia\u0301 ba\u0301n:" + (ItemData.table[offset + 7] >> 1)
							+ " Ti\u0309 l\u00ea\u0323 Ba\u0323o ki\u0301ch:+" + ItemData.table[offset + 10]
							+ " Ba\u0323o ki\u0301ch:+" + ItemData.table[offset + 11] + " T\u00e2\u0301n c\u00f4ng:+"
							+ ItemData.table[offset + 2];
					break;
				}
				info = " Gia\u0301:" + ItemData.table[offset + 7] + " Ti\u0309 l\u00ea\u0323 Ba\u0323o ki\u0301ch:+"
						+ ItemData.table[offset + 10] + " Ba\u0323o ki\u0301ch:+" + ItemData.table[offset + 11]
						+ " T\u00e2\u0301n c\u00f4ng:+" + ItemData.table[offset + 2];
				break;
			case 1:
				if (id == 5) {
					info = " Gia\u0301 ba\u0301n:" + (ItemData.table[offset + 7] >> 1) + " Qu\u00f4\u0301c pho\u0300ng:+"
							+ ItemData.table[offset + 3];
					break;
				}
				info = " Gia\u0301:" + ItemData.table[offset + 7] + " Qu\u00f4\u0301c pho\u0300ng:+"
						+ ItemData.table[offset + 3];
				break;
			case 2:
				if (id == 5) {
					info = " Gia\u0301 ba\u0301n:" + (ItemData.table[offset + 7] >> 1) + " Qu\u00f4\u0301c pho\u0300ng:+"
							+ ItemData.table[offset + 3];
					break;
				}
				info = " Gia\u0301:" + ItemData.table[offset + 7] + " Qu\u00f4\u0301c pho\u0300ng:+"
						+ ItemData.table[offset + 3];
				break;
			case 3:
				if (ItemData.table[offset + 0] > 0) {
					info = info + " Ma\u0301u:+" + ItemData.table[offset + 0];
				}
				if (ItemData.table[offset + 1] > 0) {
					info = info + "  Ph\u00e2\u0309n n\u00f4\u0323:+" + ItemData.table[offset + 1];
				}
				if (id == 5) {
					info = " Gia\u0301 ba\u0301n:" + (ItemData.table[offset + 7] >> 1) + info;
					break;
				}
				info = " Gia\u0301:" + ItemData.table[offset + 7] + info;
				break;
			case 4:
				if (id == 5) {
					info = " Gia\u0301 ba\u0301n:" + (ItemData.table[offset + 7] >> 1) + info;
					break;
				}
				info = " Gia\u0301:" + ItemData.table[offset + 7] + info;
				break;
			default:
				break;
			}
			itemInfo = descId == -1 ? info : info + texts[descId];
		}
		// infoWidth is the text's pixel width plus 80, and frameTick restarts so the marquee
		// begins from the right.
		int length = itemInfo.length();
		infoWidth = 80;
		frameTick = 0;
		for (int c = 0; c < length; c++) {
			infoWidth += MainCanvas.font.charWidth(itemInfo.charAt(c));
		}
	}

	/**
	 * Draws the bottom bar and scrolls itemInfo from right to left when it is wider than the bar.
	 * Example: with a 200 px bar and infoWidth 300, frameTick rises by 2 a frame, the shift runs
	 * from 200 down to about -300, and the cycle repeats every 250 frames.
	 */
	public static void drawItemInfoBar(Graphics g) {
		MainCanvas.setClipScreen(g);
		int barY = MainCanvas.screenHeight - MainCanvas.font.getHeight() - 4;
		drawRoundedPanel(g, 0, barY, MainCanvas.screenWidth, MainCanvas.font.getHeight() + 4, 10577963, false);
		g.setColor(4396288);
		int visibleW = textRect[2] - 4;
		frameTick += 2;
		int shift;
		if (infoWidth > visibleW) {
			shift = visibleW - frameTick % (infoWidth + visibleW);
		} else {
			shift = 0;
		}
		g.setClip(6, barY, MainCanvas.screenWidth - 12, MainCanvas.font.getHeight() + 4);
		g.drawString(itemInfo, textRect[0] + shift + 4, barY + 2, 20);
	}

	public static void openPopupFor(int menu, int offset, int titleId) {
		selectedOffset = offset;
		int n;
		// popupMenus rows are (text id, action) pairs. The option count is half the row length,
		// at most 8 to fit the popup arrays.
		for (n = 0; n < popupMenus[menu].length; n += 2) {
			popupOptions[n >> 1] = texts[popupMenus[menu][n]];
			popupActions[n >> 1] = (byte) popupMenus[menu][n + 1];
		}
		// Menus 1 and 2 use the left-aligned layout with a member chooser.
		openPopup(n >> 1, titleId >= 0 ? texts[titleId] : null, 0, menu == 1 || menu == 2, menu);
	}

	/**
	 * Stores the popup's settings, sizes and centres its rectangle, and blocks scene input until
	 * closePopup. Clearing the keys first keeps the opening press from also confirming.
	 */
	public static void openPopup(int count, String title, int cursor, boolean hasIcons, int mode) {
		MainCanvas.clearKeyState();
		popupMode = mode;
		popupTitle = title;
		popupCount = count;
		popupHasIcons = hasIcons;
		// Height is the rows (plus the title) times a row height, plus 12; a single row uses the
		// font height, and more rows use itemList.lineHeight. Example: three options with a title
		// and 18 px rows give 84 px.
		if (popupCount == 1) {
			popupRect[3] = (popupCount + (title != null ? 1 : 0)) * MainCanvas.font.getHeight() + 12;
		} else {
			popupRect[3] = (popupCount + (title != null ? 1 : 0)) * itemList.lineHeight + 12;
		}
		// Message popups (negative cursor) span the whole width; lists are 160 px wide.
		popupRect[2] = cursor < 0 ? MainCanvas.screenWidth : 160;
		popupRect[0] = MainCanvas.centerX - (popupRect[2] >> 1);
		popupRect[1] = MainCanvas.centerY - (popupRect[3] >> 1);
		popupRect[4] = 0;
		popupRect[5] = 0;
		popupOpen = true;
		popupType = cursor;
		popupActionType = -1;
		popupSub = 0;
		Scene.inputEnabled = false;
	}

	// Battle result messages: 0 experience, 1 money, 2 items, 3 skills learned.
	public static void openConfirmPopup(int index, int kind) {
		int lines;
		switch (kind) {
		case 0: {
			Hero hero = Hero.teams[0][index];
			popupTitle = texts[hero.getStat(6)];
			// Experience is split evenly with integer division: 100 shared by 3 members gives 33
			// each.
			int exp = Hero.rewards[0] / Hero.teamSizes[0];
			lines = 1;
			// At the experience cap, outside hard mode, only a notice is shown and nothing is
			// gained.
			if (hero.stats[1] == ItemData.expTable[Hero.maxLevel] && !Hero.isHardMode) {
				popupOptions[0] = "B\u1ea1n \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn gi\u1edbi h\u1ea1n c\u1ea5p \u0111\u1ed9!";
				break;
			}
			popupOptions[0] = "\u0110\u1ec3 c\u00f3 \u0111\u01b0\u1ee3c Kinh nghi\u1ec7m"
					+ (expRate == 2 ? exp + "*" + expRate : exp + "") + "\u0110i\u1ec3m";
			upgradeLevel = hero.stats[0];
			// gainExperience returns the new level when one is reached. A jump of more than one
			// level moves the victory sequence to stage 4, which announces one level's skill per
			// message.
			int newLevel = hero.gainExperience(exp * expRate);
			if (newLevel > 0) {
				lines++;
				popupOptions[1] = "N\u00e2ng c\u1ea5p l\u00ean" + newLevel + "C\u00e2\u0301p";
				if (newLevel > upgradeLevel + 1) {
					upgradeTarget = newLevel;
					selectedSlot = 4;
					break;
				}
				// A single-level gain announces at most one new skill, on the third line.
				int skill = hero.skillForLevel(newLevel);
				if (skill >= 0) {
					hero.addSkill(skill);
					lines++;
					popupOptions[2] = "Xa\u0303 h\u00f4\u0323i:" + itemName(skill * 12);
				}
			}
			break;
		}
		case 1:
			popupTitle = null;
			lines = 1;
			popupOptions[0] = "Nh\u00e2\u0323n ti\u00ea\u0300n"
					+ (moneyRate == 3 ? Hero.rewards[1] + "*" + moneyRate : Hero.rewards[1] + "") + "Ca\u0309 hai";
			// Money is credited as soon as the message opens, multiplied by moneyRate.
			Hero.money += Hero.rewards[1] * moneyRate;
			break;
		case 2:
			popupTitle = null;
			lines = 1;
			// index points at an item id in Hero.rewards, and index + 1 at its count.
			popupOptions[0] = "Nh\u00e2\u0323n \u0111\u01b0\u01a1\u0323c" + itemName(Hero.rewards[index] * 12) + "x"
					+ Hero.rewards[index + 1];
			Hero.addItem(Hero.rewards[index], Hero.rewards[index + 1]);
			break;
		case 3: {
			popupTitle = null;
			Hero hero = Hero.teams[0][index];
			lines = 1;
			upgradeLevel++;
			int skill = hero.skillForLevel(upgradeLevel);
			if (skill >= 0) {
				hero.addSkill(skill);
				popupOptions[0] = "Xa\u0303 h\u00f4\u0323i:" + itemName(skill * 12);
				break;
			}
			// With no skill at this level, the next wait starts at 30, so it advances after 21
			// frames instead of 51.
			pendingIndex = 30;
			break;
		}
		default:
			lines = 0;
			break;
		}
		// Reward popups have no cursor, so any confirm closes them.
		openPopup(lines, popupTitle, -1, false, -2);
	}

	public static void showTask(int quest) {
		popupTitle = "Nhi\u00ea\u0323m vu\u0323 c\u00e2\u0323p nh\u00e2\u0323t";
		// Text id of the quest's title, the same one the quest page uses.
		popupOptions[0] = texts[123 + quest * 2];
		openPopup(1, popupTitle, -1, false, -1);
	}

	public static void showMessage(String msg) {
		popupOptions[0] = msg;
		openPopup(1, null, -1, false, -1);
	}

	public static void openConfirm(String title, String opt1, String opt2) {
		popupOptions[0] = opt1;
		popupOptions[1] = opt2;
		openPopup(2, title, 0, false, -1);
	}

	/**
	 * Filled circle one font height + 6 across with centred text; highlighted labels use the
	 * darker fill.
	 */
	static void drawCircleLabel(Graphics g, int x, int y, String text, boolean highlight) {
		int size = MainCanvas.font.getHeight() + 6;
		if (highlight) {
			g.setColor(11760929);
		} else {
			g.setColor(15787678);
		}
		g.fillArc(x - size / 2 + 1, y - size / 2 + 1, size - 2, size - 2, 0, 360);
		g.setColor(13369366);
		g.drawString(text, x, y - MainCanvas.font.getHeight() / 2, 17);
	}

	// Fixed-point sine table scaled by 1024, built by an incremental rotation.
	public static void initSinTable() {
		sinTable = new short[360];
		int scale = 57;
		int cos = 1024 * scale;
		int sin = 0;
		for (int deg = 0; deg < 360; deg++) {
			// Rotates the vector (cos, sin) by about one degree per step: scale 57 is close to 180
			// / pi, the number of degrees in a radian, and both parts are kept multiplied by 57
			// for precision, so the entries approximate sine times 1024.
			int value = sin / scale;
			sinTable[deg] = (short) value;
			cos -= value;
			sin += cos / scale;
		}
		// These two entries are forced to their exact values, since the stepwise rotation drifts.
		sinTable[180] = 0;
		sinTable[270] = -1024;
	}

	/**
	 * cos(d) = sin(d + 90), so cosLookup(0) reads sinTable[90].
	 */
	public static short cosLookup(int deg) {
		int index = (deg + 90) % 360;
		return sinTable[index];
	}

	public static boolean isFixedStat(int ordinal) {
		if (statLevels[ordinal] == 6) {
			return true;
		}
		return false;
	}

	public static void drawPopup(Graphics g) {
		MainCanvas.setClipScreen(g);
		if (popupMode == 5) {
			// command wheel around the acting hero
			Hero currentUnit = Hero.getUnit(0, selectedOffset);
			int centerX = currentUnit.posX - Scene.cameraX - 40;
			int centerY = currentUnit.posY - Scene.cameraY - 5;
			// The table is rebuilt on every frame that shows the wheel.
			initSinTable();
			// Six labels, one every 60 degrees, starting at 180. For n = 0, sin 180 is 0 and cos
			// 180 reads sinTable[270] = -1024, so the first label sits wheelRadius px straight
			// above the centre.
			for (int n = 0; n < 6; n++) {
				drawCircleLabel(g, centerX + wheelRadius * sinTable[(60 * n + 180) % 360] / 1024,
						centerY + wheelRadius * cosLookup((60 * n + 180) % 360) / 1024, commandNames[n], false);
				if (statLevels[currentUnit.type] == n) {
					wheelSelected = statLevels[currentUnit.type];
					drawCircleLabel(g, centerX + wheelRadius * sinTable[(60 * n + 180) % 360] / 1024,
							centerY + wheelRadius * cosLookup((60 * n + 180) % 360) / 1024, commandNames[n], true);
				}
			}
			// In the tutorial the wheel follows a script: down steps through label pairs, page 0
			// then advances to page 1, later pages switch to waiting for confirm, and confirm
			// applies the page's cursor.
			if (tutorialActive) {
				if (wheelMode == 0) {
					if (MainCanvas.consumeKey(32769)) {
						wheelTick += 2;
						if (wheelTick >= wheelLabels.length) {
							wheelTick = 0;
							wheelChoices[wheelPage][1] = 1;
							if (wheelPage > 0) {
								wheelMode = -1;
							}
							if (wheelPage == 0) {
								wheelPage = 1;
							}
							wheelLabels = null;
						}
					}
				} else if (wheelMode == 1) {
					popupType = wheelChoices[wheelPage][2];
					wheelMode = 0;
				} else if (wheelMode == -1 && MainCanvas.consumeKey(32772) && wheelPage > 0) {
					if (popupType >= 0) {
						applyPopupAction(popupActions[popupType]);
					}
					closePopup();
				}
				return;
			}
			// Left and right cycle the slot through 0 to 5 with wrap-around unless the type is
			// locked at 6; confirm applies the slot's action and closes the wheel.
			if (MainCanvas.consumeKey(32771) && !isFixedStat(currentUnit.type)) {
				statLevels[currentUnit.type]--;
				if (statLevels[currentUnit.type] < 0) {
					statLevels[currentUnit.type] = 5;
				}
			}
			if (MainCanvas.consumeKey(32770) && !isFixedStat(currentUnit.type)) {
				statLevels[currentUnit.type]++;
				if (statLevels[currentUnit.type] > 5) {
					statLevels[currentUnit.type] = 0;
				}
			} else if (MainCanvas.consumeKey(32772)) {
				if (statLevels[currentUnit.type] >= 0) {
					applyPopupAction(popupActions[statLevels[currentUnit.type]]);
				}
				closePopup();
			}
			return;
		}
		// List popup: a rounded panel, an optional title and one row per option, with touch and
		// key handling.
		drawRoundedPanel(g, popupRect[0], popupRect[1], popupRect[2], popupRect[3], 4528647, false);
		System.arraycopy(popupRect, 0, clipRect, 0, 4);
		int textX = clipRect[0] + (clipRect[2] >> 1);
		int textY = clipRect[1] + 6;
		if (popupTitle != null) {
			g.setColor(45567);
			g.drawString(popupTitle, textX, textY, 17);
			textY += itemList.lineHeight;
		}
		boolean memberChoice = false;
		g.setColor(16771471);
		for (int n = 0; n < popupCount; n++) {
			if (popupType == n) {
				g.setColor(15120444);
				g.fillRect(clipRect[0] + 16, textY, clipRect[2] - 32, MainCanvas.font.getHeight());
			}
			if (popupHasIcons) {
				if (popupType >= 0) {
					g.setColor(16180871);
					g.drawString(popupOptions[n], clipRect[0] + 15, textY, 20);
				} else {
					g.drawString(popupOptions[n], clipRect[0] + 15, textY, 20);
				}
				byte action = popupActions[n];
				// Rows with action 1 or 3 show the chosen member between arrows; touching the area
				// of the left or right arrow injects the left or right key.
				if (action == 1 || action == 3) {
					g.drawString("<", clipRect[0] + 56, textY, 24);
					g.drawString(">", clipRect[0] + 144, textY, 20);
					g.drawString(texts[Hero.getUnit(0, popupSub).getStat(6)], clipRect[0] + 100, textY, 17);
					if (popupType == n) {
						memberChoice = true;
						if (MainCanvas.touchInRect4(clipRect[0] + 70, textY, clipRect[0] + 90, textY + 20)) {
							MainCanvas.setKeyState(2, 16386);
						} else if (MainCanvas.touchInRect4(clipRect[0] + 130, textY, clipRect[0] + 150, textY + 20)) {
							MainCanvas.setKeyState(2, 16387);
						}
					}
				}
			} else if (popupType >= 0) {
				g.setColor(6554770);
				g.drawString(popupOptions[n], textX, textY, 17);
			} else {
				g.drawString(popupOptions[n], textX, textY, 17);
				if (Hero.hasDialog) {
					g.drawString(popupDetails[0], textX, textY + 15, 17);
					g.drawString(popupDetails[1], textX, textY + 30, 17);
				}
			}
			// A message popup closes on a tap anywhere inside it; in a list, tapping the selected
			// row confirms it and tapping another row selects it.
			if (popupType < 0) {
				if (MainCanvas.touchInRect(popupRect)) {
					MainCanvas.setKeyState(2, 16388);
				}
			} else if (MainCanvas.touchInRect4(clipRect[0], textY, clipRect[0] + clipRect[2], textY + 20)) {
				if (popupType == n) {
					MainCanvas.setKeyState(2, 16388);
				}
				popupType = n;
			}
			textY += itemList.lineHeight;
		}
		// Up and down move the cursor with wrap-around over the options.
		if (popupType >= 0) {
			popupType = stepIndex(popupType, 0, popupCount, 1);
		}
		// Left and right step popupSub through the party with Hero.stepUnit.
		if (memberChoice) {
			if (MainCanvas.consumeKey(32771)) {
				popupSub = Hero.stepUnit(0, popupSub, 1, true);
			} else if (MainCanvas.consumeKey(32770)) {
				popupSub = Hero.stepUnit(0, popupSub, -1, true);
			}
		}
		// Confirm applies the highlighted action (messages have none) and closes the popup.
		if (MainCanvas.consumeKey(32772)) {
			if (popupType >= 0) {
				applyPopupAction(popupActions[popupType]);
			}
			closePopup();
		}
	}

	// mode bit 1: up/down keys, bit 2: left/right keys.
	public static int stepIndex(int current, int min, int max, int mode) {
		int step = 0;
		if ((mode & 1) != 0) {
			if (MainCanvas.consumeKey(32768)) {
				step = -1;
			} else if (MainCanvas.consumeKey(32769)) {
				step = 1;
			}
		}
		if ((mode & 2) != 0) {
			if (MainCanvas.consumeKey(32770)) {
				step = -1;
			} else if (MainCanvas.consumeKey(32771)) {
				step = 1;
			}
		}
		return step != 0 ? MathUtil.wrapInRange(current + step, min, max) : current;
	}

	public static void applyPopupAction(int action) {
		// selectedOffset is a table offset; / 12 gives the item id. The kind field (0 to 2) picks
		// the slot stat 2 + kind.
		Hero hero = Hero.getUnit(0, menuIndex);
		popupActionType = action;
		switch (action) {
		// Equips the item on popupSub: the slot's old item returns to the inventory and one of the
		// new item is taken.
		case 1: {
			Hero member = Hero.getUnit(0, popupSub);
			short slot = ItemData.table[selectedOffset + 6];
			int oldItem = member.getStat(2 + slot);
			if (oldItem != 0) {
				Hero.addItem(oldItem, 1);
			}
			member.setStat(2 + slot, selectedOffset / 12);
			Hero.addItem(selectedOffset / 12, -1);
			member.recalcStats(true, true);
			break;
		}
		// Unequips the item from the hero at menuIndex back into the inventory.
		case 2:
			hero.setStat(2 + ItemData.table[selectedOffset + 6], 0);
			Hero.addItem(selectedOffset / 12, 1);
			hero.recalcStats(true, true);
			break;
		// Using from the list works only for item id 36: positive columns 0 and 1 heal stats 8 and
		// 13, a positive column 9 teaches a skill, and one item is spent.
		case 3:
			if (selectedOffset / 12 == 36) {
				Hero target = Hero.getUnit(0, popupSub);
				short hp = ItemData.table[selectedOffset + 0];
				if (hp > 0) {
					target.addStat(8, hp);
				}
				short mp = ItemData.table[selectedOffset + 1];
				if (mp > 0) {
					target.addStat(13, mp);
				}
				short skill = ItemData.table[selectedOffset + 9];
				if (skill > 0) {
					target.addSkill(skill);
				}
				Hero.addItem(selectedOffset / 12, -1);
			}
			break;
		// Buying checks the price against money again before deducting it and adding one item.
		case 4: {
			short price = ItemData.table[selectedOffset + 7];
			if (price <= Hero.money) {
				Hero.money -= price;
				Hero.addItem(selectedOffset / 12, 1);
			}
			break;
		}
		// Selling pays half the price with integer division (75 gives 37) and removes one item.
		case 5: {
			short price = ItemData.table[selectedOffset + 7];
			Hero.money += price / 2;
			Hero.addItem(selectedOffset / 12, -1);
			break;
		}
		default:
			break;
		}
		// Any action other than cancel (0) lays the list out again but keeps the cursor.
		if (action != 0) {
			repaintNeeded = true;
			resetCursor = false;
		}
	}

	/**
	 * Opens a dialog script row. Each group of five entries holds a flag word, then the text id at
	 * +2, the actor id at +3 (-1 for none) and an animation at +4. The text box sits at the bottom
	 * of the screen, two lines high, and the dialog's touch regions replace the current ones,
	 * which closeDetail restores.
	 */
	public static void openDetail(int script) {
		detailOpen = true;
		Scene.inputEnabled = false;
		detailIndex = script;
		detailScroll = 0;
		popupRect[0] = 6;
		popupRect[1] = 0;
		popupRect[2] = MainCanvas.screenWidth - 6;
		popupRect[3] = MainCanvas.screenHeight - 3;
		popupRect[4] = 0;
		popupRect[5] = itemList.lineHeight * 2 + 20;
		detailFlag = (Dialogs.scripts[detailIndex][detailScroll] & 0x400) == 0;
		popupRect[0] = 6;
		popupRect[2] = MainCanvas.screenWidth - 6;
		// The box is two lines tall and starts 16 px into the bottom panel, whose height is
		// popupRect[5].
		textBox.setBounds(popupRect[0] + 8, popupRect[3] - popupRect[5] + 16, popupRect[2] - 16,
				itemList.lineHeight * 2, 0);
		textBox.clear();
		textBox.pageStep = textBox.lineHeight * 2;
		textBox.autoScroll = false;
		textBox.setText(texts[Dialogs.scripts[detailIndex][2]]);
		detailFlag = (Dialogs.scripts[detailIndex][0] & 0x400) == 0;
		if (Dialogs.scripts[detailIndex][detailScroll + 3] != -1) {
			Hero actor = (Hero) Hero.findById(Dialogs.scripts[detailIndex][detailScroll + 3]);
			if (actor != null) {
				actor.setAnimation(36, Dialogs.scripts[detailIndex][detailScroll + 4], false);
			}
		}
		MainCanvas.auxRegions = MainCanvas.touchRegions;
		MainCanvas.touchRegions = keyScripts[4];
	}

	public static void drawDetail(Graphics g) {
		g.setColor(4269071);
		g.fillRoundRect(2, MainCanvas.screenHeight - popupRect[5] + 10, MainCanvas.screenWidth - 4, popupRect[5] - 10, 5,
				5);
		g.setColor(16771471);
		textBox.paint(g, true);
		MainCanvas.setClipScreen(g);
		// The prompt shows while the page has more text or more groups follow.
		if (!textBox.isComplete() || detailScroll < Dialogs.scripts[detailIndex].length - 5) {
			frameSprite.drawAnim(g, 5, MainCanvas.centerX, popupRect[3] + 5, false);
		}
		// Confirm or down first finishes the page; after that it moves to the next group or, from
		// the last one, closes the dialog. Example: a row of 15 entries has groups at 0, 5 and 10
		// and closes from 10.
		if (MainCanvas.consumeKey(32769) || MainCanvas.consumeKey(32772)) {
			if (textBox.isComplete()) {
				if (detailScroll == Dialogs.scripts[detailIndex].length - 5) {
					closeDetail();
				} else {
					// each dialog line takes five entries
					detailScroll += 5;
					textBox.clear();
					textBox.pageStep = textBox.lineHeight * 2;
					textBox.autoScroll = false;
					detailFlag = (Dialogs.scripts[detailIndex][detailScroll] & 0x400) == 0;
					popupRect[0] = 6;
					popupRect[2] = MainCanvas.screenWidth - 6;
					textBox.setBounds(popupRect[0] + 8, popupRect[3] - popupRect[5] + 16, popupRect[2] - 16,
							itemList.lineHeight * 2, 0);
					textBox.setText(texts[Dialogs.scripts[detailIndex][detailScroll + 2]]);
					if (Dialogs.scripts[detailIndex][detailScroll + 3] != -1) {
						Hero actor = (Hero) Hero.findById(Dialogs.scripts[detailIndex][detailScroll + 3]);
						if (actor != null) {
							actor.setAnimation(36, Dialogs.scripts[detailIndex][detailScroll + 4], false);
						}
					}
				}
			} else {
				textBox.advance(1);
			}
		}
	}

	public static void closeDetail() {
		detailOpen = false;
		Scene.inputEnabled = true;
		MainCanvas.touchRegions = MainCanvas.auxRegions;
	}

	/**
	 * Opens or closes the battle overlay and restarts at state 0 with the first hero.
	 */
	public static void setBattleScreen(boolean active, int index) {
		battleOpen = active;
		popupSub3 = index;
		battleState = 0;
		menuIndex = 0;
	}

	/**
	 * True when any enemy has flag (0, 1); drawBattle then refuses to flee.
	 */
	public static boolean anyUnitHasLevel() {
		int count = Hero.teamSizes[1];
		for (int n = 0; n < count; n++) {
			if (Hero.getUnit(1, n).hasFlag(0, 1)) {
				return true;
			}
		}
		return false;
	}

	public static void drawBattle(Graphics g) {
		// Battle states held in battleState: 0 waits for a command, 1 acts on the chosen
		// command, 2 picks a target, 3 applies the action, 4 waits for the hero's animation. 100
		// and 5 move an enemy and let it act, 6 waits for the enemy, 7 shows victory messages, 8
		// flees, 11 leaves, and 17 shows a failed flee. During battle menuIndex is the acting hero
		// and menuRow the acting enemy.
		Hero currentUnit = Hero.getUnit(0, menuIndex);
		// Each living enemy gets an HP bar that is 18 px wide at full health; 30 of 60 HP fills 9
		// px.
		for (int n = 0; n < Hero.teams[1].length; n++) {
			Hero enemy = Hero.teams[1][n];
			if (enemy != null) {
				g.setColor(0);
				int hp = enemy.getStat(8);
				int maxHp = enemy.getStat(9);
				int barX = enemy.posX - Scene.cameraX - 10;
				int barY = enemy.posY - Scene.cameraY + 3;
				if (hp != 0) {
					g.drawRoundRect(barX, barY, 20, 3, 7, 7);
					g.setColor(16711680);
					g.fillRoundRect(barX + 1, barY + 1, hp * 18 / maxHp, 2, 7, 7);
				}
			}
		}
		switch (battleState) {
		case 0:
			// Confirm, a tap or the tutorial opens the command popup (menu 5) with the acting hero
			// as selectedOffset, which the wheel mode reads.
			if (!MainCanvas.consumeKey(32772) && !MainCanvas.consumeKey(63) && !tutorialActive) {
				break;
			}
			openPopupFor(5, menuIndex, currentUnit.getStat(6));
			battleState = 1;
			break;
		case 1:
			if (!popupOpen) {
				// The closed popup's action decides the next step: 0 cancels, 6 attacks an enemy,
				// 7 and 8 open the skill or item list, 9 defends and passes, 10 tries to flee, 11
				// leaves with a flash, and 12 opens the special list.
				switch (popupActionType) {
				case 0:
					battleState = 0;
					break;
				case 6:
					battleState = 2;
					useAltSide = true;
					selectedSlot = Hero.firstUnit(1, false);
					focusedUnit = Hero.getUnit(1, selectedSlot);
					break;
				case 7:
				case 8:
					goTo(17);
					menuRow = popupActionType == 7 ? 6 : 7;
					battleState = 0;
					break;
				case 9:
					currentUnit.defending = true;
					currentUnit = nextUnit(false);
					break;
				case 10:
					// Fleeing needs no enemy with flag (0, 1), no party member at 0 HP, no tutorial,
					// and a roll from 1 to 19.
					if (!anyUnitHasLevel() && !Hero.anyDead(0) && !tutorialActive && rollChance(20)) {
						pendingIndex = 0;
						battleState = 8;
						break;
					}
					tutorialActive = false;
					showMessage("Thoa\u0301t kho\u0309i Th\u00e2\u0301t ba\u0323i");
					battleState = 17;
					break;
				case 11:
					battleState = 11;
					Scene.startFlash();
					break;
				case 12:
					goTo(17);
					menuRow = 12;
					battleState = 0;
					break;
				default:
					break;
				}
			}
			break;
		case 2: {
			// choose a target
			int step = stepIndex(0, -2, 2, 3);
			int side = useAltSide ? 1 : 0;
			if (step != 0) {
				selectedSlot = Hero.stepUnit(side, selectedSlot, step, false);
				focusedUnit = Hero.getUnit(side, selectedSlot);
			} else if (MainCanvas.isKeyDown(63)) {
				int picked = Hero.findAliveIndex(side, false);
				if (picked >= 0) {
					if (selectedSlot == picked) {
						battleState = 3;
					} else {
						selectedSlot = picked;
						focusedUnit = Hero.getUnit(side, selectedSlot);
					}
				}
			}
			if (!MainCanvas.consumeKey(32772) && !MainCanvas.consumeKey(16389)) {
				if (MainCanvas.consumeKey(16390)) {
					battleState = 0;
				}
				break;
			}
			// The hero's position is remembered, and an attacker stands 40 px to the right of the
			// target; the tutorial page also advances.
			battleState = 3;
			currentUnit.rememberPosition();
			if (popupActionType == 6) {
				currentUnit.setPosition(focusedUnit.posX + 40, focusedUnit.posY, false);
			}
			wheelPage++;
			break;
		}
		case 3:
			// Attacks zero the damage display and run command 3. Skills and specials pay their
			// cost and apply status pendingIndex / 12; when column 0 is negative, it is dealt as
			// damage with command 2.
			currentUnit.partner = focusedUnit;
			switch (popupActionType) {
			case 6:
				pendingIndex = 0;
				currentUnit.hpDelta = 0;
				currentUnit.runCommand(3);
				break;
			case 7:
			case 12:
				if (popupActionType == 7) {
					currentUnit.addStat(13, -ItemData.table[pendingIndex + 7]);
					Hero.money -= ItemData.table[pendingIndex + 9];
				} else {
					Hero.money -= ItemData.table[pendingIndex + 7];
					if (Hero.money <= 0) {
						Hero.money = 0;
					}
				}
				currentUnit.applyStatus(pendingIndex / 12);
				if (ItemData.table[pendingIndex + 0] < 0) {
					currentUnit.hpDelta = ItemData.table[pendingIndex + 0];
					currentUnit.runCommand(2);
					break;
				}
				// healing skills continue like an item
			case 8:
				// Items spend one from the inventory; then column 0 is added to the HP and column
				// 1 to the MP of the target, or of every living member of that side when the kind
				// is -2.
				if (popupActionType == 8) {
					Hero.addItem(pendingIndex / 12, -1);
				}
				currentUnit.runCommand(1);
				if (ItemData.table[pendingIndex + 0] == 0) {
				}
				currentUnit.stepCounter = 5;
				if (ItemData.table[pendingIndex + 6] == -2) {
					int side = useAltSide ? 1 : 0;
					for (int n = 0; n < Hero.teamSizes[side]; n++) {
						Hero member = Hero.teams[side][n];
						if (member.getStat(8) > 0) {
							if (member != currentUnit) {
								member.runCommand(8);
							}
							member.stepCounter = 5;
							member.hpDelta = ItemData.table[pendingIndex + 0];
							member.lastOp = ItemData.table[pendingIndex + 1];
							member.addStat(8, member.hpDelta);
							member.addStat(13, member.lastOp);
						}
					}
				} else {
					if (focusedUnit != currentUnit) {
						focusedUnit.runCommand(8);
					}
					focusedUnit.stepCounter = 5;
					focusedUnit.hpDelta = ItemData.table[pendingIndex + 0];
					focusedUnit.lastOp = ItemData.table[pendingIndex + 1];
					focusedUnit.addStat(8, focusedUnit.hpDelta);
					focusedUnit.addStat(13, focusedUnit.lastOp);
				}
				break;
			default:
				break;
			}
			battleState = 4;
			break;
		case 4:
			// Floating numbers rise with the step counter of whichever unit acts for this kind of
			// action.
			if (ItemData.table[pendingIndex + 6] == -2) {
				int side = useAltSide ? 1 : 0;
				for (int n = 0; n < Hero.teamSizes[side]; n++) {
					drawUnitBars(g, Hero.teams[side][n],
							popupActionType != 8 && ItemData.table[pendingIndex + 0] < 0 ? currentUnit.partner.stepCounter
									: currentUnit.stepCounter);
				}
			} else {
				drawUnitBars(g, currentUnit.partner,
						popupActionType != 8 && (ItemData.table[pendingIndex + 0] < 0 || pendingIndex <= 0)
								? currentUnit.partner.stepCounter
								: currentUnit.stepCounter);
			}
			if (currentUnit.busy) {
			}
			// When the hero's animation ends it returns to its spawn point; a beaten enemy team
			// starts the victory sequence, otherwise the next hero or the enemies act. An enemy
			// leader with status 17 has it reset and gives the party a new round.
			if (currentUnit.isReady()) {
				currentUnit.setPosition(currentUnit.spawnX, currentUnit.spawnY, false);
				if (Hero.teamDefeated(1)) {
					resetBattle();
					break;
				}
				currentUnit = nextUnit(false);
				Hero leader = Hero.teams[1][0];
				if (leader.status == 17) {
					leader.status = -1;
					battleState = 0;
					menuIndex = Hero.firstUnit(0, false);
					currentUnit = Hero.getUnit(0, menuIndex);
					Hero.beginRound(0);
				}
			}
			break;
		case 5: {
			// The enemy picks an action and runs command 3.
			Hero enemy = Hero.getUnit(1, menuRow);
			enemy.chooseAction();
			enemy.runCommand(3);
			battleState = 6;
			break;
		}
		case 6: {
			Hero enemy = Hero.getUnit(1, menuRow);
			if (ItemData.table[pendingIndex + 6] == -2) {
				int side = 0;
				for (int n = 0; n < Hero.teamSizes[side]; n++) {
					Hero member = Hero.teams[side][n];
					if (member.getStat(8) > 0) {
						drawUnitBars(g, member, enemy.partner.stepCounter);
					}
				}
			} else {
				drawUnitBars(g, enemy.partner, enemy.partner.stepCounter);
			}
			if (enemy.busy) {
			}
			// When the enemy is done it returns to its spawn point, and a beaten party ends the
			// battle on the defeat screen. Hero.stepUnit wraps, so a next index not above menuRow
			// means every enemy has acted and the party starts a new round.
			if (enemy.isReady()) {
				enemy.setPosition(enemy.spawnX, enemy.spawnY, false);
				if (Hero.teamDefeated(0)) {
					Hero.endBattle(true);
					goTo(12);
					break;
				}
				int next = Hero.stepUnit(1, menuRow, 1, false);
				if (menuRow >= next) {
					wheelMode = 1;
					battleState = 0;
					menuIndex = Hero.firstUnit(0, false);
					currentUnit = Hero.getUnit(0, menuIndex);
					Hero.beginRound(0);
				} else {
					menuRow = next;
					battleState = 100;
				}
				Hero.refreshTeam(0);
				Hero.refreshTeam(1);
			}
			break;
		}
		case 7: {
			// victory: experience, money and item messages one after another
			boolean proceed = false;
			// Each message waits 51 frames or for a confirm.
			if (++pendingIndex > 50 || MainCanvas.consumeKey(32772)) {
				proceed = true;
				pendingIndex = 0;
			}
			// Stage 0 shows one experience message per member; stepUnit wraps, so a next index not
			// above the current one means all members are done. Money comes next, then items from
			// pair 2.
			switch (selectedSlot) {
			case 0:
				if (proceed) {
					int next = Hero.stepUnit(0, popupSub3, 1, true);
					if (next > popupSub3) {
						popupSub3 = next;
						openConfirmPopup(popupSub3, 0);
						proceed = false;
						break;
					}
					if (Hero.rewards[1] > 0) {
						openConfirmPopup(popupSub3, 1);
						break;
					}
					if (Hero.rewardCount > 0) {
						popupSub3 = 2;
						openConfirmPopup(popupSub3, 2);
						// With the increment at the end, further pairs come from stage 2.
						selectedSlot++;
						break;
					}
					selectedSlot += 2;
				}
				break;
			case 1:
				if (proceed) {
					if (Hero.rewardCount > 0) {
						popupSub3 = 2;
						openConfirmPopup(popupSub3, 2);
						break;
					}
					selectedSlot++;
				}
				break;
			case 2:
				if (proceed) {
					popupSub3 += 2;
					// Pairs run at 2, 4 and so on while below 2 + 2 * rewardCount. Example with 2
					// rewards: pairs 2 and 4 are shown, then at 6 proceed stays true and stage 3
					// ends the battle.
					if (popupSub3 < 2 + 2 * Hero.rewardCount) {
						openConfirmPopup(popupSub3, 2);
						proceed = false;
					}
				}
				break;
			case 3:
				closePopup();
				Hero.endBattle(true);
				break;
			case 4:
				// Multi-level gains: each proceed announces the next level's skill until
				// upgradeLevel reaches upgradeTarget. Then selectedSlot -1, plus the increment
				// below, returns to stage 0 for the next member.
				if (proceed) {
					if (upgradeLevel == upgradeTarget) {
						selectedSlot = -1;
						pendingIndex = 30;
						break;
					}
					openConfirmPopup(popupSub3, 3);
					selectedSlot = 4;
					proceed = false;
				}
				break;
			default:
				break;
			}
			if (proceed) {
				selectedSlot++;
			}
			break;
		}
		case 8:
			// The party moves on every frame while fleeing.
			Hero.moveTeam(0, 8, 0);
			// The flee animation runs for 16 frames.
			if (++pendingIndex > 15) {
				Hero.endBattle(true);
			}
			break;
		case 11:
			// flashCount is compared before it is raised, so the flash lasts 11 frames before the
			// victory sequence starts and the enemy team is cleared.
			if (flashCount++ > 9) {
				flashCount = 0;
				resetBattle();
				Hero.clearTeam(1);
				Scene.stopFlash();
				Hero.inBattle = false;
			}
			break;
		case 17:
			// After 8 frames the failure message closes and the turn passes to the enemies.
			flashTick++;
			if (flashTick == 8) {
				flashTick = 0;
				closePopup();
				currentUnit = nextUnit(true);
			}
			break;
		case 100: {
			// Picks a random living hero as the target, except that enemy 2 always takes the first
			// hero while that hero lives, and moves the enemy 50 px to the left of its target.
			Hero enemy = Hero.getUnit(1, menuRow);
			enemy.partner = Hero.pickRandom(0, false);
			if (menuRow == 2 && Hero.teams[0][0].getStat(8) > 0) {
				enemy.partner = Hero.teams[0][0];
			}
			enemy.rememberPosition();
			enemy.setPosition(enemy.partner.posX - 50, enemy.partner.posY, true);
			battleState = 5;
			break;
		}
		default:
			break;
		}
		// The marker sprite hangs over the acting hero in states 0 and 1, and over the target, or
		// the whole target side, in state 2.
		if (battleState < 3) {
			if (battleState != 0 && battleState != 1) {
				if (popupActionType != 6 && ItemData.table[pendingIndex + 6] == -2) {
					int side = useAltSide ? 1 : 0;
					for (int n = 0; n < Hero.teamSizes[side]; n++) {
						Hero member = Hero.teams[side][n];
						if (member.getStat(8) > 0) {
							uiPanel.draw(g, 5, member.posX - Scene.cameraX, member.posY - Scene.cameraY - 35);
						}
					}
				} else {
					uiPanel.draw(g, 5, focusedUnit.posX - Scene.cameraX - 5, focusedUnit.posY - Scene.cameraY - 35);
				}
			} else {
				uiPanel.draw(g, 5, currentUnit.posX - Scene.cameraX - 5, currentUnit.posY - Scene.cameraY - 35);
			}
		}
		// Bottom panel: the acting hero's name written one character per line, with HP and MP
		// bars.
		viewport[0] = 0;
		viewport[2] = MainCanvas.screenWidth;
		viewport[3] = 50;
		viewport[1] = MainCanvas.screenHeight - viewport[3];
		viewport[4] = 0;
		viewport[5] = 0;
		g.setColor(4728336);
		g.fillRoundRect(2, MainCanvas.screenHeight - (MainCanvas.font.getHeight() * 2 + 4) - 16, MainCanvas.screenWidth,
				MainCanvas.font.getHeight() * 2 + 4 + 16, 5, 5);
		int unitX = 80;
		int barW = 80;
		int baseX = viewport[0] + unitX;
		viewport[1] += 6;
		viewport[3] -= 6;
		for (int n = 0; n < Hero.teamSizes[0]; n++) {
			if (menuIndex == n) {
				Hero unit = Hero.teams[0][n];
				int nameX = 10;
				int nameY = MainCanvas.screenHeight - (MainCanvas.font.getHeight() + 4) + 2;
				String name = texts[unit.getStat(6)];
				int nameH = name.length() * MainCanvas.font.getHeight() / 2;
				for (int c = 0; c < name.length(); c++) {
					g.setColor(15588457);
					g.drawString(name.charAt(c) + "", nameX, nameY - nameH + MainCanvas.font.getHeight() * c - 8, 0);
				}
				int barY = viewport[1];
				clipRect[1] = viewport[1] + 20;
				clipRect[0] = viewport[0] + (MainCanvas.screenHeight > 220 ? 98 : 48);
				clipRect[3] = 3;
				clipRect[2] = unit.getStat(8) * barW / unit.getStat(9);
				drawProgressBar(g, 16711680, 30, MainCanvas.screenHeight - 25 - 12, barW, 6, unit.getStat(8),
						unit.getStat(9));
				clipRect[1] += 20;
				clipRect[2] = unit.getStat(13) * barW / unit.getStat(14);
				drawProgressBar(g, 255, 30, MainCanvas.screenHeight - 16 - 3, barW, 6, unit.getStat(13),
						unit.getStat(14));
				viewport[0] = baseX;
				viewport[4] = 0;
				viewport[1] = barY;
			}
		}
	}

	/**
	 * Shrinks clipRect by 3 px on each side and clips a share of its width proportional to value /
	 * max, at least 2 px when value is positive; flags with bit 1 or 4 grow from the left and the
	 * others from the right. The final setClipScreen call restores the full-screen clip.
	 */
	public static void setBarClip(Graphics g, int[] rect, int flags, boolean arg4, int value, int max) {
		clipRect[0] += 3;
		clipRect[1] += 3;
		clipRect[2] -= 6;
		clipRect[4] = 0;
		clipRect[5] = 0;
		int fill = value * clipRect[2] / max;
		if (fill < 2 && value > 0) {
			fill = 2;
		}
		if ((flags & 5) != 0) {
			int anchor = 20;
			g.setClip(clipRect[0], clipRect[1], fill, clipRect[3]);
		} else {
			int anchor = 24;
			g.setClip(clipRect[0] + clipRect[2] - fill, clipRect[1], fill, clipRect[3]);
		}
		MainCanvas.setClipScreen(g);
	}

	public static void closePopup() {
		popupOpen = false;
		Scene.inputEnabled = true;
	}

	/**
	 * Starts victory state 7 at stage 0, applies 7 to the party, gathers the rewards and opens the
	 * first member's experience message.
	 */
	public static void resetBattle() {
		battleState = 7;
		selectedSlot = 0;
		pendingIndex = 0;
		popupSub3 = 0;
		Hero.applyToTeam(0, 7);
		Hero.collectRewards();
		openConfirmPopup(popupSub3, 0);
	}

	/**
	 * Shows a unit's HP change and MP value as floating numbers, offset by the step counter;
	 * nothing is drawn for a null unit or a counter of 0 or less. Gains are green, losses red
	 * without the minus sign, and MP blue, 30 px lower.
	 */
	public static void drawUnitBars(Graphics g, Hero unit, int offset) {
		if (unit == null || offset <= 0) {
			return;
		}
		int x = unit.posX - Scene.cameraX + (unit.flipped ? -15 : -10);
		int y = unit.posY - Scene.cameraY - 5 - 30 + offset;
		if (unit.hpDelta != 0) {
			if (unit.hpDelta > 0) {
				g.setColor(65280);
				g.drawString(unit.hpDelta + "", x, y, 0);
			} else if (unit.hpDelta < 0) {
				g.setColor(16711680);
				g.drawString(-unit.hpDelta + "", x, y, 0);
				if (Hero.critHit) {
					Hero.critHit = false;
				}
			}
		}
		if (unit.lastOp != 0) {
			g.setColor(255);
			g.drawString(unit.lastOp < 0 ? -unit.lastOp + "" : unit.lastOp + "", x, y + 30, 0);
		}
	}

	/**
	 * Hands the turn to the next hero. When Hero.stepUnit wraps (the next index is not above the
	 * current one) or the enemy turn is forced, the first living enemy starts state 100. Returns
	 * the hero now at menuIndex.
	 */
	public static Hero nextUnit(boolean forceEnemyTurn) {
		int next = Hero.stepUnit(0, menuIndex, 1, false);
		if (!forceEnemyTurn && next > menuIndex) {
			battleState = 0;
			menuIndex = next;
		} else {
			menuIndex = 0;
			menuRow = Hero.firstUnit(1, false);
			battleState = 100;
		}
		Hero.refreshTeam(1);
		Hero.refreshTeam(0);
		return Hero.getUnit(0, menuIndex);
	}

	/**
	 * Draws the full-screen text with two corner labels; the layout is rebuilt only when entering
	 * the screen set needsRelayout.
	 */
	public static void drawTextBox(Graphics g, String title, String text1, String text2, boolean flag) {
		if (needsRelayout) {
			needsRelayout = false;
			if (textBox == null) {
				textBox = new TextBox(20, 0, MainCanvas.font);
			}
			textBox.setBounds(10, 10, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - textBox.lineHeight - 20, 10);
			textBox.clear();
			textBox.setAnchor(17);
			textBox.setText(title);
		}
		if (flag) {
			MainCanvas.fillScreen(0);
		}
		g.setColor(16777215);
		textBox.paint(g, false);
		MainCanvas.setClipScreen(g);
		if (text1 != null) {
			g.drawString(text1, 2, MainCanvas.screenHeight - textBox.lineHeight, 20);
		}
		if (text2 != null) {
			g.drawString(text2, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - textBox.lineHeight, 24);
		}
	}

	/**
	 * Name of the row at offset, or an empty string when its name id is -1.
	 */
	public static String itemName(int offset) {
		short nameId = ItemData.table[offset + 4];
		return nameId == -1 ? "" : texts[nameId];
	}

	/**
	 * Joins the non-zero values of the first four columns, each after its bracket label, with + in
	 * front of positive values and two spaces after each.
	 */
	public static String statText(int offset) {
		StringBuffer buffer = new StringBuffer(30);
		for (int n = 0; n < 4; n++) {
			short value = ItemData.table[offset + n];
			if (value != 0) {
				buffer.append(bracketLabels[0][n]);
				if (value > 0) {
					buffer.append("+");
				}
				buffer.append(value);
				buffer.append("  ");
			}
		}
		return buffer.toString();
	}

	/**
	 * Starts the wipe: slideStep is a sixteenth of the width, 15 px on a 240 px screen, and scene
	 * input stays off until the wipe ends.
	 */
	public static void startFade(byte mode) {
		slideX = 0;
		slideStep = MainCanvas.screenWidth >> 4;
		Scene.inputEnabled = false;
		slideMode = mode;
	}

	// Striped wipe; the scene is switched while the screen is fully covered.
	public static void drawFade(Graphics g) {
		slideX += slideStep;
		MainCanvas.setClipScreen(g);
		g.setColor(0);
		// Stripes are 8 px tall and alternate direction: even rows slide in from the left, odd
		// rows from the right.
		int stripes = (MainCanvas.screenHeight + 8) / 8;
		for (int n = 0; n < stripes; n++) {
			if ((n & 1) == 0) {
				g.fillRect(slideX - MainCanvas.screenWidth, n * 8, MainCanvas.screenWidth + slideStep, 8);
			} else {
				g.fillRect(MainCanvas.screenWidth - slideX, n * 8, MainCanvas.screenWidth + slideStep, 8);
			}
		}
		// On the frame where slideX first reaches the width (screen covered), attackTarget is
		// called once; at twice the width the wipe ends. At 240 px with 15 px steps, these are
		// frames 16 and 32.
		if (slideX >= MainCanvas.screenWidth) {
			if (slideX < MainCanvas.screenWidth + slideStep) {
				Hero.selectedUnit.attackTarget();
			} else if (slideX >= MainCanvas.screenWidth * 2) {
				slideX = -1;
				Scene.inputEnabled = true;
			}
		}
	}

	public static boolean rollChance(int chance) {
		int roll = Hero.randomInt(100);
		// The roll must be strictly between 0 and chance, so rollChance(20) accepts 19 values.
		if (roll > 0 && roll < chance) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the default of every static field; the static initialiser runs it once, and it must run
	 * again after clears.
	 */
	public static void cinitclone() {
		debugMode = false;
		encountersEnabled = true;
		soundOff = false;
		hintTexts = new String[] {
				"Ho\u1ea1t \u0111\u1ed9ng + Ph\u00edm M\u0169i t\u00ean v\u00e0 Ph\u00edm s\u1ed1 2/4/6/8 \u0111\u1ec3 di chuy\u1ec3n nh\u00e2n v\u1eadt. C\u00e1c ph\u00edm Ch\u1ee9c n\u0103ng v\u00e0 ph\u00edm OK / Ch\u1ecdn / Tho\u1ea1i + Ph\u00edm m\u1ec1m tr\u00e1i , Menu / Ch\u1ecdn ch\u00ednh + Ph\u00edm m\u1ec1m b\u00ean ph\u1ea3i \u0111\u1ec3 h\u1ee7y b\u1ecf.",
				"\u300aNova Team\u300b+T\u00ean Tr\u00f2 ch\u01a1i: Gi\u1ea5c m\u01a1 Romance\nPhi\u00ean ba\u0309n cu\u0309a Tro\u0300 ch\u01a1i: V1.0.0 +Nh\u00e0 cung c\u1ea5p: +Maple Studio+Riverstone Games ph\u00f2ng thu\u0309+Brightnet kh\u00f4ng d\u00e2y ch\u1ee7 proxy v\u1ea5n \u0111\u1ec1+D\u1ecbch v\u1ee5 \u0111i\u1ec7n tho\u1ea1i kh\u00e1ch h\u00e0ng: 5550100000+D\u1ecbch v\u1ee5 kh\u00e1ch h\u00e0ng E -mail: support@brightnet.example++ +Vi\u00ea\u0323t ho\u0301a b\u01a1\u0309i Nova Team _ novasite.example" };
		resourceNames = new String[] { "qingjian2_0", "qingjian2_1", "qingjian2_2", "qingjian2_free" };
		exitFromGame = false;
		charBuffer = new char[512];
		currentLevel = -1;
		saveBuffer = new byte[4];
		viewport = new int[6];
		clipRect = new int[6];
		tempRect = new int[6];
		textRect = new int[6];
		popupDetails = new String[5];
		popupDetails[0] = popupDetails[1] = "";
		popupOptions = new String[8];
		popupActions = new byte[8];
		popupRect = new int[6];
		// A single stage, whose first entry is level 0.
		stageTable = new short[][] { { 0, 0, 3, 50, 50 } };
		mainMenuLabels = new String[] { "Tro\u0300 ch\u01a1i m\u01a1\u0301i", "Ti\u00ea\u0301p tu\u0323c Tro\u0300 ch\u01a1i",
				"Th\u00eam Tro\u0300 ch\u01a1i", "Tr\u01a1\u0323p giu\u0301p", "M\u01a1\u0309", "Thoa\u0301t" };
		// Device key codes 50, 56, 52, 54 and 53 are the number keys 2, 8, 4, 6 and 5. They are
		// bound to game keys 16384 to 16388, which the menus use as up, down, left, right and
		// select.
		buttonMap = new int[][] { { 50, 16384 }, { 56, 16385 }, { 52, 16386 }, { 54, 16387 }, { 53, 16388 } };
		keyScripts = new short[][] { { 0x0202, 0, -30, 30, 0, 0x4005, 0x1212, -30, -30, 0, 0, 0x4006 },
				{ 0x3232, -80, -50, -35, 0, 0x4002, 0x3232, 35, -50, 80, 0, 0x4003, 0x3232, -35, -50, 35, 0, 0x4004 },
				{ 0, 0, 0, 50, 30, 0x4002, 0x1010, -50, 0, 0, 30, 0x4003, 0x0202, 0, -30, 50, 0, 0x4005, 0x1212, -50,
						-30, 0, 0, 0x4006 },
				{ 0x0202, 0, -30, 30, 0, 0x4005 }, { 0x1212, -50, -30, 0, 0, 0x4006, 0x0212, 0, -60, 0, 0, 0x4004 } };
		netFlag = false;
		pausedOnce = false;
		creditsOpen = false;
		autoSave = false;
		inSubMenu = false;
		sideMenuOpen = false;
		// Four slots, matching resourceNames.
		saveTimes = new String[] { "null", "null", "null", "null" };
		expRate = 1;
		moneyRate = 1;
		flagX = false;
		cheatEnabled = false;
		lastSelect = -1;
		angleLevels = new int[] { 2, 4, 6, 8 };
		backgroundImage = null;
		exitChoice = 0;
		menuNames = new String[] { "T\u00ecnh tr\u1ea1ng", "H\u00e0ng h\u00f3a", "Nhi\u00ea\u0323m vu\u0323",
				"H\u1ec7 th\u1ed1ng", "Mua", "Ba\u0301n", "Ky\u0303 n\u0103ng", "S\u01b0\u0309 du\u0323ng",
				"Tr\u01a1\u0323p giu\u0301p", "M\u01a1\u0309", "\u0110\u00e8 b\u1eb9p", "\u0110\u00e8 b\u1eb9p", "" };
		panelRect = new int[6];
		// Rows 0 to 4 hold one action and a cancel (action 0); row 5 holds the seven battle
		// commands.
		popupMenus = new short[][] { { 29, 2, 19, 0 }, { 30, 1, 19, 0 }, { 31, 3, 19, 0 }, { 32, 4, 19, 0 },
				{ 33, 5, 19, 0 }, { 34, 6, 35, 7, 36, 8, 32, 12, 38, 10, 37, 9, 32, 11 } };
		rotationTable = new int[] { 0, 0, 0, -1024, 0, 0, 0, 887, -512, 1, 0, 0, 887, 512, 2, 0, 0, 0, 1024, 3, 0, 0,
				-887, 512, 4, 0, 0, -887, -512, 5 };
		commandNames = new String[] { "T\u00e2\u0301n c\u00f4ng", "C\u00f4ng ngh\u00ea\u0323", "Quan tr\u1ecdng",
				"Kinh doanh", "Thoa\u0301t", "Ch\u00f4\u0301ng", "Ti\u00eau di\u1ec7t" };
		slotPositions = new int[][] { { 149, 169, 174, 194 }, { 175, 195, 149, 169 }, { 148, 168, 122, 142 },
				{ 125, 145, 151, 171 } };
		wheelRadius = 20;
		// Starts at 6, past the six slots.
		wheelSelected = 6;
		statLevels = new int[4];
		savedLevels = new int[4];
		tutorialSeen = false;
		colorPalette = new int[] { 0, 0, 14325802, 7875080, 14403208, 15529661 };
		tutorialActive = false;
		wheelMode = 1;
		wheelPage = 0;
		wheelChoices = new int[][] { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 1 }, { 0, 0, 2 }, { 0, 0, 4 } };
		wheelTick = 0;
		flashTick = 0;
		flashCount = 0;
		bracketLabels = new String[][] { { "[ ", "] ", "{ ", "} " },
				{ "Ca\u0301nh tay", "Gia\u0301p", "G\u0103\u0301n k\u00ea\u0301t" } };
		// No wipe is running at start.
		slideX = -1;
	}

	/**
	 * Sets every static field to null, zero or false. cinitclone and loadResources must run again
	 * before any screen draws, since arrays such as popupRect and texts are then null.
	 */
	public static void clears() {
		debugMode = false;
		encountersEnabled = false;
		soundOff = false;
		hintTexts = null;
		resourceNames = null;
		exitFromGame = false;
		imageCount = 0;
		iconImages = null;
		iconMap = null;
		spriteCount = 0;
		spriteTable = null;
		texts = null;
		charBuffer = null;
		levelCount = 0;
		currentLevel = 0;
		maxLevel = 0;
		uiPanel = null;
		frameSprite = null;
		selectSprite = null;
		titleImage = null;
		saveBuffer = null;
		viewport = null;
		clipRect = null;
		tempRect = null;
		textBox = null;
		itemList = null;
		needsRelayout = false;
		textRect = null;
		itemInfo = null;
		infoWidth = 0;
		popupOpen = false;
		popupTitle = null;
		popupDetails = null;
		popupOptions = null;
		popupHasIcons = false;
		popupActions = null;
		selectedOffset = 0;
		popupCount = 0;
		popupMode = 0;
		popupRect = null;
		popupType = 0;
		popupSub = 0;
		popupActionType = 0;
		detailOpen = false;
		detailIndex = 0;
		detailScroll = 0;
		detailFlag = false;
		battleOpen = false;
		popupSub3 = 0;
		battleState = 0;
		pendingIndex = 0;
		useAltSide = false;
		selectedSlot = 0;
		focusedUnit = null;
		stageIndex = 0;
		startMode = 0;
		stageTable = null;
		screenState = 0;
		frameTick = 0;
		returnScreen = 0;
		menuRow = 0;
		repaintNeeded = false;
		resetCursor = false;
		menuIndex = 0;
		subIndex = 0;
		subMax = 0;
		mainMenuLabels = null;
		buttonMap = null;
		keyScripts = null;
		netFlag = false;
		pausedOnce = false;
		creditsOpen = false;
		scrollLines = null;
		scrollY = 0;
		autoSave = false;
		inSubMenu = false;
		sideMenuOpen = false;
		scrollOffset = 0;
		skillListOpen = false;
		equipOpen = false;
		firstVisibleRow = 0;
		focusedColumn = 0;
		saveTimes = null;
		saveSlotIndex = 0;
		expRate = 0;
		moneyRate = 0;
		flagX = false;
		cheatEnabled = false;
		lastSelect = 0;
		angleLevels = null;
		selectedIndices = null;
		backgroundImage = null;
		exitChoice = 0;
		menuNames = null;
		panelRect = null;
		popupMenus = null;
		upgradeLevel = 0;
		upgradeTarget = 0;
		rotationTable = null;
		commandNames = null;
		slotPositions = null;
		wheelRadius = 0;
		sinTable = null;
		wheelSelected = 0;
		statLevels = null;
		savedLevels = null;
		tutorialSeen = false;
		colorPalette = null;
		tutorialActive = false;
		wheelMode = 0;
		wheelPage = 0;
		wheelChoices = null;
		wheelLabels = null;
		wheelTick = 0;
		flashTick = 0;
		flashCount = 0;
		bracketLabels = null;
		slideX = 0;
		slideStep = 0;
		slideMode = 0;
		sceneLock = false;
	}
}
