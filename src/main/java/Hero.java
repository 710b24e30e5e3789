import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class Hero extends Grid implements ItemData, SpriteIndexTable {

	static public int[] levelColors;

	/**
	 * Multiplier on damage dealt by player-controlled attackers in computeDamage; cinitclone sets
	 * 1 and script op 1032 sets 2.
	 */
	static public int damageScale;
	/**
	 * When true, initStats caps levels at 99 instead of 50, and gainExperience ignores maxLevel.
	 */
	static public boolean isHardMode;
	/**
	 * Level cap used by gainExperience outside hard mode; hitting it sets levelCapped.
	 */
	static public int maxLevel;
	static public boolean levelCapped;
	/**
	 * Set by rollCritBonus when its bonus applies; within this class only cinitclone and clears
	 * reset it.
	 */
	static public boolean critHit;

	/**
	 * Checked in order by handleIdle; the first held key at index i selects animation 4 + i.
	 */
	static int[] keyBindings;

	/**
	 * Two fixed rows of three slots, filled from the front by joinTeam; teamSizes holds how many
	 * slots of each row are in use.
	 */
	static Hero[][] teams;

	static int[] teamSizes;

	/**
	 * After joinTeam or leaveTeam on team 0 this is always teams[0][0], and it is also handed to
	 * Scene.cameraTarget.
	 */
	static Hero leader;

	/**
	 * Nearest flagged unit found by pickTarget; a touch inside its bounds becomes key code 16388
	 * in handleIdle.
	 */
	static Hero targetUnit;

	/**
	 * Trigger unit found by attackTarget; endBattle uses its direction to find where the leader
	 * goes back.
	 */
	static Hero pendingTarget;

	/**
	 * Marker sprite of type 36 spawned by enterLevel and placed over targetUnit by pickTarget and
	 * script op 31.
	 */
	static Hero specialUnit;

	/**
	 * Id of the sprite where a type 0 unit is placed in initUnit; a negative value leaves its
	 * position alone.
	 */
	static int startUnitIndex;

	static int[] teamLevels;

	static Random random;

	/**
	 * Stays -1 unless handleAction has just started a scene change; enterLevel then reads it as
	 * the id of the arrival unit, and resetLevel keeps the party while it is not -1.
	 */
	static int pendingMoveTile;

	/**
	 * Leader position saved by attackTarget before a fight and restored by endBattle after a win.
	 */
	static int savedX;
	static int savedY;

	/**
	 * Shared by all event triggers: set while a script runs, so a special trigger cannot start
	 * until op -1 or op 26 clears it.
	 */
	static boolean scriptRunning;

	/**
	 * Cleared by GameScreen when a battle ends; nothing reads it.
	 */
	static boolean inBattle;

	static Hero selectedUnit;

	/**
	 * Copy of the position taken by rememberPosition.
	 */
	public int spawnX;
	public int spawnY;

	/**
	 * Phase of the unit's behaviour; playAction sets it from the low byte of a record's first
	 * entry, and handleIdle, handleMoving and runScript branch on it.
	 */
	int state;
	/**
	 * Incremented every update; script op 1 and waitAndMove use it as a frame timer, and mode bit
	 * 0x2000 in playAction resets it.
	 */
	int idleCounter;
	/**
	 * Command index queued during update and run after the type handler; -1 means nothing queued.
	 */
	int nextAction;
	int animFrame;
	/**
	 * Bit 0x40000 marks units pickTarget may choose; bits 0x40000 and 0x80000 both make
	 * collisionFlags report for a type 0 unit.
	 */
	int flags;
	/**
	 * Follow-up command taken from the current record; update runs it at the start of each frame
	 * while returnScreen is set, and each record it reaches names the next one.
	 */
	int pendingCommand;
	/**
	 * Command words indexed by runCommand; a word with bit 0x1000 goes through specialCommand
	 * instead of executeCommand.
	 */
	short[] commandTable;
	/**
	 * Five-short animation records for ordinary units, or bytecode for event triggers run by
	 * runScript.
	 */
	short[] scriptCode;
	/**
	 * Opponent that moveAlly, attackAll and isReady act on during an exchange; whole-team attacks
	 * leave it at the last living target hit.
	 */
	Hero partner;
	int dialogIndex;
	boolean isPlayerControlled;
	/**
	 * A true value halves damage taken in computeDamage and picks reaction command 9 instead of 4;
	 * placeUnit and clearFlags reset it.
	 */
	boolean defending;

	/**
	 * Argument of script op 42, stored alongside the switch to GameScreen state 16.
	 */
	public static int shopIndex;

	/**
	 * On an attacker, chooseAction stores the first entry of the chosen move record here and
	 * computeDamage adds it to the hit; on a defender, attackAll stores the signed hit that was
	 * applied.
	 */
	int hpDelta;
	/**
	 * Last opcode runScript ran; op 1 compares against it so its timer resets only on first
	 * arrival, and a script start sets it to -1.
	 */
	int lastOp;
	/**
	 * Program counter into scriptCode for runScript, and a frame countdown in battle that isReady
	 * and handleIdle state 4 decrement.
	 */
	int stepCounter;
	/**
	 * Set by updateTerrain: 0 for a still unit, 1 when it moves horizontally, 2 when vertically;
	 * waitAndMove does nothing for 0.
	 */
	int animState;

	/**
	 * Filled by computeDamageTotals: two sums at 0 and 1, then up to three (item id, count) pairs
	 * at 2..7; damageTypeCount says how many pairs are valid.
	 */
	static int[] rewards;
	static int rewardCount;

	/**
	 * Layout used throughout: 0 level, 1 experience, 2..4 equipment record ids, four blocks of
	 * five from 8 (current, max, base, growth, bonus), 28 the levelTable row, 29 the skill count
	 * and 30 onward the skill ids.
	 */
	short[] stats = new short[ 54 ];

	/**
	 * Four stat snapshots; saveFormation stores to row index - 1 and script op 1039 loads back
	 * from it.
	 */
	static public short[][] stateTable;

	public short[] skillLevels = new short[ 8 ];

	/**
	 * 160 bytes: a 7-byte header (party size, save slot, current level, gold as a big-endian int)
	 * followed by 51 bytes per party member, so 7 + 3 * 51 fills it exactly.
	 */
	static byte[] saveBuffer;

	/**
	 * Status set by applyStatus (13, 14 or 17); placeUnit resets it to -1.
	 */
	int status;
	/**
	 * Turns left for the status in unitType; computeDamage counts status 14 down by one per
	 * attack.
	 */
	int countdown;

	/**
	 * Set when status 13 is applied and cleared in computeDamage.
	 */
	static public boolean hasDialog;

	/**
	 * One count per 12-short record of ItemData.table, each kept in 0..99 by setItemCount;
	 * getItemCount reports gold for index 0 instead.
	 */
	static byte[] inventory;

	/**
	 * addGold keeps it at zero or above; claimReward adds to it directly.
	 */
	static int money;

	static byte[] levelSteps;
	static byte[] specialItems;

	int cooldown;

	/**
	 * 128 bytes: bit flags addressed through setFlag and getFlag, reward-claimed marks from byte
	 * 32, and a count of recorded tasks in byte 127.
	 */
	static public byte[] eventFlags;

	/**
	 * 1024 script bytes written by op 1007 and compared by ops 1002 and 1008.
	 */
	static public byte[] variables;

	/**
	 * Integer task ids added by recordTask; saveTasks stores each one as a single byte.
	 */
	public static Vector taskList;

	/**
	 * Command tables and record tables: party units use partyCommands with partyRecords, roaming
	 * units use roamerCommands with roamerRecords.
	 */
	public static short[] partyCommands;
	public static short[] partyRecords;
	public static short[] roamerCommands;
	public static short[] roamerRecords;

	/**
	 * Leader's sub-direction at the start of a fight, put back by endBattle.
	 */
	static int laneOffset;
	/**
	 * Subtracted from an enemy's type to find its unitLayout row.
	 */
	static int specialBase;

	/**
	 * Rows of {min type, max type, spread} for random encounters; a row chosen by pendingGroup is
	 * instead read as a list of types to spawn, with -1 entries skipped.
	 */
	static int[][] unitLayout;

	/**
	 * -1 means the next battle is random; script op 7 sets a unitLayout row to use, and
	 * performAttack resets it to -1.
	 */
	public static int pendingGroup;

	/**
	 * Rectangle offsets passed to containsPointer for touch hits on units.
	 */
	public static short[] hitOffsets;

	static short defaultTarget;

	/**
	 * Long texts shown by script op 32, split at '+' and wrapped by splitText.
	 */
	public String[] messages = {
		"Kh\u00f4ng th\u00ea\u0309 c\u00f4ng ki\u0301ch chi\u1ebfm \u0111o\u1ea1t v\u1ecb tr\u00ed c\u1ee7a c\u00e1c nh\u00e0 l\u00e3nh \u0111\u1ea1o Sun ph\u00e1i m\u1eb7t tr\u0103ng , Ou Yu Qing v\u00e0 ho\u00e0n th\u00e0nh c\u1ee7a n\u01b0\u1edbc Fu gi\u00fap Linghu \u0111u\u1ed5i kh\u00f4ng th\u00ea\u0309 c\u00f4ng ki\u0301ch, nhu c\u1ea7u nh\u00e0 l\u00e3nh \u0111\u1ea1o ph\u00e1i Sun Moon bit \u0111\u1ec3 l\u1ea5y l\u1ea1i.",
		"Ch\u00e2u \u00c2u Yu Qing v\u00e0 Bi Fu cu\u1ed1i c\u00f9ng l\u00e0m vi\u1ec7c v\u1edbi nhau \u0111\u1ec3 \u0111\u00e1nh b\u1ea1i V\u00f5 L\u00e2m Truy\u1ec1n K\u1ef3 , c\u00e1c m\u00f4n v\u00f5 thu\u1eadt m\u1ed9t th\u1ea3m h\u1ecda ng\u00e0y cu\u1ed1i c\u00f9ng n\u00e0y."
	};

	/**
	 * Trigger ids for which runScript waits for the confirm key instead of starting on contact.
	 */
	public int[] specialTypes = {
		3, 8
	};

	/**
	 * Set by op 1016 when option 0 of the popup was chosen; op 1026 checks it to jump ahead to
	 * the next 1027.
	 */
	public static boolean firstOptionChosen;

	/**
	 * Result of the last gold test in op 1033; op 1034 uses it to skip to 1035, and 1035 clears
	 * it.
	 */
	public static boolean conditionMet;

	/**
	 * Frames left in a script op 28 move; reset to 0 every time the script counter advances.
	 */
	int moveSteps;

	/**
	 * Reward per chest, indexed by the chest's direction minus one in claimReward.
	 */
	static short[] chestRewards;

	static boolean debugMode;

	static{
		Static.regClass(9);
		// Builds every static table when the class loads, before any instance can use them.
		cinitclone();
	}

	public void rememberPosition() {
		spawnX = posX;
		spawnY = posY;
	}

	/**
	 * Gives 0..bound-1, and 0 for a bound of zero or less so callers such as performAttack can
	 * pass an empty spread.
	 */
	public static int randomInt(int bound) {
		return bound <= 0 ? 0 : Math.abs(random.nextInt()) % bound;
	}

	/**
	 * index is 1-based, so valid rows are 1..4; a null source leaves the row unchanged.
	 */
	public static void saveFormation(int index, short[] data){
		if (data != null) {
			System.arraycopy(data, 0, stateTable[ index - 1 ], 0, data.length);
		}
	}

	/**
	 * Entries 5, 6 and 7 are skipped, so those keep their current values.
	 */
	public void loadStats(short[] data){
		if (data != null) {
			for(int i = 0; i < data.length; i++){
				if (i != 5 && i != 6 && i != 7) {
					stats[ i ] = data[ i ];
				}
			}
		}
	}

	/**
	 * Status 13 marks this unit with a countdown of 100; 14 marks every opponent for five attacks,
	 * and computeDamage lowers their attack by 10 each time; 17 marks only the first opponent for
	 * one turn.
	 */
	public void applyStatus(int status) {
		switch (status) {
		case 13:
			hasDialog = true;
			this.status = 13;
			countdown = 100;
			break;
		case 14:
			for (int i = 0; i < teamSizes[1]; i++) {
				Hero enemy = teams[1][i];
				enemy.status = status;
				enemy.countdown = 5;
			}
			break;
		case 17: {
			Hero enemy = teams[1][0];
			enemy.status = status;
			enemy.countdown = 1;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The value is cut to a byte, so only its low 8 bits are kept.
	 */
	public static void setVariable(int idx, int val) {
		variables[ idx ] = (byte)val;
	}

	/**
	 * Maps the tile code on layer 0 at (x, y) to a fixed flag word; tile codes not listed give 0.
	 */
	public int tileFlags(int x, int y) {
		int result;
		switch (Scene.tileAt(0, x, y)) {
		case 1:
			result = 280;
			break;
		case 2:
			result = 16408;
			break;
		case 3:
			result = 152;
			break;
		case 7:
			result = 16;
			break;
		case 10:
			result = 24;
			break;
		case 11:
			result = 4120;
			break;
		case 14:
			result = 32792;
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}

	/**
	 * Only a type 0 unit reports anything: 1536 when the other unit carries flag 0x40000 or
	 * 0x80000, else 0.
	 */
	public int collisionFlags(Grid other) {
		int result = 0;
		Hero hero = (Hero) other;
		switch (type) {
		case 0:
			if ((hero.flags & 0x40000) == 0 && (hero.flags & 0x80000) == 0) {
				break;
			}
			result = 1536;
			break;
		default:
			break;
		}
		return result;
	}

	public void postUpdate() {}

	/**
	 * -1 is the marker for no command. specialCommand always returns -1, so the recursive call
	 * ends at once after its side effects.
	 */
	public void runCommand(int index) {
		if (index == -1) {
			return;
		}
		short command = commandTable[index];
		if ((command & 0x1000) != 0) {
			runCommand(specialCommand(command & ~0x1000));
		} else {
			executeCommand(command);
		}
	}

	/**
	 * Negative words remove or deactivate the unit (-5 and -3 pass true, -4 and -2 pass false);
	 * others use the low byte as a record number and the high byte as mode bits. For example
	 * 0x0402 plays the record at offset 10 with mode 0x400.
	 */
	public void executeCommand(int command) {
		if (command < 0) {
			switch (command) {
			case -5:
				remove(true);
				break;
			case -4:
				remove(false);
				break;
			case -3:
				deactivate(true);
				break;
			case -2:
				deactivate(false);
				break;
			default:
				break;
			}
		} else {
			playAction((command & 0xff) * 5, command & 0xff00);
		}
	}

	/**
	 * Records are five shorts: action, animation, next command, start frame and frame delay. If
	 * action and animation are already current and mode lacks 0x400, the animation is not
	 * restarted and bit 0x800 only toggles the flip; otherwise bit 0x800 inverts flipped before
	 * the restart, which uses 12 instead of 15 when bit 0x4000 is set.
	 */
	public void playAction(int offset, int mode) {
		boolean flip = (mode & 0x800) != 0;
		int action = scriptCode[offset] & 0xff;
		short anim = scriptCode[offset + 1];
		pendingCommand = scriptCode[offset + 2];
		frameDelay = scriptCode[offset + 4];
		animFrame = scriptCode[offset + 3];
		if (action == state && anim == direction && (mode & 0x400) == 0) {
			if (flip) {
				toggleFlip();
			}
		} else {
			if (flip) {
				flipped = !flipped;
			}
			state = action;
			setAnimation(anim, (mode & 0x4000) == 0 ? 15 : 12);
		}
		if ((mode & 0x2000) != 0) {
			idleCounter = 0;
		}
	}

	/**
	 * Id 1 cancels the queued next action unless the unit is in state 4; the result is always -1.
	 */
	public int specialCommand(int id) {
		int result = -1;
		switch (id) {
		case 1:
			if (state != 4) {
				nextAction = 0;
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Resets the per-instance fields every unit shares, then sets them up by type and finally runs
	 * the chosen start command.
	 */
	public void initUnit() {
		frameDelay = 0;
		blockCount = 0;
		blocking = false;
		interactive = false;
		tracked = false;
		paused = false;
		persistent = false;
		state = 0;
		idleCounter = 0;
		animFrame = 0;
		pendingCommand = -1;
		flags = 0;
		partner = null;
		active = true;
		dialogIndex = 0;
		isPlayerControlled = true;
		stepCounter = 0;
		stats[29] = 0;
		int command = -1;
		// Type 0 is the party leader, type 1 a party member, types 2..29 roaming units, 33 link
		// points, 34 event triggers and 37 reward chests.
		switch (type) {
		case 0:
			joinTeam(0);
			interactive = true;
			tracked = true;
			blocking = true;
			persistent = true;
			// A type 0 unit is moved onto the start sprite, then begins at level 0 with skill 30
			// and with the gold reset.
			if (startUnitIndex >= 0) {
				Grid start = findById(startUnitIndex);
				setPosition(start.posX, start.posY, true);
			}
			initStats(0, 0);
			addSkill(30);
			money = 0;
			commandTable = partyCommands;
			scriptCode = partyRecords;
			command = 6;
			break;
		case 1:
			initStats(1, 0);
			addSkill(30);
			commandTable = partyCommands;
			scriptCode = partyRecords;
			command = 6;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			updateTerrain();
			isPlayerControlled = false;
			// types 16 to 24 share the stat rows of types 7 to 15
			initStats(type <= 15 ? type : type - 9, 1);
			state = 0;
			commandTable = roamerCommands;
			scriptCode = roamerRecords;
			break;
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			updateTerrain();
			dialogIndex = 0;
			flags |= 0x40000;
			state = 0;
			commandTable = roamerCommands;
			scriptCode = roamerRecords;
			break;
		case 33:
			visible = false;
			break;
		case 34:
			// A trigger already on screen whose flag is clear starts at once in state 1 and claims
			// the shared actionTaken latch.
			if (isInView() && !getFlag(direction)) {
				state = 1;
				scriptRunning = true;
			}
			// the script id runs on through the three script banks
			if (direction - 0 < EventScripts.scripts.length) {
				scriptCode = EventScripts.scripts[direction];
			} else if (direction - 0 < EventScripts.scripts.length + QuestScripts.scripts.length) {
				scriptCode = QuestScripts.scripts[direction - EventScripts.scripts.length];
			} else if (direction - 0 < EventScripts.scripts.length + QuestScripts.scripts.length + StoryScripts.scripts.length) {
				scriptCode = StoryScripts.scripts[direction - EventScripts.scripts.length - QuestScripts.scripts.length];
			}
			stepCounter = 0;
			visible = false;
			break;
		case 37:
			// Chests are numbered from 1; a chest already claimed in eventFlags, as claimReward
			// marks it, is removed at setup.
			if (eventFlags[32 + direction - 1] > 0) {
				remove(false);
			}
			flags |= 0x40000;
			break;
		default:
			updating = false;
			break;
		}
		// For a type 0 unit, command 6 reads partyCommands[6] = 1, which plays the record at
		// offset 5 of partyRecords: action 0, animation 0 and no follow-up command. Command
		// stays -1 for the other types, so runCommand does nothing.
		runCommand(command);
	}

	/**
	 * Per-frame order: the pending follow-up command, then the type handler, then the counters,
	 * then any action the handler queued.
	 */
	public void update() {
		nextAction = -1;
		if (tickInFrame == -1) {
			tickInFrame = 0;
		}
		if (pendingCommand != -1 && finished) {
			// A follow-up with bit 0x1000 is resolved through specialCommand; others go straight
			// to executeCommand.
			if ((pendingCommand & 0x1000) != 0 && pendingCommand >= 0) {
				runCommand(specialCommand(pendingCommand & ~0x1000));
			} else {
				executeCommand(pendingCommand);
			}
		}
		switch (type) {
		case 0:
		case 1:
			handleIdle();
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
			handleMoving();
			break;
		case 33:
			checkApproach();
			break;
		case 34:
			runScript();
			break;
		case 37:
			// 93 is the animation claimReward sets, so a claimed chest removes itself once no
			// popup is open.
			if (direction == 93 && !GameScreen.popupOpen) {
				remove(false);
			}
			break;
		default:
			break;
		}
		idleCounter++;
		cooldown--;
		if (nextAction != -1) {
			runCommand(nextAction);
		}
	}

	/**
	 * Copies the first 28 entries of the levelTable row; entries from 28 on are pairs read by
	 * chooseAction, skillForLevel, addSkillsUpTo and hasFlag. Example: level 60 becomes 50 in
	 * normal mode and stays 60 in hard mode.
	 */
	public void initStats(int type, int level) {
		System.arraycopy(ItemData.levelTable[type], 0, stats, 0, 28);
		stats[28] = (short) type;

		if( isHardMode ){
			stats[0] = (short) Math.min(level, 99);
		} else {
			stats[0] = (short) Math.min(level, 50);
		}

		// Rebuilds every block's bonus and max and sets each current value to its max, since no
		// value is kept.
		recalcStats(false, true);
	}

	/**
	 * Writes four records: the packed party at record, the item counters at record + 1, event
	 * flags at + 2 and variables at + 3.
	 */
	public static void saveAll(String resName, int record){
		int partySize = teamSizes[0];
		saveBuffer[0] = (byte) partySize;
		saveBuffer[1] = (byte) GameScreen.stageIndex;
		saveBuffer[2] = (byte) GameScreen.currentLevel;
		MathUtil.writeIntBE(saveBuffer, 3, money);

		// each party member takes 51 bytes, starting at offset 7
		for(int i = 0; i < partySize; i++){
			teams[0][i].writeStats(51 * i + 7);
		}

		MainCanvas.readWriteRecord(resName, true, record, saveBuffer, 0, saveBuffer.length);
		MainCanvas.readWriteRecord(resName, true, record + 1, inventory, 0, inventory.length);
		MainCanvas.readWriteRecord(resName, true, record + 2, eventFlags, 0, eventFlags.length);
		MainCanvas.readWriteRecord(resName, true, record + 3, variables, 0, variables.length);
	}

	/**
	 * Mode 1 only reads the flags, variables and packed party into memory and reports whether the
	 * party record held data; any other mode rebuilds the party from saveBuffer, so a mode 1 call
	 * must come first.
	 */
	public static boolean loadAll(String resName, int record, int mode, short [] posArr){
		if(mode == 1){
			MainCanvas.readWriteRecord(resName, false, record + 2, eventFlags, 0, eventFlags.length);
			MainCanvas.readWriteRecord(resName, false, record + 3, variables, 0, variables.length);
			return MainCanvas.readWriteRecord(resName, false, record, saveBuffer, 0, saveBuffer.length) > 0;
		}
		// An empty save still spawns one member.
		if(saveBuffer[0] == 0) saveBuffer[0] = 1;
		int pos = 7;

		for(int i = 0; i < saveBuffer[0]; i++){
			Hero hero;
			if(posArr != null && i == 0){
				// With a stage position array the first member is spawned at that stage's position
				// rather than the saved one.
				hero = (Hero) spawn(posArr[1], posArr[2], posArr[3], posArr[4]);
			}else{
				// Member bytes: type at pos, x as an int at pos + 1, y at pos + 5, stats from pos
				// + 9.
				hero = (Hero) spawn(saveBuffer[pos], -1, MathUtil.readIntBE(saveBuffer, pos + 1), MathUtil.readIntBE(saveBuffer, pos + 5));
			}
			hero.initSprite();

			// For save slot 0 the leader is spawned and the stats, gold and counters are not
			// restored.
			if(posArr != null && GameScreen.stageIndex == 0){
				return true;
			}

			hero.readStats(pos + 9);

			// Type 0 joins team 0 in initUnit, so only the later members are added here.
			if(i != 0){
				hero.joinTeam(0);
			}

			pos += 51;
		}

		money = MathUtil.readIntBE(saveBuffer, 3);

		MainCanvas.readWriteRecord(resName, false, record + 1, inventory, 0, inventory.length);
		return true;
	}

	/**
	 * Layout from pos: type byte, x int, y int, then 8 bytes for stats 0..4 (stat 1 as an int),
	 * ints for current values 8 and 13, and 25 bytes for stats 29..53; that is 50 bytes inside a
	 * 51-byte slot.
	 */
	public void writeStats(int pos){
		byte[] data = saveBuffer;

		data[pos ++] = (byte) type;
		MathUtil.writeIntBE(data, pos, posX);
		pos += 4;
		MathUtil.writeIntBE(data, pos, posY);
		pos += 4;
		for(int i = 0; i < 5; i++){
			if(i == 1){
				MathUtil.writeIntBE(data, pos, stats[i]);
				pos += 4;
			}
			else{
				// Stats stored as one byte only keep their low 8 bits and come back as 0..255.
				data[pos ++] = (byte) stats[i];
			}
		}
		MathUtil.writeIntBE(data, pos, stats[8]);
		pos += 4;
		MathUtil.writeIntBE(data, pos, stats[13]);
		pos += 4;
		for(int i = 0; i < 25; i++){
			data[pos ++] = (byte) stats[29 + i];
		}
	}

	/**
	 * Reads the layout writeStats produces, without the type and position, which the spawn already
	 * used.
	 */
	public void readStats(int pos){
		byte[] data = saveBuffer;

		for(int i = 0; i < 5; i++){
			if(i == 1){
				stats[i] = (short) MathUtil.readIntBE(data, pos);
				pos += 4;
			}
			else{
				stats[i] = (short)(data[pos ++] & 255);
			}
		}
		stats[8] = (short) MathUtil.readIntBE(data, pos);
		pos += 4;
		stats[13] = (short) MathUtil.readIntBE(data, pos);
		pos += 4;
		for(int i = 0; i < 25; i++){
			stats[29 + i] = (short)(data[pos ++] & 255);
		}
		// Only the current values at 8 and 13 are saved, and keepCurrent preserves just those two
		// blocks while the rest are rebuilt from the level and equipment; the base and growth
		// entries must already be in place.
		recalcStats(true, true);
	}

	/**
	 * Keeps a single record in a store named after the slot plus "task": a count byte, then one
	 * byte per task id; the first save adds record 1 and later saves overwrite it.
	 */
	public static void saveTasks(String resName){
		try{
			RecordStore rs = RecordStore.openRecordStore(resName + "task", true);

	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        try
	        {
	           dos.writeByte(taskList.size());
	           for (int i = 0; i < taskList.size(); i++) {
	        	   dos.writeByte(Integer.parseInt(taskList.elementAt(i).toString()));
	           }
	        }
	        catch(Exception ex)
	        {
	           System.out.println("error");
	        }

	        byte[] recData = baos.toByteArray();
	        if (rs.getNumRecords()==0){
	        	rs.addRecord(recData, 0, recData.length);
	        }
	        else{
	        	rs.setRecord(1, recData, 0, recData.length);
	        }
	        rs.closeRecordStore();
		}catch (Exception e) {
			System.out.println("savetask error "+ e.toString());
		}
	 }

	 /**
	  * The list is replaced first, so a missing store or a read failure leaves an empty list.
	  */
	 public static void loadTasks(String resName){

		 taskList = new Vector();

	    try{
	        RecordStore rs = RecordStore.openRecordStore(resName + "task", true);
	        if(rs.getNumRecords()==0){
	        	rs.closeRecordStore();
	        	return;
	        }

	        try{
		        byte[] recData = rs.getRecord(1);
		        ByteArrayInputStream bais = new ByteArrayInputStream(recData);
		        DataInputStream dis = new DataInputStream(bais);

				int count = dis.readByte();

				for (int i = 0; i < count; i++) {
					int c=dis.readByte();
					taskList.addElement(new Integer(c));
				}
	        }
	        catch(Exception ex)
	        {
	        }
	        rs.closeRecordStore();
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}

	/**
	 * For each of the four blocks at 8, 13, 18 and 23, the bonus slot becomes the sum of entry i
	 * of each equipped record. Blocks 0 and 1 honour keepCurrent; blocks 2 and 3 always reset
	 * their current value to the new max.
	 */
	public void recalcStats( boolean keepCurrent, boolean refreshBonus ){

		int baseIdx = 8;

		for (int i = 0; i < 4; i++) {
			if (refreshBonus) {
				int val = 0;
				// equipment in slots 2 to 4 adds its bonus
				for (int j = 2; j <= 4; j++) {
					short id = stats[j];
					if (id > 0) {
						// An equipment id of zero or less adds nothing.
						val += ItemData.table[id * 12 + i];
					}
				}
				stats[baseIdx + 4] = (short) val;
			}

			recalcStat( baseIdx, i != 0 && i != 1 ? false : keepCurrent );
			baseIdx += 5;
		}
	}

	/**
	 * Same as recalcStats but without rebuilding the equipment bonus.
	 */
	protected void recalcAllStats( boolean keepCurrent) {
		for (int baseIdx = 8; baseIdx < 28; baseIdx += 5) {
			recalcStat( baseIdx, keepCurrent );
		}
	}

	/**
	 * Max is bonus + base + level * growth / 8. Example: level 10, growth 12, base 20, bonus 5
	 * gives 5 + 20 + 15 = 40; current is then kept and clipped by setStat, or set to 40.
	 */
	protected void recalcStat(int idx, boolean keepCurrent){
		stats[idx + 1] = (short) (
				stats[idx + 4]
				+ stats[idx + 2]
				+ ((stats[0] * stats[idx + 3]) >> 3));
		setStat( idx, stats[idx + (keepCurrent ? 0 : 1)] );
	}

	public void addGold(int value){
		money += value;
		if(money < 0) money = 0;
	}

	/**
	 * The current value of a block (8, 13, 18, 23) above that block's max is cut to the max; any
	 * value below zero is raised to zero. Other indices have no upper limit.
	 */
	public int setStat(int idx, int value){
		if(idx >= 8 && idx < 28 && (idx - 8) % 5 == 0 && value > stats[idx + 1]){
			value = stats[idx + 1];
		}
		else if(value < 0) value = 0;

		stats[idx] = (short) value;
		return value;
	}

	/**
	 * Adding a negative value lowers the stat, and setStat stops it at zero.
	 */
	public int addStat(int idx, int value){
		return setStat(idx, stats[idx] + value);
	}

	public int getStat(int idx){
		return stats[idx];
	}

	/**
	 * Offset of the stat's ItemData.table record, which is 12 shorts long.
	 */
	public int getStatOffset(int idx){
		return stats[idx] * 12;
	}

	/**
	 * Returns -1 at the top level, 0 when no level is gained and the new level otherwise. Example:
	 * level 3 with 40 experience and threshold 50 gains 30, giving 70, so the unit reaches level 4
	 * with 20 carried over, provided threshold 4 exceeds 20.
	 */
	public int gainExperience(int amount){
		int newLevel = stats[0];
		int result;
		if (newLevel == ItemData.expTable.length - 1) {
			result = -1;
		} else {
			int exp = amount + stats[1];

			if (exp >= ItemData.expTable[newLevel]) {
				while (exp >= ItemData.expTable[newLevel]) {
					exp -= ItemData.expTable[newLevel];

					newLevel++;
					// Experience is dropped once the last table level is reached.
					if (newLevel == ItemData.expTable.length - 1) {
						exp = 0;
					}
				}

				if( isHardMode ){
					if( newLevel >= 99 ){
						newLevel = 99;
					}
				} else if( newLevel > maxLevel ){
					newLevel = maxLevel;
					levelCapped = true;
					exp = ItemData.expTable[ maxLevel ];
				}

				stats[0] = (short) newLevel;
				// A level gain refills every block, because keepCurrent is false.
				recalcAllStats(false);
				result = newLevel;
			} else {
				result = 0;
			}
			stats[1] = (short) exp;
		}
		return result;
	}

	public void incrementSkill(int index, int value){
		for(int i = 0; i < skillLevels.length && i < stats[29]; i++){
			if(stats[30 + i] == index){
				skillLevels[i] ++;
				return;
			}
		}
	}

	/**
	 * Appends to the skill list at 30 + count; with 24 slots from 30 to 53 the count must stay
	 * below 24.
	 */
	public void addSkill(int skillId){
		stats[30 + stats[29]] = (short) skillId;
		stats[29] ++;
	}

	/**
	 * The sum is clamped to 0..99 by setItemCount.
	 */
	public static int addItem(int idx, int delta){
		return setItemCount(idx, delta + inventory[idx]);
	}

	public static int setItemCount(int idx, int value){
		if(value <= 0) value = 0;
		else if(value > 99) value = 99;
		inventory[idx] = (byte) value;
		return value;
	}

	/**
	 * Index 0 stands for gold; indices outside the array give 0.
	 */
	public static int getItemCount(int idx){
		if(idx == 0) return money;
		if(idx > 0 && idx < inventory.length) return inventory[idx];
		return 0;
	}

	/**
	 * Takes the first empty slot and sets the team size to that slot + 1; a full team returns
	 * without enabling the unit.
	 */
	public void joinTeam(int index){
		Hero[] team = teams[index];
		int size;
		for(size = 0; size < team.length; size++){
			if(team[size] == null){
				team[size] = this;
				teamSizes[index] = size + 1;
				break;
			}
		}
		if(size == team.length) return;

		enable();

		// For the party, slot 0 becomes leader and camera focus, and any later member is hidden so
		// only the leader shows on the field.
		if(index == 0){
			leader = team[0];
			Scene.cameraTarget = leader;
			if(this != leader){
				visible = false;
				updating = false;
			}
			makePersistent();
		}
	}

	/**
	 * Shifts later members down over this one and recounts. Example: [A, B, C] without B becomes
	 * [A, C, null] with size 2; the leader is refreshed for the party.
	 */
	public void leaveTeam(int index){
		Hero[] team = teams[index];
		int size = 0;
		boolean found = false;
		for(int i = 0; i < team.length && team[i] != null; i++){
			size++;
			if(team[i] == this){
				found = true;
				size--;
			}
			if(found) team[i] = i < team.length - 1 ? team[i + 1] : null;
		}
		teamSizes[index] = size;
		if(index == 0) {
			leader = team[0];
			Scene.cameraTarget = leader;
		}
	}

	/**
	 * Opponents with unitId 0 or above, as set by script op 2, are deactivated rather than
	 * removed.
	 */
	public static void clearTeam(int index){
		Hero[] team = teams[index];
		for(int i = 0; i < team.length && team[i] != null; i++){
			if(index == 1 && team[i].unitId >= 0){
				team[i].deactivate(false);
			}
			else team[i].remove(false);
			team[i] = null;
		}
		teamSizes[index] = 0;
	}

	/**
	 * State 0 is free movement under key or touch control, state 3 the attack exchange, and state
	 * 4 a countdown that queues command 0 once stepCounter runs out.
	 */
	public void handleIdle(){
		switch(state){
			case 0: {
				boolean pressed = false;
				if(MainCanvas.isKeyDown(63)){
					int mx = MainCanvas.pointerX + Scene.cameraX;
					int my = MainCanvas.pointerY + Scene.cameraY;

					// a touch is turned into a key press towards the touched point
					int keyCode;
					if(targetUnit != null && MathUtil.rectContainsPoint(targetUnit.bounds, mx, my)){
						keyCode = 16388;
					}
					else{
						// The larger axis wins. Example: dx = 30, dy = -10 gives 900 > 100 and dx
						// >= 0, so 16387; written to both key state slots so it acts like a held
						// key.
						int dx = mx - leader.posX;
						int dy = my - leader.posY;
						if(dx * dx > dy * dy){
							keyCode = dx >= 0 ? 16387 : 16386;
						}
						else{
							keyCode = dy >= 0 ? 16385 : 16384;
						}
					}
					MainCanvas.setKeyState(0, keyCode);
					MainCanvas.setKeyState(4, keyCode);
				}
				for(int i = 0; i < keyBindings.length; i++){
					if(MainCanvas.isKeyDown(keyBindings[i])){
						setAnimation(4 + i, 1039);
						pressed = true;
						break;
					}
				}
				if(!pressed){
					// With no key held the unit shows the standing animation for its current
					// facing.
					setAnimation(subDirection(direction), 1039);
				}
				pickTarget();
				break;
			}
			case 3:
				if(params[0] - posX != 0){
					moveAlly();
				}
				if(hitLatch){
					hitLatch = false;
					attackAll();
				}
				if(finished && partner.isReady()){
					Scene.stopShake();
					Scene.stopFlash();
					nextAction = 0;
				}
				break;
			case 4:
				if (finished) {
					if (--stepCounter <= 0) {
						nextAction = 0;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Walks the shared unit list from head and keeps the closest unit with flag 0x40000 under
	 * distance 50; the marker follows it or hides when there is none.
	 */
	public void pickTarget(){
		targetUnit = null;
		Hero unit = (Hero) head;
		int bestDist = 50;
		for(; unit != null; unit = (Hero) unit.next){
			if((unit.flags & 0x40000) != 0){
				int dist = MathUtil.approxMagnitude(unit.posX - posX, unit.posY - posY);
				if(dist < bestDist){
					bestDist = dist;
					targetUnit = unit;
				}
			}
		}
		if(targetUnit != null){
			specialUnit.visible = true;
			int anim;
			switch(targetUnit.type){
			case 37:
				anim = 0;
				// Chests of type 37 are targetable but show no marker.
				specialUnit.visible = false;
				break;
			default:
				anim = 0;
				break;
			}
			specialUnit.setAnimation(anim, UPDATE_STATE);
			specialUnit.setPosition(targetUnit.posX, targetUnit.posY, false);
		}
		else{
			specialUnit.visible = false;
		}
	}

	public int dialogId(){
		return dialogIndex;
	}

	/**
	 * State 0 wanders; a non-player unit whose area overlaps the leader within distance 50 while
	 * battles are enabled switches to state 1 and runs at the leader, and within 20 it opens a
	 * battle through select.
	 */
	public void handleMoving(){
		switch(state){
		case 0:
			waitAndMove(30);
			if(!isPlayerControlled && MathUtil.rectsOverlap(triggerArea, leader.bounds)
					&& MathUtil.approxMagnitude(posX - leader.posX, posY - leader.posY) < 50
					&& GameScreen.encountersEnabled) {
				state = 1;
				// The leader is frozen for the approach.
				leader.updating = false;
				moveTo(leader);
			}
			break;
		case 1:
			if(MathUtil.approxMagnitude(posX - leader.posX, posY - leader.posY) < 20){
				select();
			}
			break;
		case 3:
			if(params[0] - posX != 0){
				moveAlly();
			}
			if(hitLatch){
				hitLatch = false;
				attackAll();
			}
			if(finished && partner.isReady()){
				Scene.stopShake();
				Scene.stopFlash();
				nextAction = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Picks this unit's move for the turn: a roll of 0..31 is checked against threshold pairs from
	 * the end of its levelTable row, and the first threshold not above the roll selects record id
	 * * 12. Example: pairs (10, 3) then (25, 5) and a roll of 20 skip 25 and choose 3, giving
	 * index 36; with no match index 0 is used.
	 */
	public void chooseAction(){
		int rand = randomInt(32);
		short[] table = ItemData.levelTable[stats[28]];
		GameScreen.pendingIndex = 0;

		for(int i = table.length - 2; i > 28; i -= 2){
			if(rand >= table[i]) {
				GameScreen.pendingIndex = table[i + 1] * 12;
				break;
			}
		}

		hpDelta = ItemData.table[GameScreen.pendingIndex + 0];
	}

	public void select(){
		selectedUnit = this;
		GameScreen.startFade((byte) 0);
	}

	/**
	 * A link point of type 33 whose params differ by 2 and that covers this unit starts a fight
	 * with the unit it links to; otherwise the leader is released and this sprite removed.
	 */
	public void attackTarget(){
		Hero target = findAlly();
		if(target != null){
			savedX = leader.posX;
			savedY = leader.posY;
			pendingTarget = target;
			Hero enemy = findUnitAt(target.nextTile());
			if(enemy != null){
				performAttack(enemy, this);
				return;
			}
		}
		leader.updating = true;
		remove(false);
	}

	/**
	 * Decrements stepCounter on every call, so it should be polled once per frame; true when the
	 * count has run out and the unit is in state 2 or has no HP left.
	 */
	public boolean isReady(){
		return --stepCounter <= 0 &&
				((isPlayerControlled ? state == 2 : state == 2)
				|| getStat(8) <= 0);
	}

	/**
	 * Plays the chosen move's effect pair (entries 2 and 3) when it has one, otherwise the type's
	 * default pair from defaultPairs; effects go on the partner, or on every living member of the
	 * side named by useAltSide for a whole-team move.
	 */
	public void moveAlly(){
		stepCounter = 0;
		boolean moveAllies = GameScreen.pendingIndex > 0 && ItemData.table[GameScreen.pendingIndex + 2] > 0 && ItemData.table[GameScreen.pendingIndex + 3] >= 0;
		boolean moveLeader = !moveAllies;

		// -2 marks an effect that hits the whole team
		if(ItemData.table[GameScreen.pendingIndex + 6] == -2){
			if(moveAllies){
				int teamIdx = (GameScreen.useAltSide ? 1 : 0);
				for(int i = 0; i < teamSizes[teamIdx]; i++){
					Hero ally = teams[teamIdx][i];
					if(ally.getStat(8) > 0){
						ally.playEffect(ItemData.table[GameScreen.pendingIndex + 2], ItemData.table[GameScreen.pendingIndex + 3], false, true);
					}
				}
			}
		}
		else{
			if(moveAllies){
				partner.playEffect(ItemData.table[GameScreen.pendingIndex + 2], ItemData.table[GameScreen.pendingIndex + 3], false, true);
			}
			if(moveLeader){
				partner.playEffect(ItemData.defaultPairs[stats[28]][0], ItemData.defaultPairs[stats[28]][1], false, true);
			}
		}
	}

	/**
	 * Applies the hit: each target gets a five-frame countdown, its HP is changed by the signed
	 * damage, and it plays command 5 when HP reaches zero, else reaction 9 or 4. Bits 1 and 2 of
	 * the move's entry 1 start a flash and a shake.
	 */
	public void attackAll(){
		stepCounter = 0;
		if(ItemData.table[GameScreen.pendingIndex + 6] == -2){
			int teamIdx = (GameScreen.useAltSide ? 1 : 0);
			for(int i = 0; i < teamSizes[teamIdx]; i++){
				Hero enemy = teams[teamIdx][i];
				if(enemy.getStat(8) > 0){
					enemy.stepCounter = 5;
					enemy.hpDelta = computeDamage(this, enemy);
					enemy.lastOp = 0;
					if(enemy.addStat(8, enemy.hpDelta) <= 0){
						enemy.runCommand(5);
					}
					else{
						enemy.runCommand(enemy.defending ? 9 : 4);
					}
					partner = enemy;
				}
			}
		}
		else{
			partner.stepCounter = 5;
			partner.hpDelta = computeDamage(this, partner);
			partner.lastOp = 0;
			if(GameScreen.tutorialActive){
				// In a scripted battle every hit is fixed at -1.
				partner.hpDelta = -1;
			}
			if(partner.addStat(8, partner.hpDelta) <= 0){
				partner.runCommand(5);
			}
			else{
				partner.runCommand(partner.defending ? 9 : 4);
			}
		}
		if((ItemData.table[GameScreen.pendingIndex + 1] & 1) != 0){
			Scene.startFlash();
		}
		if((ItemData.table[GameScreen.pendingIndex + 1] & 2) != 0){
			Scene.startShake();
		}
	}

	/**
	 * Uses the record of equipment slot 2: entry 0 is a chance out of 100 and entry 1 the bonus.
	 * Example: a chance of 10 succeeds for rolls 1..10.
	 */
	public int rollCritBonus(){
		int rand = randomInt(100);
		if(rand > 0 && rand <= ItemData.table[getStatOffset(2)]){
			critHit = true;
			return ItemData.table[getStatOffset(2) + 1];
		}
		return 0;
	}

	/**
	 * Returns a negative HP change. Example for a player attacker with attack 10 against defence
	 * 20: 10 * 10 * 2 / 20 + 1 = 11, which the variance and the +0..1 then adjust.
	 */
	public int computeDamage(Hero attacker, Hero defender){
		int hitRoll = rollCritBonus();
		int effectiveAttack = attacker.getStat(18) + hitRoll;
		int rawAttack = attacker.getStat(18);

		// Status 14 lowers attack by 10 for each attack until its countdown runs out, then clears
		// itself.
		if(attacker.status == 14){
			if(--attacker.countdown <= 0) attacker.status = -1;
			effectiveAttack -= 10;
			if(effectiveAttack < 0) effectiveAttack = 1;
		}

		int damage = (effectiveAttack * effectiveAttack * 2) / defender.getStat(23) + 1;

		// Non-player attackers use the raw attack without the crit bonus, at half the weight, and
		// triple the damage on rolls 21..29.
		if(!attacker.isPlayerControlled){
			damage = rawAttack * rawAttack / defender.getStat(23) / 2 + 1;
			int procRoll = MathUtil.randomRange(0, 100);
			if(procRoll > 20 && procRoll < 30){
				damage *= 3;
			}
		}

		int dealt;
		if(damage <= 0){
			dealt = 1;
		}
		else{
			// A quarter of the damage becomes a spread centred near zero. Example: 40 gives
			// variance 10 and a shift of -5..4.
			int variance = damage >> 2;
			if(variance > 0){
				damage += randomInt(variance) - (variance >> 1);
			}
			dealt = damage + randomInt(2);

			if(defender.defending){
				dealt >>= 1;
			}
		}
		// Damage is made negative and at least 1 in size, then the attacker's move value from
		// chooseAction is added.
		int result = -(dealt <= 0 ? 1 : dealt) + attacker.hpDelta;

		if(defender.status == 13){
			defender.countdown -= effectiveAttack;
			if(defender.countdown < 0){
				defender.guarding = false;
				int heal = defender.countdown;
				defender.status = -1;
			}
			else{
				int absorbed = 0;
				hasDialog = false;
			}
		}

		int mult = 1;
		if(attacker.isPlayerControlled) mult = damageScale;
		return result * mult;
	}

	/**
	 * Records whether the unit was placed moving horizontally, vertically or not at all, for
	 * waitAndMove.
	 */
	public void updateTerrain(){
		if(horizontalOffset != 0){
			animState = 1;
		}
		else if(verticalOffset != 0){
			animState = 2;
		}
		else{
			animState = 0;
		}
	}

	/**
	 * A moving unit stops when its next step would leave triggerArea or it is blocked; a stopped
	 * unit, after delay frames, walks off in the opposite direction. Example: direction 2 gives 3
	 * + 4 = 7.
	 */
	public void waitAndMove(int delay){
		if(animState == 0) return;
		if(horizontalOffset == 0 && verticalOffset == 0){
			if(idleCounter >= delay){
				setAnimation(((direction & 1) != 0 ? direction - 1 : direction + 1) + 4, 15);
			}
		}
		else if(!MathUtil.rectContainsPoint(triggerArea, posX + horizontalOffset, posY + verticalOffset) || blockCount != 0){
			stopMoving();
		}
	}

	/**
	 * Walking animations sit 4 above the standing ones, so this returns to standing and restarts
	 * the idle timer.
	 */
	public void stopMoving(){
		if(horizontalOffset != 0 || verticalOffset != 0){
			setAnimation(direction - 4, 15);
			idleCounter = 0;
		}
	}

	/**
	 * Speed comes from speedX, else speedY, made positive, and 1280 when both are zero; the
	 * velocity follows the angle to the target.
	 */
	public void moveTo(Hero target){
		faceTarget(target);
		setAnimation(direction + 4, 15);
		int speed = speedX != 0 ? speedX : speedY;
		if(speed < 0){
			speed = -speed;
		}
		else if(speed == 0){
			speed = 1280;
		}
		int angle = MathUtil.atan2Angle(target.posX - posX, target.posY - posY, true);
		setSpeedX(MathUtil.sine(speed, angle));
		setSpeedY(MathUtil.cosine(speed, angle));
	}

	/**
	 * Stops any walk and turns to face the target.
	 */
	public void faceTarget(Hero target){
		stopMoving();
		setAnimation(directionTo(target, direction), 15);
	}

	public void turnTo(Hero target){
		faceTarget(target);
		target.faceTarget(this);
	}

	/**
	 * Within 10 on the x axis the unit faces down (2) or up (3), otherwise right (1) or left (0),
	 * added to the direction's upper bits.
	 */
	protected int directionTo(Hero target, int currentDirection){
		int base = baseDirection(currentDirection);
		int dx = target.posX - posX;
		int dy = target.posY - posY;

		int result;
		if(dx < 10 && dx > -10) result = base + (dy > 0 ? 2 : 3);
		else result = base + (dx > 0 ? 1 : 0);

		return result;
	}

	protected static int baseDirection(int currentDirection){
		return currentDirection & ~0x03;
	}

	protected static int subDirection(int currentDirection){
		return currentDirection & 0x03;
	}

	/**
	 * Runs only while this link point overlaps the leader.
	 */
	protected void checkApproach(){
		if(!MathUtil.rectsOverlapChecked(bounds, leader.bounds)) return;
		handleAction();
	}

	protected void handleAction(){
		// The difference picks the link kind: 1 waits for a confirm key or touch, 0 fires on
		// contact, and other values do nothing here.
		switch(params[0] - posX){
		case 1:
			if(!MainCanvas.consumeKey(32772) && !MainCanvas.consumeKey(16389) && !containsPointer(hitOffsets)){
				break;
			}
			GameScreen.popupOpen = false;
			// falls through to the exit handling
		case 0: {
			int moveAngle = params[1] - posY;
			int nextPos = nextTile();
			// A target from 0 to levelCount is a scene number; the paired id is remembered so the
			// leader can be placed on arrival.
			if(moveAngle >= 0 && moveAngle <= GameScreen.levelCount){
				Scene.changeScene(moveAngle);
				pendingMoveTile = nextPos;
				return;
			}
			findUnitAt(nextPos);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Finds the type 33 unit with id nextPos, moves the leader onto it and sets the camera bounds
	 * from it when its params say so, else from link unit 0.
	 */
	protected static Hero findUnitAt(int nextPos){
		Hero unit = (Hero) findByType(33, nextPos);
		if(unit != null){
			leader.setPosition(unit.posX, unit.posY, true);
			if(unit.params[2] - unit.posX > 0){
				showTarget(unit);
			}
			else{
				showTarget(null);
			}
		}
		else{
			showTarget(null);
		}
		return unit;
	}

	/**
	 * Pairs each direction with its partner: 0 with 1, 2 with 3, 4 with 5 and so on.
	 */
	protected int nextTile(){
		return (direction & 1) == 0 ? direction + 1 : direction - 1;
	}

	/**
	 * Runs on scene entry: arrival through a link resets the party sprites and places the leader
	 * at the linked unit; otherwise the party is loaded from save record 2 of the current slot, at
	 * the stage position unless GameScreen.startMode is -2.
	 */
	public static void enterLevel(){
		if(pendingMoveTile >= 0){
			for(int i = 0; i < teamSizes[0]; i++){
				teams[0][i].initSprite();
			}
			findUnitAt(pendingMoveTile);
			pendingMoveTile = -1;
		}
		else{
			showTarget(null);
			if(GameScreen.startMode == -2){
				loadAll(GameScreen.resourceNames[GameScreen.saveSlotIndex], 2, 2, null);
			}
			else{
				loadAll(GameScreen.resourceNames[GameScreen.saveSlotIndex], 2, 2, GameScreen.stageTable[GameScreen.stageIndex]);
			}
		}
		specialUnit = (Hero) spawn(36, -1, 0, 0);
		specialUnit.enable();
		specialUnit.visible = false;
	}

	/**
	 * Keeps the party and item counts across a link move; otherwise both teams and all counters
	 * are cleared.
	 */
	public static void resetLevel(){
		targetUnit = null;

		if(pendingMoveTile == -1){
			leader = null;
			clearTeam(0);
			for(int i = 0; i < inventory.length; i++) inventory[i] = 0;
		}
		clearTeam(1);
	}

	/**
	 * With no target the default bounds come from link unit 0; with neither, the camera runs free.
	 */
	protected static void showTarget(Grid target){
		if(target == null){
			target = findByType(33, 0);
		}
		if(target != null){
			MathUtil.alignRect(target.triggerArea, 15, true);
			Scene.setCameraBounds(target.triggerArea[0], target.triggerArea[1], target.triggerArea[2], target.triggerArea[3], 0);
		}
		else{
			Scene.clearCameraBounds();
		}
	}

	/**
	 * Returns the first link point whose params differ by 2 and whose area contains this unit, or
	 * null.
	 */
	protected Hero findAlly(){
		for(Grid nearby = Grid.head; nearby != null; nearby = nearby.next){
			if(nearby.type == 33 && nearby.params[0] - nearby.posX == 2
					&& MathUtil.rectContainsPoint(nearby.triggerArea, posX, posY)){
				return (Hero) nearby;
			}
		}
		return null;
	}

	/**
	 * Freezes the field enemy, fills team 1 and lays both teams out in two staggered columns
	 * before switching to the battle screen.
	 */
	protected static void performAttack(Hero allySprite, Hero enemySprite){

		Scene.moveCamera(allySprite.posX, allySprite.posY);
		Scene.setBattleMode(true);
		enemySprite.setFrozen(true);

		clearTeam(1);
		int rangeMin = unitLayout[enemySprite.type - specialBase][0];
		int rangeMax = unitLayout[enemySprite.type - specialBase][1];
		int rangeSpread = unitLayout[enemySprite.type - specialBase][2];

		// Bit 1 of entry 28 in the enemy's row means a fixed fight: the scripted group, or one
		// copy of the enemy itself.
		if(enemySprite.hasFlag(0, 1)){
			if(pendingGroup != -1){
				int count = 0;
				if(unitLayout[ pendingGroup ] != null) {
					for(int i = 0; i < unitLayout[pendingGroup].length; i++){
						if(unitLayout[pendingGroup][i] != -1){
							count++;
							((Hero) spawn(unitLayout[pendingGroup][i], -1, 0, 0)).joinTeam(1);
						}
					}
				}
			}
			else{
				int count = 1;
				((Hero) spawn(enemySprite.type, -1, 0, 0)).joinTeam(1);
			}
		} else if(pendingGroup != -1){
			int count = 0;
			if(unitLayout[ pendingGroup ] != null) {
				for(int i = 0; i < unitLayout[pendingGroup].length; i++){
					if(unitLayout[pendingGroup][i] != -1){
						count++;
						((Hero) spawn(unitLayout[pendingGroup][i], -1, 0, 0)).joinTeam(1);
					}
				}
			}
		}
		else{
			// Random fights spawn 1 + randomInt(spread) enemies, one more when the party has
			// several members. Example: type 7 uses row {16, 16, 0}, giving one type 16 enemy, or
			// two with a larger party; joinTeam ignores spawns past three.
			int modifier = randomInt(rangeSpread);
			if(teamSizes[0] > 1) modifier ++;
			for(int i = 0; i < modifier + 1; i++){
				((Hero) spawn(MathUtil.randomRange(rangeMin, rangeMax), -1, 0, 0)).joinTeam(1);
			}
		}
		laneOffset = subDirection(leader.direction);
		// Rows are spaced by a quarter of the screen split over team size + 1. Example: height 320
		// and three enemies give 20, so rows at 150, 185 and 220.
		int allySpread = MainCanvas.screenHeight / (4 * (teamSizes[0] + 1));
		int enemySpread = MainCanvas.screenHeight / (4 * (teamSizes[1] + 1));
		int allyY = MainCanvas.screenHeight - MainCanvas.screenHeight / 2 + allySpread - 30;
		int enemyY = MainCanvas.screenHeight - MainCanvas.screenHeight / 2 + enemySpread - 30;
		// Example: width 240 gives 70, and the deltas put the units at 40, 60 and 40 from the
		// left, with the party mirrored from the right edge.
		int xOffset = MainCanvas.screenWidth / 6 + 30;
		int[] xDeltas = {
			30, -20, 20
		};
		for(int i = 0; i < 3; i++){
			xOffset -= xDeltas[i];
			placeUnit(teams[1][i], teams[0][0], Scene.cameraX + xOffset, Scene.cameraY + enemyY);
			placeUnit(teams[0][i], teams[1][0], Scene.cameraX + MainCanvas.screenWidth - xOffset, Scene.cameraY + allyY);
			allyY += allySpread + 15;
			enemyY += enemySpread + 15;
		}
		GameScreen.setBattleScreen(true, 0);
		short skillCount = leader.stats[29];
		int terrainAdvantage = 0;
		pendingGroup = -1;
	}

	/**
	 * Empty slots are skipped; each unit is shown, reset to no status and not ranged, and started
	 * on command 0.
	 */
	protected static void placeUnit(Hero unit, Hero target, int x, int y){
		if(unit == null) return;
		unit.setPosition(x, y, true);
		if(target != null) unit.faceTarget(target);
		unit.updating = true;
		unit.visible = true;
		unit.defending = false;
		unit.status = -1;
		unit.runCommand(0);
	}

	/**
	 * A win clears the opponents, hides the followers, revives fallen members at 1 HP and returns
	 * the leader to its saved spot and facing; a loss changes to scene -2.
	 */
	public static void endBattle(boolean result){
		GameScreen.setBattleScreen(false, 0);
		if(result){
			clearTeam(1);
			for(int i = 0; i < teamSizes[0]; i++){
				Hero u = teams[0][i];
				if(i > 0){
					u.updating = false;
					u.visible = false;
				}
				if(u.getStat(8) <= 0){
					u.setStat(8, 1);
				}
				u.runCommand(6);
				u.guarding = false;
			}
			findUnitAt(pendingTarget.direction);
			leader.setAnimation(baseDirection(leader.direction) + laneOffset, 15);
			leader.setPosition(savedX, savedY, true);
			Scene.setBattleMode(false);
			Scene.moveCamera(savedX, savedY);
		}
		else{
			Scene.changeScene(-2);
		}
	}

	/**
	 * HP is stat 8; an empty team counts as all dead.
	 */
	public static boolean teamDefeated(int teamIdx){
		Hero[] team = teams[teamIdx];
		for(int i = 0; i < teamSizes[teamIdx] && team[i] != null; i++){
			if(team[i].getStat(8) > 0) return false;
		}
		return true;
	}

	public static boolean anyDead(int teamIdx){
		Hero[] team = teams[teamIdx];
		for(int i = 0; i < teamSizes[teamIdx] && team[i] != null; i++){
			if(team[i].getStat(8) <= 0) return true;
		}
		return false;
	}

	public static Hero getUnit(int teamIdx, int index){
		return teams[teamIdx][index];
	}

	/**
	 * Steps by delta with wrap-around, passing over members with no HP unless includeDead; without
	 * includeDead at least one member must be alive for the loop to end.
	 */
	public static int stepUnit(int teamIdx, int index, int delta, boolean includeDead){
		if(delta == 0) return index;
		do{
			index = MathUtil.wrapIndex(index + delta, teamSizes[teamIdx]);
		}while(!includeDead && teams[teamIdx][index].getStat(8) <= 0);
		return index;
	}

	public static Hero pickRandom(int teamIdx, boolean includeDead){
		// Starting one before a random index and stepping once yields that index itself when it is
		// alive, else the next living member.
		return teams[teamIdx][stepUnit(teamIdx, randomInt(teamSizes[teamIdx]) - 1, 1, includeDead)];
	}

	/**
	 * Returns 0 when no member qualifies.
	 */
	public static int firstUnit(int teamIdx, boolean includeDead){
		Hero[] team = teams[teamIdx];
		for(int i = 0; i < teamSizes[teamIdx] && team[i] != null; i++){
			if(includeDead || team[i].getStat(8) > 0) return i;
		}
		return 0;
	}

	/**
	 * Returns the first qualifying member under the pointer, or -1.
	 */
	public static int findAliveIndex(int teamIdx, boolean includeDead){
		Hero[] team = teams[teamIdx];
		for(int i = 0; i < teamSizes[teamIdx] && team[i] != null; i++){
			if((includeDead || team[i].getStat(8) > 0) && team[i].containsPointer(hitOffsets)){
				return i;
			}
		}
		return -1;
	}

	public static void beginRound(int teamIdx){
		for(int i = 0; i < teamSizes[teamIdx]; i++){
			teams[teamIdx][i].defending = false;
		}
	}

	public static void refreshTeam(int teamIdx){
		for(int i = 0; i < teamSizes[teamIdx]; i++){
			teams[teamIdx][i].hpDelta = 0;
			teams[teamIdx][i].lastOp = 0;
		}
	}

	/**
	 * Positions move in units of 1/256 pixel, hence the shift by 8.
	 */
	public static void moveTeam(int teamIdx, int dx, int dy){
		for(int i = 0; i < teamSizes[teamIdx]; i++){
			teams[teamIdx][i].moveBy(dx << 8, dy << 8, false);
		}
	}

	public static void applyToTeam(int teamIdx, int op){
		for(int i = 0; i < teamSizes[teamIdx]; i++){
			if(teams[teamIdx][i].getStat(8) > 0){
				teams[teamIdx][i].runCommand(op);
			}
		}
	}

	/**
	 * For each opponent, stat 1 names its itemTable row and stat 0 its level; the first two row
	 * entries, scaled by level, add to the two totals, and a level-banded roll picks drops.
	 */
	public static void collectRewards(){
		rewardCount = 0;
		rewards[0] = 0;
		rewards[1] = 0;
		Hero[] enemies = teams[1];
		for(int i = 0; i < teamSizes[1]; i++){
			int loot = enemies[i].getStat(1);
			int lootLevel = enemies[i].getStat(0);
			if(loot >= 0){
				short[] lootItem = ItemData.itemTable[loot];
				rewards[0] += lootItem[0] * lootLevel;
				rewards[1] += lootItem[1] * lootLevel / 2;
				// Each level gets its own band of 32. Example: level 3 rolls 64..95.
				int roll = randomInt(32) + (lootLevel - 1 << 5);
				// entries are triples of (low roll, item, high roll)
				for(int j = lootItem.length - 3; j > 1; j -= 3){
					if(lootItem[j] <= roll && roll <= lootItem[j + 2]){
						int slot = (rewardCount << 1) + 2;
						int n;
						for(n = 2; n < slot; n += 2){
							// A repeat drop raises its count; n = -1 marks that the item was
							// found.
							if(rewards[n] == lootItem[j + 1]){
								rewards[n + 1] ++;
								n = -1;
								break;
							}
						}
						if(n > 0){
							rewards[slot] = lootItem[j + 1];
							rewards[slot + 1] = 1;
							// At most three distinct items are kept.
							if(++rewardCount >= 3) return;
						}
					}
					else if((roll & ~0x1f) > (lootItem[j + 2] & ~0x1f)) {
						roll -= 32;
						j += 3;
					}
				}
			}
		}
	}

	/**
	 * Returns the value paired with the given level in the row's pair list, or -1.
	 */
	public int skillForLevel(int level){
		short index = stats[28];
		short[] data = ItemData.levelTable[index];
		for(int i = 28; i < data.length; i += 2){
			if(data[i] == level){
				return data[i + 1];
			}
		}
		return -1;
	}

	/**
	 * Adds every skill whose listed level is at or below the given level, in list order.
	 */
	public void addSkillsUpTo(int level){
		short index = stats[28];
		short[] data = ItemData.levelTable[index];
		for(int i = 28; i < data.length && i + 1 < data.length; i += 2){
			int known = 0;
			while(known < stats[29] && stats[30 + known] != data[i + 1]) known++;
			if(data[i] <= level && known == stats[29]){
				addSkill(data[i + 1]);
			}
		}
	}

	/**
	 * Tests a mask on row entry 28 + index; entries past the row's end read as false.
	 */
	public boolean hasFlag(int index, int mask){
		short[] data = ItemData.levelTable[stats[28]];
		index += 28;
		return data.length <= index ? false : (data[index] & mask) != 0;
	}

    /**
     * Splits into fixed-size chunks sized by how many "Tour" widths fit in the screen less 20.
     * Example: width 240 and 20-pixel text give 11, so 25 characters become 11, 11 and 3.
     */
    public String[] wrapText(String text){
		int maxLen = (MainCanvas.screenWidth - 20) / MainCanvas.font.stringWidth("Tour");
		int index = 0;

		// split the text into lines of equal length
		int rows = 0;
		if(text.length() % maxLen == 0){
			rows = text.length() / maxLen;
		}else{
			rows = text.length() / maxLen + 1;
		}
		String[] ret = new String[rows];
		for(int i = 0; i < rows ;i++){
			if( i < rows - 1 ){
				ret[i] = text.substring(i * maxLen, (i+1) * maxLen) ;
			} else {
				ret[i] = text.substring(i * maxLen, text.length()) ;
			}
		}

	    return ret ;
	}

    public String[] splitText(String text) {
        // split at '+'
    	Vector str = new Vector();
    	StringBuffer s = new StringBuffer();
    	for(int i=0;i<text.length();i++){
    		if(text.charAt(i)!= '+'){
    			s.append(text.charAt(i));
    		}
    		// The last character also ends a piece, so "a+b" gives "a" and "b"; a piece left empty
    		// by "++" wraps to no lines.
    		if(text.charAt(i) == '+' ||i==text.length()-1){
    			str.addElement(s.toString());
				s = new StringBuffer();
    		}
    	}
    	String[] Rstr = new String[str.size()];
    	for(int j=0;j<Rstr.length;j++){
    		Rstr[j] = (String)str.elementAt(j);
    	}
    	str.removeAllElements();
        // wrap each part
    	for(int j=0;j<Rstr.length;j++){
        	String[] arr = wrapText(Rstr[j]);
        	for(int k = 0; k < arr.length; k++){
        		str.addElement(arr[k]);
        	}
        }
        String[] ret = new String[str.size()];
    	for(int m=0;m<ret.length;m++){
    		ret[m] = (String)str.elementAt(m);
    	}
    	return ret;
    }

	/**
	 * True when the trigger id is in specialTypes.
	 */
	public boolean isSpecial(int id) {
		for (int i = 0; i < specialTypes.length; i ++ ) {
			if ( specialTypes[ i ] == id )
				return true;
		}
		return false;
	}

	/**
	 * Returns the distance from startPos to the first match, used as a step width; with no match
	 * it returns 0 and the script counter stays put.
	 */
	public int indexOf(short[] arr, int startPos, int flag) {
		int i = startPos;
		int offsetFromStart = 0;
		while ( i < arr.length) {
			if ( arr[ i ] == flag) {
				return offsetFromStart;
			}
			i ++;
			offsetFromStart ++;
		}
		return 0;
	}

	/**
	 * State 0 waits for the leader to enter triggerArea: special triggers also need the confirm
	 * key and a free actionTaken latch, and a trigger whose flag is set never starts. Once
	 * running, ops execute in a loop until one waits or hands control to a dialog.
	 */
	public void runScript(){
		if(state == 0){
			boolean advance = false;
			if(MathUtil.rectsOverlap(triggerArea, leader.bounds)){
				if(isSpecial(direction) && MainCanvas.consumeKey(32772) && !scriptRunning){
					advance = true;
				}
				if(!isSpecial(direction)){
					advance = true;
				}
			}
			if(!MathUtil.rectsOverlap(triggerArea, leader.bounds) || getFlag(direction) || !advance) {
				return;
			}
			state = 1;
			lastOp = -1;
			scriptRunning = true;
			enable();
		}
		boolean continuing = true;
		// the step width is kept from the previous op when an op does not set it
		int opCode = 1;
		while(continuing){
			if(!scriptRunning){
				scriptRunning = true;
			}
			boolean advance = true;
			switch(scriptCode[stepCounter]){
			// -1 ends the script and removes the trigger.
			case -1:
				remove(false);
				scriptRunning = false;
				advance = false;
				break;
			// Plays a command on a sprite, then sets its facing to the given sub-direction or, for
			// a negative one, keeps the old facing.
			case 0: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					int facing = subDirection(sprite.direction);
					sprite.runCommand(scriptCode[stepCounter + 2]);
					if(scriptCode[stepCounter + 3] >= 0){
						sprite.setAnimation(baseDirection(sprite.direction) + scriptCode[stepCounter + 3], 15);
					}
					else{
						sprite.setAnimation(baseDirection(sprite.direction) + facing, 15);
					}
				}
				opCode = 4;
				break;
			}
			// Waits the given number of frames; the timer restarts only when this op is first
			// reached.
			case 1:
				if(lastOp != 1){
					idleCounter = 0;
				}
				if(idleCounter < scriptCode[stepCounter + 1]){
					advance = false;
				}
				opCode = 2;
				break;
			// Spawns a sprite and tags it with an intro id, which also makes clearTeam deactivate
			// it rather than remove it.
			case 2:
				((Hero) spawn(scriptCode[stepCounter + 2], scriptCode[stepCounter + 3],
						scriptCode[stepCounter + 4], scriptCode[stepCounter + 5])).unitId = scriptCode[stepCounter + 1];
				opCode = 6;
				break;
			case 3: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.setPosition(scriptCode[stepCounter + 2], scriptCode[stepCounter + 3], true);
				}
				opCode = 4;
				break;
			}
			case 4: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.remove(false);
				}
				opCode = 2;
				break;
			}
			// Ends the frame after showing the dialog, so the script resumes next frame.
			case 5:
				GameScreen.openDetail(scriptCode[stepCounter + 1]);
				continuing = false;
				opCode = 2;
				break;
			case 6:
				eventFlags[scriptCode[stepCounter + 1]] = (byte) scriptCode[stepCounter + 2];
				opCode = 3;
				break;
			// Starts a fight with the given sprite; a flag of 0 makes every hit deal 1, and the
			// third operand picks the enemy group.
			case 7: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.select();
				}
				if(scriptCode[stepCounter + 2] == 0){
					GameScreen.tutorialActive = true;
				}
				pendingGroup = scriptCode[stepCounter + 3];
				opCode = 4;
				break;
			}
			// Holds until info screens and choices are closed.
			case 8:
				if(GameScreen.battleOpen || GameScreen.slideX >= 0){
					advance = false;
				}
				opCode = 1;
				break;
			case 9:
				recordTask(scriptCode[stepCounter + 1], true);
				continuing = false;
				opCode = 2;
				break;
			case 10: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					// Moves the sprite horizontally until it is within one step of the target x,
					// then snaps it there; op 11 does the same vertically.
					if(Math.abs(sprite.posX - scriptCode[stepCounter + 2]) <= Math.abs(sprite.horizontalOffset)){
						sprite.setPosition(scriptCode[stepCounter + 2], sprite.posY, true);
					}
					else{
						if(sprite.horizontalOffset == 0){
							sprite.runCommand(10);
							sprite.setAnimation(sprite.direction + (sprite.posX > scriptCode[stepCounter + 2] ? 0 : 1), 15);
						}
						advance = false;
					}
				}
				opCode = 3;
				break;
			}
			case 11: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					if(Math.abs(sprite.posY - scriptCode[stepCounter + 2]) <= Math.abs(sprite.verticalOffset)){
						sprite.setPosition(sprite.posX, scriptCode[stepCounter + 2], true);
					}
					else{
						if(sprite.verticalOffset == 0){
							sprite.runCommand(10);
							sprite.setAnimation(sprite.direction + (sprite.posY > scriptCode[stepCounter + 2] ? 3 : 2), 15);
						}
						advance = false;
					}
				}
				opCode = 3;
				break;
			}
			// Detaches the camera from any sprite so the following op 13 can pan it.
			case 12:
				Scene.cameraTarget = null;
				Scene.cameraSpeed = scriptCode[stepCounter + 1];
				Scene.cameraSteps = scriptCode[stepCounter + 1];
				opCode = 2;
				break;
			case 13:
				Scene.moveCamera(scriptCode[stepCounter + 1], scriptCode[stepCounter + 2]);
				if(Scene.cameraSteps > 0){
					advance = false;
				}
				opCode = 3;
				break;
			case 14:
				Scene.cameraTarget = (Hero) findById(scriptCode[stepCounter + 1]);
				opCode = 2;
				break;
			case 15: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.joinTeam(scriptCode[stepCounter + 2]);
				}
				opCode = 3;
				break;
			}
			case 16:
				GameScreen.showMessage(GameScreen.texts[scriptCode[stepCounter + 1]]);
				continuing = false;
				opCode = 2;
				break;
			case 17: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.handleAction();
				}
				opCode = 2;
				break;
			}
			case 18: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.leaveTeam(scriptCode[stepCounter + 2]);
				}
				opCode = 3;
				break;
			}
			case 19:
				saveAll(GameScreen.resourceNames[3], 2);
				saveTasks(GameScreen.resourceNames[3]);
				GameScreen.saveTimes[3] = GameScreen.currentTimestamp();
				GameScreen.writeSaveTimes();
				GameScreen.savePersonState(GameScreen.resourceNames[3]);
				Scene.changeScene(scriptCode[stepCounter + 1]);
				opCode = 2;
				break;
			case 20:
				saveAll(GameScreen.resourceNames[3], 2);
				saveTasks(GameScreen.resourceNames[3]);
				GameScreen.saveTimes[3] = GameScreen.currentTimestamp();
				GameScreen.writeSaveTimes();
				GameScreen.savePersonState(GameScreen.resourceNames[3]);
				GameScreen.showMessage("T\u1ef1 \u0111\u1ed9ng l\u01b0u c\u00e1c tr\u00f2 ch\u01a1i \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh");
				continuing = false;
				opCode = 3;
				break;
			case 21: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					Scene.moveCamera(sprite.posX, sprite.posY);
					if(Scene.cameraSteps > 0){
						advance = false;
					}
				}
				opCode = 2;
				break;
			}
			case 22: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.dialogIndex = scriptCode[stepCounter + 2];
				}
				opCode = 3;
				break;
			}
			case 23: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.setArea(scriptCode[stepCounter + 2], scriptCode[stepCounter + 3],
							scriptCode[stepCounter + 4], scriptCode[stepCounter + 5]);
				}
				opCode = 6;
				break;
			}
			// Shows a gain or loss message only for a nonzero amount.
			case 24:
				// counter 0 is the gold, the others are item counts
				if(scriptCode[stepCounter + 1] == 0){
					addGold(scriptCode[stepCounter + 2]);
					if(scriptCode[stepCounter + 2] > 0){
						GameScreen.showMessage("Nh\u00e2\u0323n" + scriptCode[stepCounter + 2] + "Ca\u0309 hai");
					}
					else if(scriptCode[stepCounter + 2] < 0){
						GameScreen.showMessage("Thua" + (-scriptCode[stepCounter + 2]) + "Ca\u0309 hai");
					}
				}
				else{
					addItem(scriptCode[stepCounter + 1], scriptCode[stepCounter + 2]);
					if(scriptCode[stepCounter + 2] > 0){
						GameScreen.showMessage("Nh\u00e2\u0323n" + GameScreen.itemName(
								scriptCode[stepCounter + 1] * 12) + "*"
								+ scriptCode[stepCounter + 2]);
					}
					else if(scriptCode[stepCounter + 2] < 0){
						GameScreen.showMessage("Thua" + GameScreen.itemName(
								scriptCode[stepCounter + 1] * 12) + "*"
								+ (-scriptCode[stepCounter + 2]));
					}
				}
				continuing = false;
				opCode = 3;
				break;
			case 25:
				setFlag(scriptCode[stepCounter + 1], scriptCode[stepCounter + 2]);
				opCode = 3;
				break;
			// Rewinds to state 0 so the trigger can fire again, and releases the latch.
			case 26:
				state = 0;
				stepCounter = 0;
				scriptRunning = false;
				advance = false;
				enabled = 0;
				break;
			// Resets a sprite to a new level, and player sprites also learn every skill up to that
			// level.
			case 27: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.initStats(sprite.stats[28], scriptCode[stepCounter + 2]);
					if(sprite.isPlayerControlled){
						sprite.addSkillsUpTo(scriptCode[stepCounter + 2]);
					}
				}
				opCode = 3;
				break;
			}
			case 28: {
				// moves a sprite to a point over a given number of steps
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null && scriptCode[stepCounter + 4] > 0){
					if(moveSteps == 0){
						moveSteps = scriptCode[stepCounter + 4];
						sprite.runCommand(10);
						sprite.setAnimation(scriptCode[stepCounter + 5], 15);
						// Speed is in 1/256 pixel per frame. Example: 40 pixels over 10 steps
						// gives 1024, and the last step snaps onto the target.
						sprite.setSpeedX((scriptCode[stepCounter + 2] - sprite.posX << 8) / moveSteps);
						sprite.setSpeedY((scriptCode[stepCounter + 3] - sprite.posY << 8) / moveSteps);
						advance = false;
					}
					else if(--moveSteps == 0){
						sprite.setPosition(scriptCode[stepCounter + 2], scriptCode[stepCounter + 3], true);
					}
					else{
						advance = false;
					}
				}
				opCode = 6;
				break;
			}
			case 29:
				((Hero) findById(scriptCode[stepCounter + 1])).addSkill(scriptCode[stepCounter + 2]);
				opCode = 3;
				break;
			case 30: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				if(sprite != null){
					sprite.visible = scriptCode[stepCounter + 2] > 0;
				}
				opCode = 3;
				break;
			}
			case 31:
				if((Hero) findById(scriptCode[stepCounter + 1]) != null && targetUnit != null){
					specialUnit.visible = true;
					specialUnit.setAnimation(scriptCode[stepCounter + 2], UPDATE_STATE);
					specialUnit.setPosition(targetUnit.posX, targetUnit.posY, false);
				}
				opCode = 3;
				break;
			case 32:
				GameScreen.creditsOpen = true;
				if(scriptCode[stepCounter + 1] != -1){
				}
				GameScreen.scrollLines = splitText(messages[scriptCode[stepCounter + 2]]);
				GameScreen.scrollY = MainCanvas.screenHeight;
				opCode = 3;
				break;
			// Removes the given skill from the leader's list.
			case 34: {
				for( int i = 0; i < 24; i ++ ) {
					if ( scriptCode[ stepCounter + 1 ] == leader.stats[ 30 + i] ) {
						leader.stats[ 30 + i ] = 0;
						leader.stats[ 29 ] --;
						break;
					}
				}
				// close the gap left by the removed skill
				int j[] = new int[24];
				int k = 0;
				for( int i = 0; i < 24; i ++ ) {
					if ( leader.stats[ 30 + i ] != 0 ) {
						j[ k ++ ] = leader.stats[ 30 + i ];
						leader.stats[ 30 + i ] = 0;
					}
				}
				if ( k > 0 ) {
					for( int i = 0; i < 24; i ++ ) {
						leader.stats[ 30 + i ] = (short)j[ i ];
					}
				}
				opCode = 2;
				break;
			}
			case 35:
				leader.incrementSkill(scriptCode[stepCounter + 1], scriptCode[stepCounter + 2]);
				opCode = 3;
				break;
			case 36: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				// The target y is another sprite's y plus an offset; op 37 does the same for x.
				int target = ((Hero) findById(scriptCode[stepCounter + 2])).posY + scriptCode[stepCounter + 3];
				if(sprite != null){
					if(Math.abs(sprite.posY - target) <= Math.abs(sprite.verticalOffset)){
						sprite.setPosition(sprite.posX, target, true);
					}
					else{
						if(sprite.verticalOffset == 0){
							sprite.runCommand(10);
							sprite.setAnimation(sprite.direction + (sprite.posY > target ? 3 : 2), 15);
						}
						advance = false;
					}
				}
				opCode = 4;
				break;
			}
			case 37: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				int target = ((Hero) findById(scriptCode[stepCounter + 2])).posX + scriptCode[stepCounter + 3];
				if(sprite != null) {
					if(Math.abs(sprite.posX - target) <= Math.abs(sprite.horizontalOffset)){
						sprite.setPosition(target, sprite.posY, true);
					}
					else{
						if(sprite.horizontalOffset == 0){
							sprite.runCommand(10);
							sprite.setAnimation(sprite.direction + (sprite.posX > target ? 0 : 1), 15);
						}
						advance = false;
					}
				}
				opCode = 4;
				break;
			}
			case 38:
				// Packs the three operands into a colour for the flash.
				Scene.fadeColor = packColor(scriptCode[stepCounter + 1],
						scriptCode[stepCounter + 2], scriptCode[stepCounter + 3]);
				Scene.startFlash();
				opCode = 4;
				break;
			case 39:
				Scene.stopFlash();
				opCode = 1;
				break;
			case 40:
				Scene.startShake();
				opCode = 1;
				break;
			case 41:
				Scene.stopShake();
				opCode = 1;
				break;
			case 42:
				GameScreen.goTo(16);
				shopIndex = scriptCode[ stepCounter + 1 ];
				opCode = 2;
				break;
			case 1001: {
				// compares a counter; on failure skips to the matching 1003
				int skip = 0;
				if(scriptCode[stepCounter + 2] == 61){
					if(getItemCount(scriptCode[stepCounter + 1]) != scriptCode[stepCounter + 3]){
						for(int i = stepCounter; scriptCode[i] != 1003; i++){
							skip++;
						}
					}
					else{
						skip = 4;
					}
				}
				if(scriptCode[stepCounter + 2] == 62){
					if(getItemCount(scriptCode[stepCounter + 1]) <= scriptCode[stepCounter + 3]){
						for(int i = stepCounter; scriptCode[i] != 1003; i++){
							skip++;
						}
					}
					else{
						skip = 4;
					}
				}
				if(scriptCode[stepCounter + 2] == 60){
					if(getItemCount(scriptCode[stepCounter + 1]) >= scriptCode[stepCounter + 3]){
						for(int i = stepCounter; scriptCode[i] != 1003; i++){
							skip++;
						}
					}
					else{
						skip = 4;
					}
				}
				opCode = skip;
				break;
			}
			case 1002: {
				int skip = 0;
				// Same as 1001 but on a script variable, with only equality and a failure landing
				// on the next 1004.
				if(scriptCode[stepCounter + 2] == 61){
					if(variables[scriptCode[stepCounter + 1]] != scriptCode[stepCounter + 3]){
						for(int i = stepCounter; scriptCode[i] != 1004; i++){
							skip++;
						}
					}
					else{
						skip = 4;
					}
				}
				opCode = skip;
				break;
			}
			case 1003:
				opCode = 1;
				break;
			case 1004:
				opCode = 1;
				break;
			case 1005:
				GameScreen.netFlag = true;
				opCode = 1;
				break;
			case 1006:
				GameScreen.netFlag = false;
				opCode = 1;
				break;
			case 1007:
				setVariable(scriptCode[stepCounter + 1], (byte) scriptCode[stepCounter + 2]);
				opCode = 3;
				break;
			case 1008: {
				int skip = 0;
				if(scriptCode[stepCounter + 2] == 61){
					if(variables[scriptCode[stepCounter + 1]] != scriptCode[stepCounter + 3]){
						for(int i = stepCounter; scriptCode[i] != 1004; i++){
							skip++;
						}
					}
					else{
						skip = 4;
					}
				}
				opCode = skip;
				break;
			}
			case 1009:
				opCode = 1;
				break;
			case 1010:
				GameScreen.openConfirm(GameScreen.texts[scriptCode[stepCounter + 1]],
						GameScreen.texts[scriptCode[stepCounter + 2]],
						GameScreen.texts[scriptCode[stepCounter + 3]]);
				continuing = false;
				opCode = 4;
				break;
			case 1011: {
				Hero sprite = (Hero) findById(scriptCode[stepCounter + 1]);
				Hero targetSprite = (Hero) findById(scriptCode[stepCounter + 2]);
				if(sprite != null && targetSprite != null){
					sprite.faceTarget(targetSprite);
				}
				opCode = 3;
				break;
			}
			case 1012:
				((Hero) findById(scriptCode[stepCounter + 1])).toggleFlip();
				opCode = 2;
				break;
			case 1013: {
				opCode = 0;
				Hero player = leader;
				Hero other = (Hero) findById(scriptCode[stepCounter + 1]);
				// Within distance 50 of the leader the script steps over this op; otherwise it
				// jumps to the next 1014.
				if(MathUtil.approxMagnitude(other.posX - player.posX, other.posY - player.posY) < 50){
					opCode = 2;
					break;
				}
				for(int i = stepCounter; scriptCode[i] != 1014; i++){
					opCode++;
				}
				break;
			}
			case 1014:
				opCode = 1;
				break;
			case 1015:
				removeTask(scriptCode[stepCounter + 1]);
				opCode = 2;
				break;
			// Option 0 of the popup steps on and sets the flag; any other option jumps to the next
			// 1026.
			case 1016:
				if (GameScreen.popupType == 0) {
					opCode = 1;
					firstOptionChosen = true;
					break;
				}
				opCode = indexOf( scriptCode, stepCounter, 1026 );
				firstOptionChosen = false;
				break;
			case 1017:
				opCode = 1;
				break;
			case 1018:
				opCode = 1;
				break;
			case 1019:
				GameScreen.sceneLock = true;
				opCode = 1;
				break;
			case 1020:
				GameScreen.sceneLock = false;
				opCode = 1;
				break;
			case 1021:
				GameScreen.showMessage("Kinh nghi\u00ea\u0323m:" + scriptCode[stepCounter + 1]);
				for(int i = 0; i < teams[0].length; i++){
					if(teams[0][i] != null){
						teams[0][i].gainExperience(scriptCode[stepCounter + 1]);
					}
				}
				continuing = false;
				opCode = 2;
				break;
			case 1022:
				for(int i = 0; i < teamSizes[0]; i++){
					Hero member = teams[0][i];
					if(member != null){
						member.addStat(8, member.getStat(9));
						member.addStat(13, member.getStat(14));
					}
				}
				opCode = 1;
				break;
			case 1023:
				opCode = 2;
				break;
			case 1024:
				opCode = 1;
				break;
			// After option 0 the script skips from here to the next 1027; reached otherwise, it
			// steps on.
			case 1026:
				if(firstOptionChosen){
					firstOptionChosen = false;
					opCode = indexOf( scriptCode, stepCounter, 1027 );
					break;
				}
				opCode = 1;
				break;
			case 1027:
				firstOptionChosen = false;
				opCode = 1;
				break;
			// Sets every flag in [first, second) to the given value.
			case 1028:
				for ( int i = scriptCode[ stepCounter + 1 ]; i < scriptCode[ stepCounter + 2 ]; i ++ ) {
					setFlag( i, scriptCode[ stepCounter + 3 ] );
				}
				opCode = 4;
				break;
			case 1029:
				opCode = indexOf( scriptCode, stepCounter, 1030 );
				break;
			case 1030:
				opCode = 1;
				break;
			case 1031:
				opCode = 1;
				break;
			case 1032:
				damageScale = 2;
				opCode = 1;
				break;
			// Compares gold; a pass steps over the op and sets conditionMet, a failure jumps to
			// the next 1034.
			case 1033:
				switch ( scriptCode[ stepCounter + 1 ] ) {
				case 60:
					if ( money < scriptCode[ stepCounter + 2 ] ) {
						opCode = 3;
						conditionMet = true;
						break;
					}
					opCode = indexOf( scriptCode, stepCounter, 1034 );
					conditionMet = false;
					break;
				case 61:
					if ( money == scriptCode[ stepCounter + 2 ] ) {
						opCode = 3;
						conditionMet = true;
						break;
					}
					opCode = indexOf( scriptCode, stepCounter, 1034 );
					conditionMet = false;
					break;
				case 62:
					if ( money > scriptCode[ stepCounter + 2 ] ) {
						opCode = 3;
						conditionMet = true;
						break;
					}
					opCode = indexOf( scriptCode, stepCounter, 1034 );
					conditionMet = false;
					break;
				default:
					break;
				}
				break;
			case 1034:
				if ( conditionMet ) {
					opCode = indexOf( scriptCode, stepCounter, 1035 );
					break;
				}
				opCode = 1;
				break;
			case 1035:
				conditionMet = false;
				opCode = 1;
				break;
			case 1036:
				opCode = 2;
				break;
			// Sets one stat of a sprite, then rebuilds its blocks with current values reset to
			// their max.
			case 1037: {
				Hero unit = (Hero) findById( scriptCode[ stepCounter + 1 ] );
				unit.setStat( scriptCode[ stepCounter + 2 ], scriptCode[ stepCounter + 3 ] );
				unit.recalcStats(false, true);
				opCode = 4;
				break;
			}
			case 1038: {
				// The sprite id doubles as the snapshot row, so it must be 1..4.
				Hero mon = (Hero) findById( scriptCode[ stepCounter + 1 ] );
				saveFormation( scriptCode[ stepCounter + 1 ], mon.stats );
				opCode = 2;
				break;
			}
			case 1039: {
				Hero rngmon = (Hero) findById( scriptCode[ stepCounter + 1 ] );
				rngmon.loadStats( stateTable[ scriptCode[ stepCounter + 2 ] - 1 ] );
				rngmon.recalcStats(true, true);
				opCode = 3;
				break;
			}
			case 1040:
				Scene.changeScene(scriptCode[ stepCounter + 1 ]);
				opCode = 2;
				break;
			case 1041:
				opCode = indexOf( scriptCode, stepCounter, 1042 );
				break;
			case 1042:
				opCode = 1;
				break;
			case 1043:
				opCode = 1;
				break;
			case 1044:
				opCode = 3;
				break;
			case 1045:
				opCode = 2;
				break;
			case 1046:
				opCode = 2;
				break;
			case 1047:
				opCode = 1;
				break;
			case 1048:
				opCode = indexOf( scriptCode, stepCounter, scriptCode[ stepCounter + 1 ] );
				break;
			default:
				break;
			}
			// An op that cannot advance stays current and ends the frame; otherwise the counter
			// moves by the op's width and any op 28 move state is reset.
			lastOp = scriptCode[stepCounter];
			if(advance){
				stepCounter += opCode;
				moveSteps = 0;
				continue;
			}
			continuing = false;
		}
	}

	/**
	 * Byte 127 of eventFlags counts every task recorded.
	 */
	public static void recordTask(int taskID, boolean convo) {
		eventFlags[ 127 ] ++;
		taskList.addElement( new Integer( taskID ));

		if ( convo ) GameScreen.showTask( taskID );
	}

	public static void removeTask(int taskID) {
		for (int i = 0; i < taskList.size(); i++) {
			if (taskID == Integer.parseInt(taskList.elementAt(i).toString())) {
				taskList.removeElementAt(i--);
			}
		}
	}

	/**
	 * Marks chest direction - 1 as claimed, gives its reward and sets animation 93, which update
	 * and initUnit use to drop the chest. Example: entry -40 gives 200 gold; a nonnegative entry
	 * gives one of that item.
	 */
	public static void claimReward(Hero trigger) {
		int idx = trigger.direction - 1;

		eventFlags[ 32 + idx ] = 1;

		short reward = chestRewards[ idx ];

		// a negative entry is an amount of gold in steps of five
		if (reward < 0) {
			int amount = -reward * 5;
			money += amount;
			GameScreen.showMessage("Nh\u1eadn \u0111\u01b0\u1ee3c:" + amount + "Ca\u0309 hai");
		} else {
			addItem( reward, 1 );
			GameScreen.showMessage("Nh\u1eadn \u0111\u01b0\u1ee3c:" + GameScreen.itemName( reward * 12));
		}

		trigger.setAnimation(93, 0);
	}

	public static void newGame(){
		for ( int i = 0; i < 128; i ++ ) {
			eventFlags[ i ] = 0;
		}
		for ( int i = 0; i < variables.length; i ++ ) {
			variables[ i ] = 0;
		}
	}

	/**
	 * Bit eventIdx & 7 of byte eventIdx >> 3. Example: 13 sets bit 5, mask 32, of byte 1.
	 */
	public static void setFlag(int eventIdx, int value) {
		int bit = eventIdx & 0x7;
		int j = (eventIdx - bit) >> 3;
		int mask = 1 << bit;
		if (value == 0) {
			eventFlags[ j ] &= ~mask;
		} else {
			eventFlags[ j ] |= mask;
		}
	}

	public static boolean getFlag( int flag ) {
		int i = flag & 0x7;
		return ( eventFlags[ ( flag - i ) >> 3 ] & ( 1 << i ) ) != 0;
	}

	/**
	 * Example: (255, 128, 0) gives 16744448.
	 */
	public static int packColor(int a, int b, int c){
		return (a << 16) | (b << 8) | c;
	}

	/**
	 * Rebuilds all static state to a fresh game; it must run before any Hero is created and again
	 * after clears.
	 */
	public static void cinitclone() {
		levelColors = new int[]{ 16711680, 12311800, 16174055, 16055211, 14544819 };

		damageScale = 1;
		isHardMode = false;
		maxLevel = 99;
		levelCapped = false;
		critHit = false;

		keyBindings = new int[]{
			32770, 32771, 32769, 32768
		};

		teams = new Hero[2][3];
		teamSizes = new int[2];
		teamLevels = new int[ 3 ];
		random = new Random();
		pendingMoveTile = -1;
		rewards = new int[ 8 ];
		stateTable = new short[ 4 ][ 54 ];
		saveBuffer = new byte[ 160 ];
		hasDialog = false;
		// One counter per 12-short ItemData.table record, matching the record numbering of itemName and
		// claimReward.
		inventory = new byte[ ItemData.table.length / 12 ];
		levelSteps = new byte[]{
			2, 4, 6, 8
		};
		specialItems = new byte[]{
			9, 10, 11, 12, 13, 14, 15
		};
		eventFlags = new byte[ 128 ];
		variables = new byte[ 1024 ];
		taskList = new Vector();
		partyCommands = new short[]{
			2, 3, 4, 5, 6, 7, 1, 10, 4097, 11, 12, 13, 14
		};
		partyRecords = new short[]{
			1, 0, -1, 0, 0, 0, 0, -1, 0, 0, 2, 8, -1, 0, 0, 4, 14, 9, 0, 0, 3, 10, 8, 0, 0, 3, 9, 8, 0, 0,
			17, 11, 2, 0, 0, 26, 13, -1, 0, 0, 3, 8, -1, 0, 0, 4, 8, -1, 0, 0, 5, 14, 2, 0, 0, 17, 12, 2, 0, 0, 27,
			4, -1, 0, 0, 27, 0, -1, 0, 0, 27, 8, -1, 0, 0
		};
		roamerCommands = new short[]{
			0, -1, -1, 1, 3, 4, -1, -1, -1, -1, 6, 7, 8
		};
		roamerRecords = new short[]{
			2, 8, -1, 0, 0, 3, 9, 2, 0, 0, 3, 8, -1, 0, 0, 4, 11, 0, 0, 0, 5, 13, 5, 0, 0, 5, 14, -1, 0,
			0, 27, 4, -1, 0, 0, 27, 0, -1, 0, 0, 27, 8, -1, 0, 0
		};
		specialBase = 2;
		unitLayout = new int[][]{
			{ -1, 2, -1 }, { -1, 3, -1 }, { -1, 4, -1 }, { -1, 5, -1 }, { -1, 6, -1 }, { 16, 16, 0 }, { 17, 17, 0 },
			{ 18, 18, 0 }, { 19, 19, 0 }, { 20, 20, 0 }, { 21, 21, 0 }, { 22, 22, 0 }, { 23, 23, 0 }, { 24, 24, 0 }
		};
		pendingGroup = -1;
		hitOffsets = new short[]{
			-10, -40, 10, 0
		};
		defaultTarget = -1;
		firstOptionChosen = false;
		conditionMet = false;
		chestRewards = new short[]{
			2, -40, 13, -14, -30, 12, 15, -50, -60, 14, 12, 13, -43, 14, -23, 15, 9, -23, 13, 10, 14,
			-43, 11, -30, 15, -40
		};
		debugMode = false;
	}

	/**
	 * Drops every static reference so the tables can be freed; nothing here works again until
	 * cinitclone runs.
	 */
	static public void clears(){
		levelColors = null;
		damageScale = 0;
		isHardMode = false;
		maxLevel = 0;
		levelCapped = false;
		critHit = false;
		keyBindings = null;
		teams = null;
		teamSizes = null;
		leader = null;
		targetUnit = null;
		pendingTarget = null;
		specialUnit = null;
		startUnitIndex = 0;
		teamLevels = null;
		random = null;
		pendingMoveTile = 0;
		savedX = 0;
		savedY = 0;
		scriptRunning = false;
		selectedUnit = null;
		shopIndex = 0;
		rewards = null;
		rewardCount = 0;
		stateTable = null;
		saveBuffer = null;
		hasDialog = false;
		inventory = null;
		money = 0;
		levelSteps = null;
		specialItems = null;
		eventFlags = null;
		variables = null;
		taskList = null;
		partyCommands = null;
		partyRecords = null;
		roamerCommands = null;
		roamerRecords = null;
		laneOffset = 0;
		specialBase = 0;
		unitLayout = null;
		pendingGroup = 0;
		hitOffsets = null;
		defaultTarget = 0;
		firstOptionChosen = false;
		conditionMet = false;
		chestRewards = null;
		debugMode = false;
	}
}
