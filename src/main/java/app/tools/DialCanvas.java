/*
 * Draws one of four views chosen by the shared static mode: a scrolling list of five city slots
 * with the pending slot inverted (0 or below), a map image with crosshair and caption (1), a line
 * through the centre set by the static hour and flipped (2), or the captions alone (3). The list
 * reads WorldClockMidlet's static cityInfo, timeLines and pendingSlot. Taps and keys move
 * pendingSlot, cycle modes 1 to 3, or ask the owner to show another city page or the city list.
 * Layout sizes are static, set once in the static block and again by each constructor, so the last
 * instance's screen size applies to all.
 */
package app.tools;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DialCanvas extends Canvas {
    private static final Image mapImage = AppUtil.loadImage("/g.png");

    public static int mode = 0;
    public static int hour = 0;
    public static boolean flipped = false;

    /**
     * Each even hour index pairs with the next entry as numerator and denominator of a fraction of
     * the radius; index 6, for hour 9, gives x = -1/1 and y = 1/1 of it.
     */
    private static final int[] xRatios = new int[] {
        -1, 1, -1, 1, -1, 1, -1, 1, -128, 222, -128, 478, 0, 1
    };
    private static final int[] yRatios = new int[] {
        0, 1, 128, 478, 128, 222, 1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Characters 1 and 3 also serve as the labels at the two ends of the dial line.
     */
    private static final char[] titleChars = new char[] {
        '^', 'S', 'U', 'N', '^'
    };

    /**
     * Set on press and cleared on release, so a drag is measured from the first press.
     */
    private static boolean pressed;
    private static int width;
    private static int height;
    private static int mapHeight;
    private static int lineHeight;
    private static int charWidth;
    private static int titleWidth;
    private static int centerX;
    private static int centerY;
    private static int pressY;

    public int cursorX;
    public int cursorY;
    public int page;
    public char[] topText;
    public char[] bottomText;
    public char[] extraText;

    private WorldClockMidlet owner;

    static {
        mapHeight = mapImage.getHeight();
        lineHeight = AppUtil.font.getHeight();
        // Keeps rows at least eight pixels tall even with a very small font.
        if (lineHeight < 8) {
            lineHeight = 8;
        }
        charWidth = AppUtil.font.charsWidth(AppUtil.probeChar, 0, 1);
        titleWidth = AppUtil.font.charsWidth(titleChars, 0, titleChars.length);
    }

    DialCanvas(WorldClockMidlet owner) {
        width = getWidth();
        height = getHeight();
        centerX = width >> 1;
        // The shift binds more loosely than the subtraction, so this is half the height left after
        // three text lines.
        centerY = height - 3 * lineHeight >> 1;
        this.owner = owner;
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (mode <= 0) {
            // Each entry is two lines plus a one-pixel separator, so index is the selected entry's
            // top; lineHeight 16 and slot 4 give 132, and with height 100 startRow is 32 / 32 + 1
            // = 2.
            int row = lineHeight << 1;
            int index = WorldClockMidlet.pendingSlot * row + WorldClockMidlet.pendingSlot;
            int startRow = (index <= height) ? 0 : (index - height) / row + 1;
            int y = 0;

            for (int i = startRow; i < 5; i++) {
                char[] place = (WorldClockMidlet.cityInfo[i] == null)
                        ? null
                        : WorldClockMidlet.cityInfo[i].toCharArray();
                char[] time = (WorldClockMidlet.timeLines[i] == null)
                        ? null
                        : WorldClockMidlet.timeLines[i].toCharArray();

                // The selected entry is filled black with white text; the others get a separator
                // line under them.
                if (i == WorldClockMidlet.pendingSlot) {
                    g.setColor(0);
                    g.fillRect(0, y, width, row);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0);
                    g.drawLine(0, y + row, width, y + row);
                }
                // Text is bottom-anchored, so y advances before each line is drawn.
                y += lineHeight;
                if (place != null) {
                    g.drawChars(place, 0, place.length, 1, y, Graphics.BOTTOM | Graphics.LEFT);
                }
                y += lineHeight;
                if (time != null) {
                    g.drawChars(time, 0, time.length, 1, y, Graphics.BOTTOM | Graphics.LEFT);
                }
                y++;
            }
        } else if (mode == 2) {
            drawDial(g);
        } else {
            drawMap(g);
        }
    }

    public void drawMap(Graphics g) {
        int localX = cursorX;
        int localY = cursorY;
        char[] top = topText;
        char[] bottom = bottomText;
        char[] extra = extraText;
        int x = 0;
        int y = 0;

        if (mode == 1) {
            // A cursor beyond the right or bottom edge shifts the map so the crosshair lands four
            // pixels inside; width 128 and cursorX 200 give x = -76 and a crosshair at 124.
            if (localX > width - 2) {
                x = width - localX - 4;
            }
            if (localY > height - 2) {
                y = height - localY - 4;
            }
            g.drawImage(mapImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += localX;
            y += localY;
            // The crosshair uses the colour paint last set, white.
            g.drawLine(x, 0, x, height);
            g.drawLine(0, y, width, y);
        }

        if (top != null && top.length > 0) {
            int firstY;
            int secondY;
            // Outside map mode, or when the map leaves no room below it, the two lines sit by the
            // crosshair: below it if it is within two lines of the top, else just above; in mode
            // 3, y stays 0, so they start at the top.
            if (mode != 1 || mapHeight + lineHeight >= height) {
                if (y < (lineHeight << 1) + 2) {
                    firstY = y + lineHeight + 2;
                    secondY = firstY + lineHeight;
                } else {
                    secondY = y - 2;
                    firstY = secondY - lineHeight;
                }

                if (mode == 1) {
                    // Still in white, these boxes blank the map behind each line, and the third
                    // line is dropped.
                    g.fillRect(1, firstY - lineHeight,
                            AppUtil.font.charsWidth(top, 0, top.length),
                            lineHeight);
                    g.fillRect(1, secondY - lineHeight,
                            AppUtil.font.charsWidth(bottom, 0, bottom.length),
                            lineHeight);
                    extra = null;
                }
            } else {
                // Otherwise the text goes below the map image.
                firstY = mapHeight + lineHeight;
                secondY = firstY + lineHeight;
            }

            g.setFont(AppUtil.font);
            g.setColor(0);
            g.drawChars(top, 0, top.length, 1, firstY,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawChars(bottom, 0, bottom.length, 1, secondY,
                    Graphics.BOTTOM | Graphics.LEFT);
            if (extra != null) {
                g.drawChars(extra, 0, extra.length, 1, secondY + lineHeight,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (mode == 1) {
            // Marks the cursor with a 3x3 dot centred on the crosshair.
            g.setColor(0x7070FF);
            g.fillRect(x - 1, y - 1, 3, 3);
        }
    }

    public void drawDial(Graphics g) {
        boolean afternoon = false;
        boolean flip = DialCanvas.flipped;
        int hour = DialCanvas.hour;
        char[] top = topText;
        char[] bottom = bottomText;

        g.setFont(AppUtil.font);
        g.setColor(0);
        if (top != null && top.length > 0) {
            g.drawChars(top, 0, top.length, 1, height - lineHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawChars(bottom, 0, bottom.length, 1, height, Graphics.BOTTOM | Graphics.LEFT);
        }

        // The half-length of the line is the smaller half-size, keeping it inside the dial area.
        int radius = (centerX > centerY) ? centerY : centerX;
        // Clamps to 6..18, then folds later hours onto earlier ones and marks them so x is
        // mirrored; hour 15 becomes 9 with afternoon set.
        if (hour > 18) {
            hour = 18;
        }
        if (hour < 6) {
            hour = 6;
        }

        g.drawChars(titleChars, 0, titleChars.length, (width - titleWidth) / 2, lineHeight,
                Graphics.BOTTOM | Graphics.LEFT);

        if (hour > 12) {
            hour = 24 - hour;
            afternoon = true;
        }
        // Maps 6..12 onto the even table indices 0..12; hour 9 gives 6.
        hour -= 6;
        hour <<= 1;

        int endX = radius * xRatios[hour]
                / xRatios[hour + 1];
        int endY = radius * yRatios[hour]
                / yRatios[hour + 1];
        if (flip) {
            endY = -endY;
        }
        if (afternoon) {
            endX = -endX;
        }

        // The line runs through the centre, from the end point to its mirror image.
        int startX = -endX;
        int startY = -endY;
        int endLabelX = endX + centerX;
        // Every dial point sits one line lower, leaving room for the title.
        int endLabelY = endY + centerY + lineHeight;
        int startLabelX = startX + centerX;
        int startLabelY = startY + centerY + lineHeight;
        // If endX reaches centerX the end label moves left one character width; otherwise the
        // start label does.
        if (endX >= centerX) {
            endLabelX -= charWidth;
        } else {
            startLabelX -= charWidth;
        }
        // If the end point is above the centre its label moves down a line, otherwise the start
        // label does; with bottom anchoring this puts that text below its point.
        if (endY < 0) {
            endLabelY += lineHeight;
        } else {
            startLabelY += lineHeight;
        }

        g.drawLine(endX + centerX, endY + centerY + lineHeight,
                startX + centerX, startY + centerY + lineHeight);
        g.drawChars(titleChars, 3, 1, endLabelX, endLabelY, Graphics.BOTTOM | Graphics.LEFT);
        g.drawChars(titleChars, 1, 1, startLabelX, startLabelY, Graphics.BOTTOM | Graphics.LEFT);
    }

    protected void pointerPressed(int x, int y) {
        // Only the first press after a release records its y.
        if (!pressed) {
            pressed = true;
            pressY = y;
        }
    }

    protected void pointerReleased(int x, int y) {
        if (pressed) {
            if (mode > 0) {
                // Vertical drags over three pixels page through cities; shorter ones count as a
                // tap and cycle modes 1 to 3.
                if (y > pressY + 3) {
                    owner.showCity(++page);
                } else if (y < pressY - 3) {
                    owner.showCity(--page);
                } else {
                    if (mode < 3) {
                        mode++;
                    } else {
                        mode = 1;
                    }
                    repaint();
                }
            } else {
                // Hit-tests visible entries from startRow, each row pixels tall with a one-pixel
                // gap; with row 32 they span y 0..31, 33..64 and so on, and a tap on a gap or
                // below the list selects nothing.
                int threshold = 0;
                int row = lineHeight << 1;
                int index = WorldClockMidlet.pendingSlot * row + WorldClockMidlet.pendingSlot;
                int startRow = (index <= height) ? 0 : (index - height) / row + 1;
                int last = row;
                boolean taken = false;

                for (int i = startRow; i < 5; i++) {
                    if (y < last && threshold <= y) {
                        WorldClockMidlet.pendingSlot = i;
                        taken = true;
                        break;
                    }
                    threshold += row + 1;
                    last += row + 1;
                }

                if (taken) {
                    owner.showCityList();
                }
            }
        }
        // Cleared on every release, even one with no recorded press.
        pressed = false;
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Only list mode moves the selection; it is clamped to the five slots and repainted only
        // when it changes.
        int nextSelection = WorldClockMidlet.pendingSlot;
        switch (action) {
            default:
                break;
            case UP:
            case GAME_A:
                if (mode > 0) {
                    owner.showCity(--page);
                } else {
                    nextSelection--;
                }
                break;
            case DOWN:
            case GAME_B:
                if (mode > 0) {
                    owner.showCity(++page);
                } else {
                    nextSelection++;
                }
                break;
            // LEFT and RIGHT cycle modes 1 to 3 in opposite directions and do nothing in list
            // mode.
            case LEFT:
                if (mode > 0) {
                    if (mode > 1) {
                        mode--;
                    } else {
                        mode = 3;
                    }
                    repaint();
                }
                break;
            case RIGHT:
                if (mode > 0) {
                    if (mode < 3) {
                        mode++;
                    } else {
                        mode = 1;
                    }
                    repaint();
                }
                break;
            // 0 means the key has no game action, so such keys act like FIRE: cycle the view or,
            // in list mode, open the city list.
            case 0:
            case FIRE:
                if (mode > 0) {
                    if (mode < 3) {
                        mode++;
                    } else {
                        mode = 1;
                    }
                    repaint();
                } else {
                    owner.showCityList();
                }
                break;
        }

        if (nextSelection < 0) {
            nextSelection = 0;
        }
        if (nextSelection > 4) {
            nextSelection = 4;
        }
        if (WorldClockMidlet.pendingSlot != nextSelection) {
            WorldClockMidlet.pendingSlot = nextSelection;
            repaint();
        }
    }
}
