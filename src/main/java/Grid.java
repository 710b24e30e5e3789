import java.io.DataInputStream;
import java.io.IOException;

/**
 * A map unit. The class keeps the pool of reusable units and the live list, starting at head,
 * that the scene updates and draws each frame.
 */
public class Grid extends AnimatedSprite {

    // Reusable units; spawn takes the first one that is not active.
    static Grid[] pool;
    // Index into GameScreen.spriteTable of each unit type's sprite, read from /cfg.
    static byte[] typeSprites;

    // Head of the live list.
    static Grid head;

    Grid next;
    // 0 leader, 1 party member, 2-24 enemies, 25-29 NPCs, 30-32 effects, 33 link, 34 trigger,
    // 35 select sprite, 36 marker, 37 chest, 38 menu panel.
    int type;
    // Id that scripts and links address the unit by; -1 for none.
    int unitId;
    short[] triggerArea = new short[4];
    boolean visible, updating, active, paused, persistent, tracked, interactive, blocking, hitLatch, busy, guarding, showDebug;
    int blockCount, frameDelay, enabled;
    // Overlay played over the unit; the scene advances and draws it and drops it once finished.
    AnimatedSprite effect;
    // True while the unit is in the live list.
    boolean listed;

    static {
        Static.regClass(12);
        cinitclone();
    }

    public Grid() {
    }

    /**
     * The second argument has no use here.
     */
    public static void initPool(int size, int unused) {
        pool = new Grid[size];
        head = null;
    }

    public static void register(int slot, Grid g) {
        pool[slot] = g;
    }

    /**
     * Reads the type table of /cfg: a byte count, then one byte sprite index per type.
     */
    public static void load(DataInputStream in) throws IOException {
        typeSprites = new byte[in.readByte()];
        in.readFully(typeSprites);
    }

    public static int spriteIndex(int type) {
        return typeSprites[type];
    }

    /**
     * Takes the first free pool unit, resets it, links it at the head of the list and runs
     * initUnit, which may remove it again (a claimed chest).
     */
    public static Grid spawn(int type, int anim, int x, int y) {
        Grid unit = null;
        for (int i = 0; i < pool.length; i++) {
            if (!pool[i].active) {
                unit = pool[i];
                break;
            }
        }
        unit.type = type;
        // The leader and the first party member answer to ids 0 and 1.
        unit.unitId = type == 0 ? 0 : type == 1 ? 1 : -1;
        unit.visible = unit.updating = unit.active = true;
        unit.paused = unit.flipped = unit.hitLatch = false;
        unit.enabled = 0;
        unit.effect = null;
        unit.setSprite(GameScreen.spriteTable[spriteIndex(type)]);
        unit.setPosition(x, y, false);
        unit.direction = -1;
        unit.setAnimation(anim < 0 ? 0 : anim, 15);
        unit.link();
        unit.initUnit();
        return unit;
    }

    /**
     * A unit outside the pool and the list, for the menu panel; initUnit does not run.
     */
    public static Grid create(int type, int anim, int x, int y) {
        Grid unit = new Grid();
        unit.type = type;
        unit.setSprite(GameScreen.spriteTable[spriteIndex(type)]);
        unit.setPosition(x, y, false);
        if (anim >= 0) {
            unit.setAnimation(anim, 15);
        }
        return unit;
    }

    /**
     * Finds an allocated unit by id, whether listed or deactivated.
     */
    public static Grid findById(int id) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].active && pool[i].unitId == id) {
                return pool[i];
            }
        }
        return null;
    }

    /**
     * Finds the first listed unit of the type whose animation is anim.
     */
    public static Grid findByType(int type, int anim) {
        for (Grid unit = head; unit != null; unit = unit.next) {
            if (unit.type == type && unit.direction == anim) {
                return unit;
            }
        }
        return null;
    }

    private void link() {
        next = head;
        head = this;
        listed = true;
    }

    // next is kept, so a walk along the list can go on past a unit that leaves it.
    private void unlink() {
        if (head == this) {
            head = next;
        } else {
            for (Grid unit = head; unit != null; unit = unit.next) {
                if (unit.next == this) {
                    unit.next = next;
                    break;
                }
            }
        }
        listed = false;
    }

    /**
     * Leaves the list and frees the pool unit. The argument has no use here.
     */
    public void remove(boolean unused) {
        unlink();
        active = false;
    }

    /**
     * Leaves the list but stays allocated, so findById still finds it for a later enable.
     */
    public void deactivate(boolean unused) {
        unlink();
    }

    public void enable() {
        if (!listed) {
            link();
        }
        enabled = 1;
    }

    /**
     * Sets the type's sprite again, which reloads its image after a level change.
     */
    public void initSprite() {
        setSprite(GameScreen.spriteTable[spriteIndex(type)]);
    }

    public boolean isInView() {
        return posX >= Scene.cameraX && posX < Scene.cameraX + Scene.viewWidth
                && posY >= Scene.cameraY && posY < Scene.cameraY + Scene.viewHeight;
    }

    /**
     * Party members survive a level change like the leader.
     */
    public void makePersistent() {
        persistent = true;
    }

    /**
     * Tests and consumes a tap inside r, given relative to the unit, on screen.
     */
    public boolean containsPointer(short[] r) {
        return MainCanvas.touchInRect4(posX + r[0] - Scene.cameraX, posY + r[1] - Scene.cameraY,
                posX + r[2] - Scene.cameraX, posY + r[3] - Scene.cameraY);
    }

    public void setArea(int x0, int y0, int x1, int y1) {
        triggerArea[0] = (short) x0;
        triggerArea[1] = (short) y0;
        triggerArea[2] = (short) x1;
        triggerArea[3] = (short) y1;
    }

    /**
     * A paused unit is neither updated nor drawn.
     */
    public void setFrozen(boolean frozen) {
        paused = frozen;
    }

    /**
     * Plays animation anim of effectType's sprite over the unit. The same effect is not restarted
     * while it plays. The two flags have no use here.
     */
    public void playEffect(int effectType, int anim, boolean unused1, boolean unused2) {
        SpriteData data = GameScreen.spriteTable[spriteIndex(effectType)];
        if (effect != null && effect.sprite == data && effect.direction == anim) {
            return;
        }
        effect = new AnimatedSprite();
        effect.setSprite(data);
        effect.setPosition(posX, posY, false);
        effect.setAnimation(anim, 0);
    }

    /**
     * For dialog actors: starts animation anim. The other two arguments have no use here.
     */
    public void setAnimation(int unused, int anim, boolean unusedFlag) {
        setAnimation(anim, 15);
    }

    // Hooks for Hero.

    public void initUnit() {
    }

    public void update() {
    }

    public void postUpdate() {
    }

    public int tileFlags(int x, int y) {
        return 0;
    }

    public int collisionFlags(Grid other) {
        return 0;
    }

    /**
     * The pool and the type table are built by initPool and load.
     */
    public static void cinitclone() {
        head = null;
    }

    public static void clears() {
        pool = null;
        typeSprites = null;
        head = null;
    }
}
