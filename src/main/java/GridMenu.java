/*
 * A grid menu of text labels or icons, drawn inside a panel with an optional header wrapped from a
 * title. A static field holds the one active menu: activate makes a menu active and may centre and
 * show it. While a menu is active, drawMenu outlines its selected cell, and the highlight for
 * labels is drawn in any case. handleKey moves the selection and scrolls a window of rows visible
 * rows across totalRows rows. It reports a confirmed choice, or a move off the left or right edge,
 * to GameMidlet.canvas through onMenuAction. Cell and header heights follow GameScreen.gameState,
 * and animate scrolls a clipped menu pixel by pixel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridMenu {
    public String[] labels;
    public String[] hints;
    public Image[] images;

    public int originX;
    public int originY;

    public int rows;
    public int cols;
    public int cellWidth;
    public int cellHeight;

    /**
     * Index of the highlighted item, where -1 means nothing is chosen.
     */
    int selected;
    /**
     * First grid row shown; totalRows is the item count divided by cols, rounded up.
     */
    int scrollRow;
    int totalRows;

    public boolean keysEnabled;
    public boolean showBorder;
    public String[] header;
    public boolean clipping;

    /**
     * Pixel shift within the top visible row, advanced by animate and subtracted from every cell's
     * y.
     */
    int scrollOffset;
    public int itemCount;
    /**
     * Frame counter that climbs by 70 per draw and resets after 10000; it drives the pulsing
     * highlight colour.
     */
    int animTick;

    /**
     * Only the menu stored here draws its selection outline, and isActive compares against it.
     */
    static GridMenu active;

    public byte textAlign;
    int textColor;

    boolean visible;
    /**
     * When set, moving past the top or bottom stops, and moving past the left or right edge
     * notifies the canvas instead of jumping to the opposite end.
     */
    boolean wrap;
    int padding;

    /**
     * Optional fixed screen rectangles set by setBounds; drawMenu indexes them by row, not by
     * item.
     */
    int[] xs;
    int[] ys;
    int[] widths;
    int[] heights;
    boolean pulse;
    boolean autoCenter;

    /**
     * Per-icon grade, mapped by gradeColor to the colour of a small marker drawn on the icon.
     */
    public byte[] grades;

    boolean showOnActivate;

    /**
     * Builds a text menu; autoShow decides whether activate() centres and shows it, and with
     * selectFirst false the selection stays at -1 so getSelected() reports nothing chosen.
     */
    public GridMenu(String title, String[] labels, int x, int y, int rows, int cols, int cellW, boolean autoShow,
            boolean selectFirst) {
        selected = -1;
        keysEnabled = true;
        showBorder = true;
        header = null;
        textColor = 7500402;
        padding = 2;
        autoCenter = true;

        this.labels = labels;
        int itemCount = 0;
        if (this.labels != null) {
            itemCount = this.labels.length;
            // A title equal to this one exact string fixes the item count at 14 whatever the label
            // count is.
            if (title != null && title.equals("\u9009\u62e9\u573a\u666f")) {
                itemCount = 14;
            }
        }

        setup(itemCount, x, y, rows, cols);
        // Must come after setup, which resets cellWidth to 35.
        cellWidth = cellW;
        if (title != null) {
            // The header is wrapped to the full menu width, cellWidth × cols + 8.
            header = GameScreen.wrapText(title, getTotalWidth());
        }

        reset();
        showOnActivate = autoShow;
        if (!selectFirst) {
            selected = -1;
        }
        activate();
    }

    /**
     * Icon menus have no title and are always marked showOnActivate, yet stay hidden until
     * activate() runs.
     */
    public GridMenu(Image[] icons, int x, int y, int rows, int cols) {
        selected = -1;
        keysEnabled = true;
        showBorder = true;
        header = null;
        textColor = 7500402;
        padding = 2;
        autoCenter = true;

        images = icons;
        // icons must be non-null, since its length sets the item count.
        setup(images.length, x, y, rows, cols);
        showOnActivate = true;
    }

    public final void centerHorizontally() {
        // With the default 176-pixel screen, 4 columns of 35 pixels give a total width of 148, so
        // originX becomes 14.
        originX = (GameCanvas.screenWidth - getTotalWidth()) / 2;
    }

    public final void centerVertically() {
        originY = (GameCanvas.screenHeight - getTotalHeight()) / 2;
    }

    public final void setBounds(int[] xBounds, int[] yBounds, int[] widths, int[] heights) {
        xs = xBounds;
        ys = yBounds;
        this.widths = widths;
        this.heights = heights;
    }

    private int getTotalWidth() {
        return cellWidth * cols + 8;
    }

    private int getTotalHeight() {
        int headerHeight = 0;
        if (header != null) {
            int headerLines = header.length;
            // Header lines take 26 pixels each in gameState 101 and 16 otherwise, matching the
            // cell height chosen in setup.
            headerHeight = headerLines * (GameScreen.gameState == 101 ? 26 : 16);
        }

        return cellHeight * rows + headerHeight + 16;
    }

    private void setup(int itemCount, int x, int y, int rows, int cols) {
        originX = x;
        originY = y;
        this.rows = rows;
        this.cols = cols;
        cellWidth = 35;
        cellHeight = GameScreen.gameState == 101 ? 26 : 20;
        this.itemCount = itemCount;
        // This is the item count divided by cols and rounded up, so 7 items in 3 columns give 2
        // and then 3 rows; cols must be non-zero.
        totalRows = itemCount / this.cols;
        if (totalRows * this.cols < itemCount) {
            totalRows++;
        }
    }

    public final void reset() {
        scrollRow = 0;
        selected = 0;
    }

    /**
     * Hands a selection (code 0 with the chosen index) or a move off the grid (code -1 or -2) to
     * the canvas, which receives this menu too.
     */
    private void notifyCanvas(int code, int choice) {
        GameMidlet.canvas.onMenuAction(this, code, choice);
    }

    public final void activate() {
        active = this;
        if (showOnActivate) {
            if (autoCenter) {
                centerHorizontally();
            }
            setVisible(true);
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isActive() {
        return active == this;
    }

    /**
     * Maps a grade to an RGB colour; grade 0 and any unknown grade give white, which drawMenu
     * treats as drawing no marker.
     */
    public static int gradeColor(int index) {
        switch (index) {
            case 0:
            default:
                return 16777215;
            case 1:
                return 3440418;
            case 2:
                return 255;
            case 3:
                return 16776960;
            case 4:
                return 12453639;
        }
    }

    public final void drawMenu(Graphics g) {
        if (!visible) {
            return;
        }

        // Drawing advances the animation, so the pulse speed follows the frame rate.
        animTick += 70;
        if (animTick > 10000) {
            animTick = 0;
        }

        int headerHeight = header == null ? 0 : header.length * 16 + 2;
        if (showBorder) {
            // Without rows, columns or labels the panel is 6 pixels taller than its cells instead
            // of 8.
            int extraPadding = (rows == 0 || cols == 0 || labels == null) ? 6 : 8;
            GameMidlet.canvas.drawPanel(g, originX - 1, originY - 1, cellWidth * cols + 14,
                    cellHeight * rows + extraPadding + headerHeight + 8, false);
        }

        if (header != null) {
            int lineCount = header.length;
            for (int line = 0; line < lineCount; line++) {
                // Each header line is drawn twice, first in black one pixel lower as a shadow and
                // then in textColor.
                g.setColor(0);
                g.drawString(header[line], originX + 8, originY + line * 16 + 5, Graphics.TOP | Graphics.LEFT);
                g.setColor(textColor);
                g.drawString(header[line], originX + 8, originY + line * 16 + 4, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (clipping) {
            g.setClip(originX + 3, originY + 3, getTotalWidth() - 6, getTotalHeight() - 6);
        }

        // Only the rows from scrollRow to scrollRow + rows - 1 are visited, and each item's index
        // is row × cols + col.
        for (int row = scrollRow; row < scrollRow + rows; row++) {
            for (int col = 0; col < cols; col++) {
                int cellX = originX + cellWidth * col + 0;
                int cellY = originY + cellHeight * (row - scrollRow) + 0;
                int index = row * cols + col;
                // Stays -1 when grades is null, which fails the colorValue > 0 test, so no marker
                // is drawn.
                int colorValue = -1;

                if (images != null && index < images.length) {
                    if (grades != null) {
                        colorValue = gradeColor(grades[index]);
                    }

                    // Without fixed bounds, cells are laid out on the grid with a dark backing
                    // rectangle and the icon centred in it.
                    if (xs == null) {
                        g.setColor(3473408);
                        g.fillRect(cellX + 0 + 7, cellY + headerHeight - scrollOffset + 8, cellWidth - padding,
                                cellHeight - padding);
                        if (images[index] != null) {
                            GameScreen.drawImage(g, images[index],
                                    cellX + 0 + (cellWidth - images[index].getWidth() - 1) / 2 + 7,
                                    cellY + headerHeight - scrollOffset
                                            + (cellHeight - images[index].getHeight() - 1) / 2 + 8);
                            g.setColor(colorValue);
                            if (colorValue > 0 && colorValue != 16777215) {
                                g.fillRect(cellX + 0 + 8 + (cellWidth - images[index].getWidth() - 1) / 2,
                                        cellY + headerHeight - scrollOffset + 10
                                                + (cellHeight - images[index].getHeight() - 1) / 2,
                                        3, 3);
                            }
                        }

                        if (selected == index && active == this) {
                            if (pulse) {
                                // Red and green both follow animTick % 255, so the outline cycles
                                // between black and yellow.
                                g.setColor(animTick % 255, animTick % 255, 0);
                            } else {
                                g.setColor(16776960);
                            }
                            g.drawRoundRect(cellX + 0 + 6, cellY + headerHeight - scrollOffset + 7, cellWidth - 1,
                                    cellHeight - 1, 3, 3);
                        }
                    } else {
                        // With fixed bounds, each visible row uses its own rectangle and no
                        // backing rectangle is drawn.
                        if (images[index] != null) {
                            GameScreen.drawImage(g, images[index],
                                    xs[row] + (widths[row] - images[index].getWidth() - 1) / 2 + 1,
                                    ys[row] + (heights[row] - images[index].getHeight()) / 2 + 1);
                            g.setColor(colorValue);
                            if (colorValue > 0 && colorValue != 16777215) {
                                g.fillRect(xs[row] + (widths[row] - images[index].getWidth() - 1) / 2 + 4,
                                        ys[row] + (heights[row] - images[index].getHeight()) / 2 + 6, 3, 3);
                            }
                        }

                        if (selected == index && active == this) {
                            if (pulse) {
                                g.setColor(animTick % 255, animTick % 255, 0);
                                g.drawRoundRect(xs[row] - 1, ys[row], widths[row] + 2, heights[row] + 2, 3, 3);
                            } else {
                                g.setColor(16776960);
                            }
                            g.drawRoundRect(xs[row], ys[row] + 1, widths[row], heights[row], 3, 3);
                        }
                    }
                }

                if (labels != null) {
                    int offsetX = 0;
                    g.setColor(16777215);
                    if (textAlign == 1 && index < labels.length) {
                        // Centre alignment places the label in the middle of the whole menu width,
                        // not within its own cell.
                        offsetX = (cellWidth * cols
                                - GameCanvas.defaultFont.stringWidth(labels[index])) / 2 - 5;
                    }

                    if (index < labels.length) {
                        // In gameState 104 labels sit 4 pixels higher, which suits the shorter
                        // cells used outside state 101.
                        if (GameScreen.gameState == 104) {
                            g.drawString(labels[index], cellX + 0 + offsetX + 8,
                                    cellY + headerHeight - scrollOffset + 6, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString(labels[index], cellX + 0 + offsetX + 8,
                                    cellY + headerHeight - scrollOffset + 10, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // The selected label is drawn again over the plain white text as yellow text
                    // with a black outline.
                    if (selected == index) {
                        if (textAlign == 1 && index < labels.length) {
                            offsetX = (cellWidth * cols
                                    - GameCanvas.defaultFont.stringWidth(labels[index])) / 2 - 5;
                        }
                        if (index < labels.length) {
                            if (GameScreen.gameState == 104) {
                                GameScreen.drawOutlinedText(g, labels[index], cellX + 0 + offsetX + 8,
                                        cellY + headerHeight - scrollOffset + 5, 0, 16776960);
                            } else {
                                GameScreen.drawOutlinedText(g, labels[index], cellX + 0 + offsetX + 8,
                                        cellY + headerHeight - scrollOffset + 9, 0, 16776960);
                            }
                        }
                    }
                }

                // The hint for the selected item is drawn 16 pixels above its cell, so hints must
                // have an entry at that index.
                if (selected == row * cols + col && hints != null) {
                    GameScreen.drawOutlinedText(g, hints[row * cols + col], cellX,
                            cellY + headerHeight - 16, 0, 16777215);
                }
            }
        }

        // Restores the full-screen clip so that later drawing is not cut to the menu area.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final int getSelected() {
        // Reports -1 for an empty menu or when the selection lies outside the item range.
        if (itemCount > 0 && selected < itemCount) {
            return selected;
        }
        return -1;
    }

    public final void handleKey(int key) {
        if (!keysEnabled) {
            return;
        }

        // The select key passes the chosen index to the canvas as the choice.
        if (GameScreen.isSelectKey(key) && (getSelected() >= 0 || getSelected() < itemCount)) {
            notifyCanvas(0, getSelected());
        }

        switch (key) {
            // Case values 1 and 6 equal the Canvas.UP and Canvas.DOWN game actions, and they share
            // these cases with the 2 and 8 number keys.
            case 1:
            case Canvas.KEY_NUM2:
                if (totalRows > 1) {
                    // The view scrolls up only while the selection sits in the upper half of the
                    // window, which keeps the cursor near the middle.
                    if (scrollRow > 0 && selected / cols - scrollRow <= rows / 2) {
                        scrollRow--;
                    }
                    if (selected >= cols) {
                        selected -= cols;
                        break;
                    }

                    if (!wrap) {
                        selected = itemCount - 1;
                        // A jump to the last item shows the final window, so 5 total rows with 3
                        // visible gives scrollRow 2, and a menu shorter than its window stays at
                        // 0.
                        scrollRow = (rows > totalRows) ? 0 : totalRows - rows;
                    }
                }
                break;

            case 6:
            case Canvas.KEY_NUM8:
                if (totalRows > 1) {
                    // The view scrolls down only when hidden rows remain below and the selection
                    // is in the lower half of the window.
                    if (totalRows - scrollRow > rows && selected / cols - scrollRow >= rows / 2) {
                        scrollRow++;
                    }

                    // Any slot above the last grid row can move one full row down.
                    if (selected < (totalRows - 1) * cols) {
                        selected += cols;
                        break;
                    }

                    if (!wrap) {
                        scrollRow = 0;
                        selected = 0;
                    }
                }
                break;

            // Case values 2 and 5 equal the Canvas.LEFT and Canvas.RIGHT game actions.
            case 2:
            case Canvas.KEY_NUM4:
                if (cols > 1) {
                    if (selected == 0 && wrap) {
                        notifyCanvas(-1, 0);
                    }

                    if (selected < 1) {
                        if (!wrap) {
                            selected = itemCount - 1;
                            scrollRow = (rows > totalRows) ? 0 : totalRows - rows;
                        }
                        break;
                    }
                    selected--;
                    // With wrap set, stepping left from a first column into the previous row is
                    // undone and reported as code -1.
                    if (wrap && selected % cols == cols - 1) {
                        selected++;
                        notifyCanvas(-1, 0);
                    } else {
                        // Returns here after an ordinary step, skipping the trailing break.
                        return;
                    }
                    break;
                }
                break;

            case 5:
            case Canvas.KEY_NUM6:
                if (cols > 1) {
                    // totalRows × cols - 1 is the last slot in the grid, so reaching it either
                    // restarts at item 0 or, with wrap set, does nothing.
                    if (selected >= totalRows * cols - 1) {
                        if (!wrap) {
                            selected = 0;
                            scrollRow = 0;
                        }
                        break;
                    }

                    selected++;
                    // With wrap set, a step that crosses into the next row's first column is
                    // undone and reported as code -2.
                    if (wrap && selected % cols == 0) {
                        selected--;
                        notifyCanvas(-2, 0);
                        break;
                    }
                    return;
                }
                break;

            default:
                break;
        }
    }

    public final void animate() {
        // Each call moves the clipped view 3 pixels. With 20-pixel cells, 7 calls reach 21 and
        // advance one row, and this continues until scrollRow reaches totalRows - rows + 5.
        if (clipping && scrollRow < totalRows - rows + 5) {
            scrollOffset += 3;
            if (scrollOffset >= cellHeight) {
                scrollOffset = 0;
                scrollRow++;
            }
        }
    }
}
