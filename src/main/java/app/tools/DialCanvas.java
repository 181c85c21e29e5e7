package app.tools;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DialCanvas extends Canvas {
    private static final Image dialImage = AppUtil.loadImage("/g.png");

    public static int mode = 0;
    public static int angle = 0;
    public static boolean flipped = false;

    private static final int[] angleNumerators = new int[] {
        -1, 1, -1, 1, -1, 1, -1, 1, -128, 222, -128, 478, 0, 1
    };
    private static final int[] angleDenominators = new int[] {
        0, 1, 128, 478, 128, 222, 1, 1, 1, 1, 1, 1, 1, 1
    };
    private static final char[] titleChars = new char[] {
        '^', 'S', 'U', 'N', '^'
    };

    private static boolean pressed;
    private static int width;
    private static int height;
    private static int dialImageWidth;
    private static int dialImageHeight;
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
        dialImageWidth = dialImage.getWidth();
        dialImageHeight = dialImage.getHeight();
        lineHeight = AppUtil.font.getHeight();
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
        centerY = height - 3 * lineHeight >> 1;
        this.owner = owner;
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (mode <= 0) {
            int row = lineHeight << 1;
            int index = WorldClockMidlet.pendingSlot * row + WorldClockMidlet.pendingSlot;
            int startRow = (index <= height) ? 0 : (index - height) / row + 1;
            int y = 0;

            for (int i = startRow; i < 5; i++) {
                char[] place = (WorldClockMidlet.cityInfo[i] == null)
                        ? null
                        : WorldClockMidlet.cityInfo[i].toCharArray();
                char[] time = (WorldClockMidlet.currentTime[i] == null)
                        ? null
                        : WorldClockMidlet.currentTime[i].toCharArray();

                if (i == WorldClockMidlet.pendingSlot) {
                    g.setColor(0);
                    g.fillRect(0, y, width, row);
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0);
                    g.drawLine(0, y + row, width, y + row);
                }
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
            drawCursorOverlay(g);
        }
    }

    public void drawCursorOverlay(Graphics g) {
        int localX = cursorX;
        int localY = cursorY;
        char[] displayMonth = topText;
        char[] displayDay = bottomText;
        char[] displayTime = extraText;
        int dialX = 0;
        int dialY = 0;

        if (mode == 1) {
            if (localX > width - 2) {
                dialX = width - localX - 4;
            }
            if (localY > height - 2) {
                dialY = height - localY - 4;
            }
            g.drawImage(dialImage, dialX, dialY, Graphics.TOP | Graphics.LEFT);
            dialX += localX;
            dialY += localY;
            g.drawLine(dialX, 0, dialX, height);
            g.drawLine(0, dialY, width, dialY);
        }

        if (displayMonth != null && displayMonth.length > 0) {
            int firstY;
            int secondY;
            if (mode != 1 || dialImageHeight + lineHeight >= height) {
                if (dialY < (lineHeight << 1) + 2) {
                    firstY = dialY + lineHeight + 2;
                    secondY = firstY + lineHeight;
                } else {
                    secondY = dialY - 2;
                    firstY = secondY - lineHeight;
                }

                if (mode == 1) {
                    g.fillRect(1, firstY - lineHeight,
                            AppUtil.font.charsWidth(displayMonth, 0, displayMonth.length),
                            lineHeight);
                    g.fillRect(1, secondY - lineHeight,
                            AppUtil.font.charsWidth(displayDay, 0, displayDay.length),
                            lineHeight);
                    displayTime = null;
                }
            } else {
                firstY = dialImageHeight + lineHeight;
                secondY = firstY + lineHeight;
            }

            g.setFont(AppUtil.font);
            g.setColor(0);
            g.drawChars(displayMonth, 0, displayMonth.length, 1, firstY,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawChars(displayDay, 0, displayDay.length, 1, secondY,
                    Graphics.BOTTOM | Graphics.LEFT);
            if (displayTime != null) {
                g.drawChars(displayTime, 0, displayTime.length, 1, secondY + lineHeight,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (mode == 1) {
            g.setColor(0x7070FF);
            g.fillRect(dialX - 1, dialY - 1, 3, 3);
        }
    }

    public void drawDial(Graphics g) {
        int needleStart = 0;
        int labelOffset = 0;
        int endX = 0;
        int endY = 0;
        int startX = 0;
        int startY = 0;

        int localAngle = DialCanvas.flipped ? 1 : 0;
        int localMinutes = DialCanvas.angle;
        char[] line0 = topText;
        char[] line1 = bottomText;

        g.setFont(AppUtil.font);
        g.setColor(0);
        endX = height - lineHeight;
        labelOffset = height;
        if (line0 != null && line0.length > 0) {
            g.drawChars(line0, 0, line0.length, 1, endX, Graphics.BOTTOM | Graphics.LEFT);
            g.drawChars(line1, 0, line1.length, 1, labelOffset, Graphics.BOTTOM | Graphics.LEFT);
        }

        labelOffset = (centerX > centerY) ? centerY : centerX;
        if (localMinutes > 18) {
            localMinutes = 18;
        }
        if (localMinutes < 6) {
            localMinutes = 6;
        }

        g.drawChars(titleChars, 0, titleChars.length, (width - titleWidth) / 2, lineHeight,
                Graphics.BOTTOM | Graphics.LEFT);

        if (localMinutes > 12) {
            localMinutes = 24 - localMinutes;
            needleStart = 1;
        }
        localMinutes -= 6;
        localMinutes <<= 1;

        endX = labelOffset * angleNumerators[localMinutes]
                / angleNumerators[localMinutes + 1];
        endY = labelOffset * angleDenominators[localMinutes]
                / angleDenominators[localMinutes + 1];
        if (localAngle != 0) {
            endY = -endY;
        }
        if (needleStart != 0) {
            endX = -endX;
        }

        startX = -endX;
        startY = -endY;
        int endLabelX = endX + centerX;
        int endLabelY = endY + centerY + lineHeight;
        int startLabelX = startX + centerX;
        int startLabelY = startY + centerY + lineHeight;
        if (endX >= centerX) {
            endLabelX -= charWidth;
        } else {
            startLabelX -= charWidth;
        }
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
        if (!pressed) {
            pressed = true;
            pressY = y;
        }
    }

    protected void pointerReleased(int x, int y) {
        if (pressed) {
            if (mode > 0) {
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
                int threshold = 0;
                int row = lineHeight << 1;
                int index = WorldClockMidlet.pendingSlot * row + WorldClockMidlet.pendingSlot;
                int startRow = (index <= height) ? 0 : (index - height) / row + 1;
                int last = row;
                int taken = 0;

                for (int i = startRow; i < 5; i++) {
                    if (y < last && threshold <= y) {
                        WorldClockMidlet.pendingSlot = i;
                        taken = 1;
                        break;
                    }
                    threshold += row + 1;
                    last += row + 1;
                }

                if (taken != 0) {
                    owner.showCityList();
                }
            }
        }
        pressed = false;
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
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
