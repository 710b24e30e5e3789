import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
    
    SpriteData sprite;
    
    byte[] frameBytes;
    int animIndex;
    int frameLength;
    int frameNo;
    int tickInFrame;
    boolean finished;
    boolean flipped;

    /**
     * These are 24.8 fixed-point values; the matching fields below hold the whole part after >> 8.
     */
    int worldX, worldY, rotation, speed;
    int velX, velY;

    //以下为上面各值右移 8 位后的整数部分
    int screenX, screenY;
    int rotationDeg;
    int speedDeg;
    int velXTiles, velYTiles;
    
    //两个矩形，各为 {x0, y0, x1, y1}
    short[] cornersX = new short[4], cornersY = new short[4];

    public AnimatedSprite() {
    }
    
    public void setSprite(SpriteData data) {
        this.sprite = data;
        GameScreen.setImageIndex(sprite.imageIndex);
    }
    
    public void setAnim(int newAnim, int flags) {
        if ((flags & UPDATE_STATE) != 0) {
            // With UPDATE_STATE set, asking again for the current animation changes nothing, so
            // its frame and tick are kept.
            if (newAnim == animIndex) return;
        }
        
        animIndex = newAnim;
        frameBytes = sprite.animations[animIndex];
        finished = false;
        frameNo = 0;
        // Starting at -1 means the first advanceFrame call brings the tick to 0 for frame 0.
        tickInFrame = -1;
        // The header byte is dropped and each step is a pair; a 7-byte animation has 3 steps.
        frameLength = frameBytes.length - 1 >> 1;

        int offIndex = (frameBytes[0] & 0xff) << 2;
        if ((flags & PARSE_PHYSIC) != 0) {
            setRotation(sprite.offsets[offIndex]);
            setSpeed(sprite.offsets[offIndex + 1]);
            setVelocity(sprite.offsets[offIndex + 2], sprite.offsets[offIndex + 3]);
        }
        if ((flags & (UPDATE_FRAME | ACCURATE)) != 0) {
            updateCorners();
        }
        if (flipped) {
            // Reapplies the flip to the fresh physics values; the corner and state bits are
            // cleared so the corners just rebuilt are not mirrored twice.
            setFlipped(flipped, flags & ~(UPDATE_STATE | UPDATE_FRAME | ACCURATE));
        }
    }

    public void setFlipped(boolean newFlipped, int flags) {
        if (newFlipped == flipped) {
            if ((flags & UPDATE_STATE) != 0) {
                return;
            }
        }
        this.flipped = newFlipped;
        if ((flags & (UPDATE_FRAME | ACCURATE)) != 0) {
            short tmp = cornersX[0];
            // Mirrors about screenX: an edge at screenX + d moves to screenX - d, and both edges
            // swap so x0 stays at or below x1.
            cornersX[0] = (short) ((screenX << 1) - cornersX[2]);
            cornersX[2] = (short) ((screenX << 1) - tmp);
            tmp = cornersY[0];
            cornersY[0] = (short) ((screenX << 1) - cornersY[2]);
            cornersY[2] = (short) ((screenX << 1) - tmp);
        }
        if ((flags & PARSE_PHYSIC) != 0) {
            rotationDeg = -rotationDeg;
            rotation = -rotation;
            velXTiles = -velXTiles;
            velX = -velX;
        }
    }
    
    public void drawCurrentFrame(Graphics graphics, int x, int y) {
        int frameId = frameBytes[(frameNo << 1) + 1] & 0xff;
        sprite.drawFrame(graphics, frameId, x, y, flipped);
    }
    
    public void drawAnimFrame(Graphics graphics, int animId, int x, int y) {
        int frameId = sprite.animations[animId][(frameNo << 1) + 1] & 0xff;
        sprite.drawFrame(graphics, frameId, x, y, flipped);
    }

    public void advanceFrame() {
        int interval = frameBytes[(frameNo << 1) + 2] & 0xff;
        tickInFrame++;
        // A step lasts its duration + 1 ticks, since the tick starts from 0.
        if (tickInFrame >= interval) {
            frameNo++;
            if (frameNo >= frameLength) {
                frameNo = 0;
                // finished is set once the last step ends and stays true as the animation loops,
                // until setAnim resets it.
                finished = true;
            }
            tickInFrame = 0;
        }
    }

    public void drawAndAdvance(Graphics graphics, int offX, int offY) {
        drawCurrentFrame(graphics, screenX + offX, screenY + offY);
        advanceFrame();
        updateCorners();
    }

    public void updateCorners() {
        int frameId = frameBytes[(frameNo << 1) + 1] & 0xff;
        // Frame header bytes pick 4-byte groups in partData for the two rectangles.
        int offX = (sprite.frames[frameId][0] & 0xff) << 2;
        int offY = (sprite.frames[frameId][1] & 0xff) << 2;
        boolean right = true;
        final byte[] partData = sprite.partData;
        //偶数下标为 x，奇数下标为 y；翻转时 x 方向镜像
        for (int i = 0; i < 4; i++, right = !right) {
            int pos = right ? screenX : screenY;
            if (right && flipped) {
                // The mirrored x edges are read in reverse order so that the left edge stays the
                // smaller one.
                cornersX[i] = (short) (pos - partData[offX + 2 - i]);
                cornersY[i] = (short) (pos - partData[offY + 2 - i]);
            } else {
                cornersX[i] = (short) (pos + partData[offX + i]);
                cornersY[i] = (short) (pos + partData[offY + i]);
            }
        }
    }

    public void setPositionTiles(int x, int y, boolean updateCorners) {
        setPosition(x << 8, y << 8, updateCorners);
    }

    public void setPosition(int x, int y, boolean updateCorners) {
        worldX = x;
        worldY = y;
        screenX = worldX >> 8;
        screenY = worldY >> 8;
        if (updateCorners) {
            updateCorners();
        }
    }

    public void moveBy(int dx, int dy, boolean updateCorners) {
        setPosition(worldX + dx, worldY + dy, updateCorners);
    }

    public void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
        // An arithmetic shift rounds toward negative infinity, so -1 in fixed point becomes -1,
        // not 0.
        this.velXTiles = this.velX >> 8;
        this.velYTiles = this.velY >> 8;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        rotationDeg = this.rotation >> 8;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        speedDeg = this.speed >> 8;
    }
    public void flip() {
        setFlipped(!flipped, PARSE_PHYSIC | ACCURATE | UPDATE_FRAME);
    }

    // setAnim / setFlipped 的标志位
    public static final int UPDATE_STATE = 0x0400;
    /**
     * This value covers two bits (0x3), so either one enables the physics handling.
     */
    public static final int PARSE_PHYSIC = 0x0003;
    public static final int UPDATE_FRAME = 0x0008;
    public static final int ACCURATE = 0x0004;
}
