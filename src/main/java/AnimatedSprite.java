/*
 * Plays one animation of a SpriteData and tracks the sprite's position, speed and collision
 * rectangles. setAnimation loads an animation record and, if asked, its physics values;
 * advanceFrame counts ticks; drawCurrentFrame and updateCorners read the current frame. Positions
 * and speeds are fixed-point values with 8 fractional bits, and each setter also refreshes the
 * matching integer copy (value >> 8). Call setSprite before setAnimation, and setAnimation before
 * drawing or advancing, because those methods read frameBytes.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
    
    SpriteData sprite;
    
    /**
     * Animation record: byte 0 selects a group of four entries in sprite.offsets, then each frame
     * has a (frameId, interval) byte pair starting at index 1.
     */
    byte[] frameBytes;
    int direction;
    int frameLength;
    int frameNo;
    int tickInFrame;
    boolean finished;
    boolean flipped;

    int worldX, worldY, speedX, speedY;
    int velX, velY;

    //以下为上面各值右移 8 位后的整数部分
    int posX, posY;
    int horizontalOffset;
    int verticalOffset;
    int velXTiles, velYTiles;
    
    //两个矩形，各为 {x0, y0, x1, y1}
    short[] bounds = new short[4], params = new short[4];

    public AnimatedSprite() {
    }
    
    public void setSprite(SpriteData data) {
        this.sprite = data;
        GameScreen.loadIcon(sprite.imageIndex);
    }
    
    public void setAnimation(int newAnim, int flags) {
        if ((flags & UPDATE_STATE) != 0) {
            if (newAnim == direction) return;
        }
        
        direction = newAnim;
        frameBytes = sprite.animations[direction];
        finished = false;
        frameNo = 0;
        // Starting at -1 gives frame 0 one extra tick: with interval 2 it is drawn three times and
        // later frames twice.
        tickInFrame = -1;
        // Each frame takes two bytes after the header byte, so a 7-byte record gives (7 - 1) >> 1
        // = 3 frames.
        frameLength = frameBytes.length - 1 >> 1;

        // Each offsets group is four shorts: speed X, speed Y, velocity X, velocity Y.
        int offIndex = (frameBytes[0] & 0xff) << 2;
        if ((flags & PARSE_PHYSIC) != 0) {
            setSpeedX(sprite.offsets[offIndex]);
            setSpeedY(sprite.offsets[offIndex + 1]);
            setVelocity(sprite.offsets[offIndex + 2], sprite.offsets[offIndex + 3]);
        }
        if ((flags & (UPDATE_FRAME | ACCURATE)) != 0) {
            updateCorners();
        }
        if (flipped) {
            // The flip is already set, so clearing UPDATE_STATE lets setFlipped go on. Only the
            // physics part runs, negating the horizontal values just loaded; updateCorners has
            // already mirrored the rectangles.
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
            short tmp = bounds[0];
            // Mirrors around posX: x' = 2 * posX - x, with x0 and x1 swapped. For posX 100 and x
            // 90..120, the result is 80..110.
            bounds[0] = (short) ((posX << 1) - bounds[2]);
            bounds[2] = (short) ((posX << 1) - tmp);
            tmp = params[0];
            params[0] = (short) ((posX << 1) - params[2]);
            params[2] = (short) ((posX << 1) - tmp);
        }
        if ((flags & PARSE_PHYSIC) != 0) {
            horizontalOffset = -horizontalOffset;
            speedX = -speedX;
            velXTiles = -velXTiles;
            velX = -velX;
        }
    }
    
    public void drawCurrentFrame(Graphics graphics, int x, int y) {
        int frameId = frameBytes[(frameNo << 1) + 1] & 0xff;
        sprite.drawFrame(graphics, frameId, x, y, flipped);
    }
    
    public void draw(Graphics graphics, int animId, int x, int y) {
        // The current frameNo is used with another animation, so animId must have at least frameNo
        // + 1 frames.
        int frameId = sprite.animations[animId][(frameNo << 1) + 1] & 0xff;
        sprite.drawFrame(graphics, frameId, x, y, flipped);
    }

    public void advanceFrame() {
        // The interval is read from the frame that is showing before it advances. When frameNo
        // wraps to 0, finished is set and the animation keeps looping.
        int interval = frameBytes[(frameNo << 1) + 2] & 0xff;
        tickInFrame++;
        if (tickInFrame >= interval) {
            frameNo++;
            if (frameNo >= frameLength) {
                frameNo = 0;
                finished = true;
            }
            tickInFrame = 0;
        }
    }

    public void drawAndAdvance(Graphics graphics, int offX, int offY) {
        drawCurrentFrame(graphics, posX + offX, posY + offY);
        advanceFrame();
        // Rectangles are rebuilt after advancing, so they match the frame that the next call will
        // draw.
        updateCorners();
    }

    public void updateCorners() {
        int frameId = frameBytes[(frameNo << 1) + 1] & 0xff;
        // Frame header bytes 0 and 1 each select a 4-byte rectangle in partData, one for bounds
        // and one for params.
        int offX = (sprite.frames[frameId][0] & 0xff) << 2;
        int offY = (sprite.frames[frameId][1] & 0xff) << 2;
        boolean right = true;
        final byte[] partData = sprite.partData;
        //偶数下标为 x，奇数下标为 y；翻转时 x 方向镜像
        for (int i = 0; i < 4; i++, right = !right) {
            int pos = right ? posX : posY;
            if (right && flipped) {
                // For a flipped sprite, x0 takes entry 2 and x1 takes entry 0, negated, so the
                // rectangle stays ordered after mirroring.
                bounds[i] = (short) (pos - partData[offX + 2 - i]);
                params[i] = (short) (pos - partData[offY + 2 - i]);
            } else {
                bounds[i] = (short) (pos + partData[offX + i]);
                params[i] = (short) (pos + partData[offY + i]);
            }
        }
    }

    public void setPosition(int x, int y, boolean updateCorners) {
        // Whole units are shifted into the 8-bit fixed-point form, so 3 becomes 768.
        setFixedPosition(x << 8, y << 8, updateCorners);
    }

    public void setFixedPosition(int x, int y, boolean updateCorners) {
        worldX = x;
        worldY = y;
        posX = worldX >> 8;
        posY = worldY >> 8;
        if (updateCorners) {
            updateCorners();
        }
    }

    public void moveBy(int dx, int dy, boolean updateCorners) {
        setFixedPosition(worldX + dx, worldY + dy, updateCorners);
    }

    public void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
        this.velXTiles = this.velX >> 8;
        this.velYTiles = this.velY >> 8;
    }

    public void setSpeedX(int speedX) {
        this.speedX = speedX;
        horizontalOffset = this.speedX >> 8;
    }

    public void setSpeedY(int speedY) {
        this.speedY = speedY;
        verticalOffset = this.speedY >> 8;
    }
    public void toggleFlip() {
        setFlipped(!flipped, PARSE_PHYSIC | ACCURATE | UPDATE_FRAME);
    }

    // setAnim / setFlipped 的标志位
    public static final int UPDATE_STATE = 0x0400;
    public static final int PARSE_PHYSIC = 0x0003;
    public static final int UPDATE_FRAME = 0x0008;
    public static final int ACCURATE = 0x0004;
}
