/*
 * Wraps strings into rows of lines that fit the box width. Each line is kept as a (start, length)
 * pair in charOffsets, pointing into the row's own char array. Alongside the rows it keeps integer
 * cells per row, a cursor, and a pixel scroll offset that is clamped to the content height. Call
 * setBounds before adding text, because the wrap width is read when the text is added. paint then
 * draws only the rows that overlap the box.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of wrapped text rows inside a box; AttributeItem draws its rows as item cells.
 * Each row is a char array: [0] height px, [1] width px, [2] line count, [3] index of its first
 * (start, length) pair in charOffsets, text from [4].
 */
public class TextBox {
    Font font;
    // Rows, header then text
    char[][] rows;
    // Line pairs (start, length) into the row arrays
    int[] charOffsets;
    /**
     * This counts the ints used in charOffsets, two for each line.
     */
    int offsetCount;
    /**
     * rows and cells hold at most capacity rows; only charOffsets grows.
     */
    int[][] cells;
    // Row count
    int rowCount;
    /**
     * This is the font height plus 2 px. A row's height is its line count times this value.
     */
    int lineHeight;
    int baseHeight;
    boolean expanded;
    char separator;
    // Box x, y, width, height
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    // Strip at the right of the box, outside the rows
    int stripWidth;
    // Scroll offset px
    int scrollY;
    // Content height px
    int contentHeight;
    // 1 while the content is taller than the box
    int scrollable;
    int cursor;
    int variant;
    boolean autoScroll;
    // Page step of advance()
    int pageStep;
    int align;

    public TextBox(int capacity, int cellsPerRow, Font font) {
        this.font = font;
        lineHeight = font.getHeight() + 2;
        baseHeight = lineHeight;
        rows = new char[capacity][];
        // Four ints per row leave room for two lines per row before the array has to grow.
        charOffsets = new int[capacity * 4];
        cells = new int[capacity][cellsPerRow];
        expanded = true;
        separator = '\n';
        cursor = -1;
        autoScroll = true;
        pageStep = lineHeight;
        align = Graphics.TOP | Graphics.LEFT;
    }

    public void setSeparator(char separator) {
        this.separator = separator;
    }

    public void setAnchor(int anchor) {
        align = anchor;
    }

    public void setBounds(int x, int y, int width, int height, int strip) {
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        stripWidth = strip;
    }

    public void setRect(int[] rect, int strip) {
        setBounds(rect[0], rect[1], rect[2], rect[3], strip);
    }

    //清空所有行，保留光标
    public void clear() {
        // Rows and cells are not freed here; the next addText overwrites them from index 0.
        rowCount = 0;
        offsetCount = 0;
        contentHeight = 0;
        scrollable = 0;
        scrollY = 0;
    }

    public int setText(String text) {
        return addText(text);
    }

    //按分隔符和行宽折行，追加一行
    public int addText(String text) {
        int index = rowCount;
        int length = text.length();
        char[] row = new char[length + 4];
        text.getChars(0, length, row, 4);
        // The width is fixed into the row now, so a later setBounds does not rewrap text that is
        // already added.
        int width = boxWidth - stripWidth;
        row[1] = (char) width;
        row[3] = (char) offsetCount;
        int lines = 0;
        int start = 4;
        int lineWidth = 0;
        int lastSpace = -1;
        // Example, with width 30 and every char 6 px wide: "ab cd ef" overflows at the second
        // space and breaks after it. The lines are then "ab cd" and "ef", and that space belongs
        // to neither line.
        for (int i = 4; i < row.length; i++) {
            char c = row[i];
            if (c == separator || c == '\n') {
                addLine(start, i - start);
                lines++;
                start = i + 1;
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += font.charWidth(c);
            // The i > start test keeps at least one char on each line, so a char wider than the
            // box still gets a line of its own.
            if (lineWidth > width && i > start) {
                // Breaks after the last space of the line, or before this char when there is none.
                if (lastSpace > start) {
                    addLine(start, lastSpace - start);
                    start = lastSpace + 1;
                } else {
                    addLine(start, i - start);
                    start = i;
                }
                lines++;
                // This re-measures the chars carried onto the new line, up to and including i, so
                // a word moved down keeps its width.
                lineWidth = font.charsWidth(row, start, i + 1 - start);
                lastSpace = -1;
            }
        }
        // An empty string still gets one line of length 0. Text that ends with a separator gets no
        // empty last line.
        if (start < row.length || lines == 0) {
            addLine(start, row.length - start);
            lines++;
        }
        row[2] = (char) lines;
        rows[index] = row;
        setRowHeight(index);
        rowCount++;
        contentHeight += row[0];
        scrollable = contentHeight > boxHeight ? 1 : 0;
        return index;
    }

    private void addLine(int start, int length) {
        if (offsetCount + 2 > charOffsets.length) {
            // This doubles the array plus 2 ints, copying only the pairs already in use.
            int[] grown = new int[charOffsets.length * 2 + 2];
            System.arraycopy(charOffsets, 0, grown, 0, offsetCount);
            charOffsets = grown;
        }
        charOffsets[offsetCount++] = start;
        charOffsets[offsetCount++] = length;
    }

    //行高 = 行数 * 行距
    protected void setRowHeight(int index) {
        rows[index][0] = (char) (rows[index][2] * lineHeight);
    }

    /**
     * layout recomputes the heights through setRowHeight, which a subclass can override, then
     * clamps the scroll again.
     */
    public void layout() {
        contentHeight = 0;
        for (int i = 0; i < rowCount; i++) {
            setRowHeight(i);
            contentHeight += rows[i][0];
        }
        scrollable = contentHeight > boxHeight ? 1 : 0;
        scrollTo(scrollY);
    }

    public void setCell(int row, int column, int value) {
        cells[row][column] = value;
    }

    public int getCell(int row, int column) {
        return cells[row][column];
    }

    public int getSelected() {
        return cursor;
    }

    public int selectedValue(int column) {
        return cursor < 0 ? -1 : getCell(cursor, column);
    }

    //选中并滚动到可见
    public void select(int index) {
        // This clamps the index. With 5 rows, 9 becomes 4 and -3 becomes 0; an empty box gives -1
        // and no scroll. It then scrolls as little as needed to show the whole row.
        if (index >= rowCount) {
            index = rowCount - 1;
        }
        if (index < 0) {
            index = rowCount > 0 ? 0 : -1;
        }
        cursor = index;
        if (index < 0) return;
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += rows[i][0];
        }
        if (top < scrollY) {
            scrollTo(top);
        } else if (top + rows[index][0] > scrollY + boxHeight) {
            scrollTo(top + rows[index][0] - boxHeight);
        }
    }

    public void moveSelection(int delta) {
        select(cursor + delta);
    }

    public void scroll(int dy) {
        scrollTo(scrollY + dy);
    }

    public void scrollTo(int y) {
        // When the content fits the box, the upper limit is negative and the max makes it 0. For
        // example, content 50 in a box of 80 always gives 0.
        scrollY = Math.max(0, Math.min(y, contentHeight - boxHeight));
    }

    public void advance(int pages) {
        scroll(pages * pageStep);
    }

    //最后一行已可见
    public boolean isComplete() {
        // This is also true when all the content fits inside the box.
        return scrollY >= contentHeight - boxHeight;
    }

    public int hitTest(int x, int y) {
        // x and y are in screen pixels, and the strip does not count as part of the box. A point
        // below the last row gives -1.
        if (x < boxX || x >= boxX + boxWidth - stripWidth || y < boxY || y >= boxY + boxHeight) {
            return -1;
        }
        int bottom = boxY - scrollY;
        for (int i = 0; i < rowCount; i++) {
            bottom += rows[i][0];
            if (y < bottom) return i;
        }
        return -1;
    }

    public void paint(Graphics graphics, boolean left) {
        // The clip stays set after paint returns, so the caller has to reset it.
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        int width = boxWidth - stripWidth;
        int y = boxY - scrollY;
        for (int i = 0; i < rowCount; i++) {
            int height = rows[i][0];
            if (y + height > boxY && y < boxY + boxHeight) {
                paintItem(i, graphics, boxX, y, width, i == cursor, left);
            }
            y += height;
        }
        layoutArgs(graphics);
    }

    //逐行绘制；left 为 true 时左对齐
    protected void paintItem(int index, Graphics graphics, int x, int y, int width, boolean highlight, boolean left) {
        char[] row = rows[index];
        // left overrides the anchor set by setAnchor. For HCENTER or RIGHT, x moves to the middle
        // or the right edge of the text width.
        int anchor = left ? Graphics.TOP | Graphics.LEFT : align;
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        int pair = row[3];
        for (int line = 0; line < row[2]; line++, pair += 2) {
            // Each line sits 1 px below its slot, and the slots are lineHeight apart.
            graphics.drawChars(row, charOffsets[pair], charOffsets[pair + 1], x, y + line * lineHeight + 1, anchor);
        }
    }

    protected void layoutArgs(Graphics graphics) {
    }
}
