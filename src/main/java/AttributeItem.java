import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *装备列表项：左侧图标 + 名称文本
 *textMode 为 true 时按父类方式绘制
 */
public class AttributeItem extends TextBox {
    //包含图标信息的精灵
    SpriteData spriteData;
    //文本标题用的小字体
    Font labelFont;
    //行高
    int itemHeight;
    //是否按父类方式绘制（同TextBox的）
    boolean textMode;
    public int[][] slotValues = new int[8][3];
    //宽高缓存
    private final static int ARG_X = 0;
    private final static int ARG_Y = 1;
    private final static int ARG_W = 2;
    private final static int ARG_H = 3;
    private final static int ARG_ORGX = 4;
    private final static int ARG_ORGY = 5;
    private static int[] layoutBuf;
    private static int[] drawBuf;

    private static String[] labelTexts;
    
    static {
        Static.regClass(10);
        cinitclone();
    }
    
    public AttributeItem(int width, SpriteData spriteData, Font smallFont, Font font) {
        super(width, 2, font);
        this.spriteData = spriteData;
        this.labelFont = smallFont;

        setSeparator('\n');

        // The row height never drops below 30 pixels; with baseHeight 20 it is 30, with 40 it is
        // 44.
        this.itemHeight = Math.max(30, baseHeight + 4);
        // Writes into the shared static buffer, so every instance overwrites the value left by the
        // previous one.
        layoutBuf[ARG_H] = itemHeight;
        
        expanded = false;
    }

    public void addEntry(int offset, int count) {
        //offset 为 0 时显示空槽位标签，否则显示物品名称与描述
        int lblId = addText(offset == 0 ? labelTexts[rowCount]
                : (GameScreen.itemName(offset) + "\n" + GameScreen.statText(offset)));
        // Column 0 holds the offset and column 1 the count; paintItem reads them back by those
        // indices.
        setCell(lblId, 0, offset);
        setCell(lblId, 1, count);
    }

    protected void layoutArgs(Graphics graphics) {
        if (scrollable == 0) return;
        
        // Returns early while scrollable is 0, leaving the buffer as the last paint left it.
        layoutBuf[ARG_X] = boxX + boxWidth - stripWidth;
        layoutBuf[ARG_Y] = boxY;
        layoutBuf[ARG_W] = stripWidth;
        layoutBuf[ARG_H] = boxHeight;
        layoutBuf[ARG_ORGX] = 0;
        // The origin sits 8 pixels above the bottom of the panel.
        layoutBuf[ARG_ORGY] = boxHeight - 8;
    

        //按当前位置比例下移
        layoutBuf[ARG_Y] += scrollY * layoutBuf[ARG_H] / contentHeight;

    }
    
    protected void paintItem(int index, Graphics graphics, int x, int y, int width, boolean highlight, boolean left) {
        if (textMode) {
            super.paintItem(index, graphics, x, y, width, highlight, left);
            return;
        }
        // Offset 0 marks an empty slot, so no count is drawn for it.
        int offset = getCell(index, 0);
        layoutBuf[ARG_X] = x;
        layoutBuf[ARG_Y] = y + 6;
        layoutBuf[ARG_W] = rows[index][1];
        layoutBuf[ARG_H] = itemHeight - 2;
        layoutBuf[ARG_ORGX] = 0;
        layoutBuf[ARG_ORGY] = 0;

        if (highlight) {
            graphics.setColor(0xe6b83c);
            graphics.fillRoundRect(layoutBuf[ARG_X] + layoutBuf[ARG_H], layoutBuf[ARG_Y] + layoutBuf[ARG_H] - 6 - MainCanvas.font.getHeight(), layoutBuf[ARG_W] - 10, MainCanvas.font.getHeight() + 2, 6, 6);
        }

        //分割线
        graphics.setColor(0xb37521);
        graphics.drawLine(layoutBuf[ARG_X] + layoutBuf[ARG_H], layoutBuf[ARG_Y] + layoutBuf[ARG_H] - 3,
                layoutBuf[ARG_X] + layoutBuf[ARG_W] + 10, layoutBuf[ARG_Y] + layoutBuf[ARG_H] - 3);

        //图标
        System.arraycopy(layoutBuf, ARG_X, drawBuf, 0, 6); //drawAligned会改
        spriteData.drawAnim(graphics, 0, layoutBuf[ARG_X], layoutBuf[ARG_Y] + 23, false);

        // A negative table entry means the item has no overlay icon, so only the base sprite is
        // drawn.
        if (ItemData.table[offset + 8] >= 0) {
            // Makes the icon box square, using the row height for both sides.
            layoutBuf[ARG_W] = layoutBuf[ARG_H];
            GameScreen.selectSprite.drawAligned(graphics, ItemData.table[offset + 8], layoutBuf, Graphics.HCENTER | Graphics.VCENTER, null);
        } 
        
        char[] row = rows[index];
        // Slot 3 of the row picks a pair of character offsets that bound the item's name.
        char pair = row[3];

        final int space = 30;
        //文本起点
        int textX = drawBuf[0] + space;
        // 物品名字
        graphics.setColor(0x431400);
        graphics.drawChars(row, charOffsets[pair], charOffsets[pair + 1], textX, drawBuf[1] + drawBuf[3] - 5,
                Graphics.BOTTOM | Graphics.LEFT);

        if (offset != 0) {
            int count = getCell(index, 1);
            if (count > 0) {
                graphics.setColor(0x431400);
                graphics.drawString("X" + count, MainCanvas.screenWidth - 5,
                        drawBuf[1] + drawBuf[3] - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
    
    //textMode 时正常，否则使用固定尺寸
    protected void setRowHeight(int index) {
        if (textMode) {
            super.setRowHeight(index);
        } else {
            // Outside textMode, rows always use the fixed row height, stored as a char in slot 0 of
            // the row.
            rows[index][0] = (char) itemHeight;
        }
    }
    
    /**
     * Recreates the static buffers; clears() nulls them, so this must run again before any
     * instance is built or painted.
     */
    public static void cinitclone() {
        layoutBuf = new int[6];
        drawBuf = new int[6];
        labelTexts = new String[] {
            "Ca\u0301nh tay:--",
            "Gia\u0301p:--",
            "G\u0103\u0301n k\u00ea\u0301t:--",
        };
    }
    public static void clears() {
        labelTexts = null;
        layoutBuf = drawBuf = null;
    }

}
