/*
 * Loads frame and animation data for one image and draws it part by part. load reads, in this
 * order: image index, 4-byte regions (source x, y, width, height in the image), frames, partData
 * rectangles, animation records and offsets shorts. Each frame is two header bytes followed by
 * 4-byte parts: a little-endian region id with two transform bits, then a signed dx and dy.
 * drawAligned measures an animation's first frame with computeBounds and places it with alignRect.
 * These share static scratch arrays, which exist only between cinitclone and clears.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 由图块拼成的帧与动画数据
 */
public class SpriteData {

    int imageIndex;    //对应的Image索引

    byte[] pixelData;
    int frameCount;
    byte[][] frames;
    byte[] partData;
    int animCount;
    byte[][] animations;
    short[] offsets;

    protected static int[] tmpBounds;
    protected static int[] tmpPos;
    protected static int[] tmpBox;

    protected static int[] tmpA, tmpB;

    static {
        Static.regClass(8);
        cinitclone();
    }
    
    public SpriteData() {
    }

    public void load(DataInputStream input) throws IOException {
        imageIndex = input.readShort();

        // pixelData
        pixelData = new byte[input.readShort() << 2];
        // A negative count from readShort makes the array size negative, and the allocation
        // throws.
        input.readFully(pixelData);

        //frameData
        frameCount = input.readShort();
        frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // The byte counts the parts; each part is 4 bytes, plus the 2 header bytes that
            // AnimatedSprite.updateCorners uses.
            int matCount = (input.readByte() & 0xff) << 2;
            frames[i] = new byte[2 + matCount];
            input.readFully(frames[i]);
        }

        //partData
        partData = new byte[(input.readByte() & 0xff) << 2];
        input.readFully(partData);

        //animations
        animCount = input.readShort();
        animations = new byte[animCount][];
        for (int i = 0; i < animCount; i++) {
            // An animation with n frames is 2n bytes plus its leading offsets-group byte.
            int duration = (input.readByte() & 0xff) << 1;
            animations[i] = new byte[duration + 1];
            input.readFully(animations[i]);
        }

        //offset
        offsets = new short[(input.readByte() & 0xff) << 2];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = input.readShort();
        }

    }

    public void drawFrame(Graphics graphics, int frameId, int x, int y, boolean flipped) {
        Image image = GameScreen.iconImages[imageIndex];
        byte[] frame = frames[frameId];
        int count = frame.length;
        for (int i = 2; i < count; i += 4) {
            // The low 14 bits select a region, and bits 0x8000 and 0x4000 add mirror transforms.
            int selMatId = frame[i] & 0xff | (frame[i + 1] & 0xff) << 8;
            int transform = 0;
            if ((selMatId & 0x8000) != 0) transform |= Sprite.TRANS_MIRROR;
            if ((selMatId & 0x4000) != 0) transform |= Sprite.TRANS_MIRROR_ROT180;

            //取得图像的左上角坐标和图像的宽度、高度偏移
            int offset = (selMatId & 0x3fff) << 2;
            int rv1 = pixelData[offset] & 0xff;
            int rv2 = pixelData[offset + 1] & 0xff;
            int rv3 = pixelData[offset + 2] & 0xff;
            int rv4 = pixelData[offset + 3] & 0xff;

            int dx = frame[i + 2];
            final int dy = frame[i + 3];
            if (flipped) {
                transform ^= Sprite.TRANS_MIRROR;
                // A flipped part is mirrored about x: dx 4 with width 10 becomes -14, so it covers
                // -14..-4 instead of 4..14.
                dx = -dx - rv3;
            }

            graphics.drawRegion(image, rv1, rv2, rv3, rv4,
                    transform, dx + x, dy + y, Graphics.TOP | Graphics.LEFT);
        }
    }

    //绘制动画的第一帧
    public void drawAnim(Graphics graphics, int animId, int x, int y, boolean flipped) {
        drawFrame(graphics, animations[animId][1] & 0xff, x, y, flipped);
    }

    //计算动画第一帧的包围盒 {x, y, w, h}
    protected void computeBounds(int[] bounds, int animId) {
        if (animId == -1) {
            bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
        } else {
            bounds[0] = 0;
            bounds[2] = -1;
            byte[] frame = frames[(animations[animId][1] & 0xff)];
            final int count = frame.length;
            for (int i = 2; i < count; i += 4) {
                int selMatId = frame[i] & 0xff | (frame[i + 1] & 0xff) << 8;
                int offset = (selMatId & 0x3fff) << 2;
                // tmpB holds the part as corners {x0, y0, x1, y1} built from its offset and region
                // size.
                tmpB[0] = frame[i + 2];
                tmpB[1] = frame[i + 3];
                tmpB[2] = (pixelData[offset + 2] & 0xff) + tmpB[0];
                tmpB[3] = (pixelData[offset + 3] & 0xff) + tmpB[1];
                MathUtil.unionRect(bounds, tmpB);
            }
            // Corner form is turned into {x, y, w, h} by subtracting the start from the end.
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
        }
    }
    
    /**
     * 按指定对齐方式在目标区域内绘制
     * @param box 需要对齐的区域
     * @param outAligned 对齐后的实际X，Y，宽，高（可选）
     */
    public void drawAligned(Graphics graphics, int animId, int[] box, int align, int[] outAligned) {
        //计算action实际尺寸
        computeBounds(tmpBounds, animId);
        // Slots 4 and 5 of box are overwritten with the content size, so box needs at least six
        // entries.
        box[4] = tmpBounds[2];
        box[5] = tmpBounds[3];
        alignRect(box, tmpPos, align);
        
        // Subtracting the bounds origin puts the content's top-left edge at the aligned point
        // instead of the frame origin.
        tmpPos[0] -= tmpBounds[0];
        tmpPos[1] -= tmpBounds[1];
        if (animId != -1) drawAnim(graphics, animId, tmpPos[0], tmpPos[1], false);
        
        if (outAligned != null) {
            System.arraycopy(tmpPos, 0, outAligned, 0, 4);
        }
    }

    public static void alignRect(int[] targetRect, int[] srcRect, int align) {
        System.arraycopy(targetRect, 0, srcRect, 0, 4);
        // A size of 0 or less in slot 4 or 5 keeps the target's own width or height.
        if (targetRect[4] > 0) srcRect[2] = targetRect[4];
        if (targetRect[5] > 0) srcRect[3] = targetRect[5];
        // Shift binds lower than minus, so this is (w - cw) >> 1: a 40-wide target and 10-wide
        // content give +15.
        if ((align & Graphics.HCENTER) != 0) srcRect[0] += targetRect[2] - srcRect[2] >> 1;
        else if ((align & Graphics.RIGHT) != 0) srcRect[0] += targetRect[2] - srcRect[2];
        if ((align & Graphics.VCENTER) != 0) srcRect[1] += targetRect[3] - srcRect[3] >> 1;
        else if ((align & Graphics.BOTTOM) != 0) srcRect[1] += targetRect[3] - srcRect[3];
    }

    public static void cinitclone() {
        // All instances share these buffers, so calls that use them must not overlap.
        tmpBounds = new int[8 << 2];
        tmpPos = new int[4];
        tmpBox = new int[6];
        tmpA = new int[4];
        tmpB = new int[4];
    }
    
    public static void clears() {
        tmpBounds = null;
        tmpPos = tmpBox = null;
        tmpA = tmpB = null;
    }
}
