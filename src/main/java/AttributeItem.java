import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *装备列表项：左侧图标 + 名称文本
 *compact 为 true 时按父类方式绘制
 */
public class AttributeItem extends TextBox {
    //包含图标信息的精灵
    SpriteData spriteData;
    //文本标题用的小字体
    Font labelFont;
    //格子宽度
    int itemWidth;
    //是否紧凑（同ListItem的）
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

        // The cell width never drops below 30 pixels; with baseWidth 20 it is 30, with 40 it is
        // 44.
        this.itemWidth = Math.max(30, baseWidth + 4);
        // Writes into the shared static buffer, so every instance overwrites the value left by the
        // previous one.
        layoutBuf[ARG_H] = itemWidth;
        
        expanded = false;
    }

    public void addEntry(int subtype, int value) {
        //subtype 为 0 时显示空槽位标签，否则显示物品名称与描述
        int lblId = addText(subtype == 0 ? labelTexts[labelSlot]
                : (GameScreen.itemName(subtype) + "\n" + GameScreen.statText(subtype)));
        // Column 0 holds the subtype and column 1 the count; paintItem reads them back by those
        // indices.
        setCell(lblId, ARG_X, subtype);
        setCell(lblId, ARG_Y, value);
    }

    protected void layoutArgs(Graphics graphics) {
        if (popupHasIcons == 0) return;
        
        // Returns early while popupHasIcons is 0, leaving the buffer as the last paint left it.
        layoutBuf[ARG_X] = yudiMode + confirmAccess - rowWidth;
        layoutBuf[ARG_Y] = soundOff;
        layoutBuf[ARG_W] = rowWidth;
        layoutBuf[ARG_H] = panelHeight;
        layoutBuf[ARG_ORGX] = 0;
        // The origin sits 8 pixels above the bottom of the panel.
        layoutBuf[ARG_ORGY] = panelHeight - 8;
    

        //按当前位置比例下移
        layoutBuf[ARG_Y] += trpPanelWidth * layoutBuf[ARG_H] / popupMode;

    }
    
    protected void paintItem(int index, Graphics graphics, int x, int y, int width, boolean highlight, boolean left) {
        if (textMode) {
            super.paintItem(index, graphics, x, y, width, highlight, left);
            return;
        }
        // Subtype 0 marks an empty slot, so no count is drawn for it.
        int subtype = getCell(index, 0);
        layoutBuf[ARG_X] = x;
        layoutBuf[ARG_Y] = y + 6;
        layoutBuf[ARG_W] = hintTexts[index][1];
        layoutBuf[ARG_H] = itemWidth - 2;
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
        if (ItemData.table[subtype + 8] >= 0) {
            // Makes the icon box square, using the cell width for both sides.
            layoutBuf[ARG_W] = layoutBuf[ARG_H];
            GameScreen.selectSprite.drawAligned(graphics, ItemData.table[subtype + 8], layoutBuf, Graphics.HCENTER | Graphics.VCENTER, null);
        } 
        
        char[] hint = hintTexts[index];
        // Slot 3 of the hint row picks a pair of character offsets that bound the item's name.
        char hintCount = hint[3];

        final int space = 30;
        //文本起点
        int labelIndex = drawBuf[0] + space;
        // 物品名字
        graphics.setColor(0x431400);
        graphics.drawChars(hint, charOffsets[hintCount], charOffsets[hintCount + 1], labelIndex, drawBuf[1] + drawBuf[3] - 5,
                Graphics.BOTTOM | Graphics.LEFT);

        if (subtype != 0) {
            int count = getCell(index, 1);
            if (count > 0) {
                graphics.setColor(0x431400);
                graphics.drawString("X" + count, MainCanvas.screenWidth - 5,
                        drawBuf[1] + drawBuf[3] - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
    
    //紧凑时正常，否则使用固定尺寸
    protected void setCellWidth(int index) {
        if (textMode) {
            super.setCellWidth(index);
        } else {
            // Non-compact rows always use the fixed cell width, stored as a char in slot 0 of the
            // hint row.
            hintTexts[index][0] = (char) itemWidth;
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
