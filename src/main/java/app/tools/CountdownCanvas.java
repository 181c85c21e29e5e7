/*
 * Shows a running time as four two-digit groups cut from a digit image strip, counting up or, when
 * limit is positive, counting down toward it. startTimer launches a worker thread that, while
 * running is set, recomputes the digits about every 9 ms and repaints the clock area; stopTimer or
 * expiry clears worker, which ends the loop. The START and STOP commands resume and pause by
 * folding the shown digits back into elapsedBase. Other commands, taps and key presses are passed
 * on to the listener given at construction. running is written through the synchronized setRunning
 * and read by the worker.
 */
package app.tools;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CountdownCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Four time groups, index 3 leftmost and index 0 rightmost; updateTime fills each by dividing
     * by AppUtil.unitSizes[i], and drawDigits draws each as two digits.
     */
    private final int[] digits = new int[4];
    private final CommandListener listener;

    private final int topY;
    private final int dotBottomY;
    private final int dotTopY;
    private final int captionY;
    private final int width;
    private final int height;
    private final int originX;
    private final int digitY;

    /**
     * Wall-clock moment the current run began; elapsed time is now minus this plus elapsedBase.
     */
    private long startTime = 0L;
    /**
     * Time already counted before startTime, so a paused clock resumes from the shown digits
     * instead of zero.
     */
    private long elapsedBase = 0L;

    /**
     * The run loop keeps going only while this still refers to its own thread, so setting it to
     * null stops the loop.
     */
    private Thread worker = null;
    public boolean running = false;
    /**
     * When positive, the clock shows what remains of this amount, and passing it fires
     * AppUtil.EXPIRED.
     */
    public long limit = 0L;
    public long shownTime = 0L;
    public String startText;
    public char[][] captions = new char[2][];

    private static final int cellWidth;
    private static final int cellHeight;
    private static final Image[][] digitImages;
    private static final Image labelImage;

    static {
        // The strip holds ten digit columns in two rows; each cell is cut into its own image once
        // at class load, so a 100x40 strip gives 10x20 cells.
        Image numberStrip = AppUtil.loadImage("/d.png");
        cellWidth = numberStrip.getWidth() / 10;
        cellHeight = numberStrip.getHeight() / 2;

        digitImages = new Image[10][2];
        for (int digit = 0; digit < 10; digit++) {
            for (int half = 0; half < 2; half++) {
                digitImages[digit][half] = Image.createImage(cellWidth, cellHeight);
                // Drawing the strip at a negative offset into a cell-sized image keeps only that
                // digit and row.
                digitImages[digit][half].getGraphics().drawImage(
                        numberStrip, -(digit * cellWidth), -(half * cellHeight),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        labelImage = AppUtil.loadImage("/i.png");
    }

    CountdownCanvas(CommandListener listener) {
        this.listener = listener;
        width = getWidth();
        height = getHeight();
        // Centres eight digit cells plus the extra pixels that drawDigits puts between groups.
        originX = (width - 8 * cellWidth - 4 - 3) / 2;
        digitY = (height - cellHeight) / 2 + 4;
        dotBottomY = digitY + cellHeight - 1;
        dotTopY = digitY;
        // The label sits above the outer frame, which starts six pixels above digitY.
        topY = digitY - labelImage.getHeight() - 8;
        // Captions are bottom-anchored, so this is the bottom of the first caption line.
        captionY = digitY + cellHeight + 8 + AppUtil.font.getHeight();
        setCommandListener(this);
    }

    void startTimer() {
        worker = new Thread(this);
        // Zeroes the digits and base so the run starts at zero; running is not set here, so the
        // loop idles until setRunning(true).
        for (int i = 3; i >= 0; i--) {
            digits[i] = 0;
        }
        startTime = System.currentTimeMillis();
        elapsedBase = 0L;
        worker.start();
    }

    void stopTimer() {
        worker = null;
    }

    public void run() {
        // Kept locally so the loop can tell when stopTimer, expiry or a newer startTimer has
        // replaced this.worker.
        Thread worker = Thread.currentThread();
        startText = AppUtil.formatTime(null, false, 0L, false);
        while (worker == this.worker) {
            if (running) {
                updateTime();
                // Repaints only the area from the label down, covering the frame, digits and
                // captions.
                repaint(originX - 2, topY, width - originX + 5, height - topY + 4);
                serviceRepaints();
            }
            try {
                // wait must hold this object's monitor, the same one setRunning locks; the 9 ms
                // timeout sets the refresh rate.
                synchronized (this) {
                    wait(9L);
                }
            } catch (InterruptedException ignored) {
            }
        }
        running = false;
    }

    private void updateTime() {
        // Example: started 2000 ms ago with 500 ms already counted gives 2500.
        long elapsed = System.currentTimeMillis() - startTime + elapsedBase;
        if (limit > 0L) {
            // Past the limit the loop is ended before the listener is told, and the digits below
            // are zeroed instead of split.
            if (elapsed > limit) {
                worker = null;
                listener.commandAction(AppUtil.EXPIRED, null);
            } else {
                elapsed = limit - elapsed;
            }
        }
        shownTime = elapsed;
        for (int i = 3; i >= 0; i--) {
            if (worker == null) {
                digits[i] = 0;
            } else {
                // Splits from the largest unit down, carrying the remainder to the next smaller
                // unit.
                digits[i] = (int) (elapsed / AppUtil.unitSizes[i]);
                elapsed %= AppUtil.unitSizes[i];
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawFrame(g);
        drawDigits(g);
        drawCaptions(g);
    }

    private void drawCaptions(Graphics g) {
        for (int i = 0; i < 2; i++) {
            char[] caption = captions[i];
            if (caption != null && caption.length > 0) {
                g.setColor(0);
                g.setFont(AppUtil.font);
                g.drawChars(caption, 0, caption.length,
                        originX - 2, captionY + i * AppUtil.font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    private void drawDigits(Graphics g) {
        for (int i = 3; i >= 0; i--) {
            for (int col = 0; col < 2; col++) {
                int digit = col == 0 ? digits[i] / 10 : digits[i] % 10;
                // The rightmost group uses the strip's second row; the others use the first.
                int half = i > 0 ? 0 : 1;
                // With k = (3 - i) * 2 + col counting cells from the left, k / 2 plus (3 - i) adds
                // two pixels per earlier group; with cellWidth 10, groups start at 0, 22, 44 and
                // 66.
                int x = originX + ((3 - i) * 2 + col) * cellWidth + ((3 - i) * 2 + col) / 2 + (3 - i);
                // digit % 10 keeps the index inside the table even if a group reaches 100 or more.
                g.drawImage(digitImages[digit % 10][half], x, digitY, Graphics.TOP | Graphics.LEFT);
            }
            if (i < 3) {
                // For i = 2, 1, 0 and cellWidth 10 these land at 65, 43 and 21, the gaps between
                // groups; each separator is a dot at the top and bottom of the digit row.
                int separatorX = originX + (i + 1) * (2 * cellWidth + 1) + i;
                g.fillRect(separatorX, dotBottomY, 1, 1);
                g.fillRect(separatorX, dotTopY, 1, 1);
            }
        }
    }

    private void drawFrame(Graphics g) {
        g.setColor(0, 0, 0);
        g.drawImage(labelImage, originX - 2, topY, Graphics.TOP | Graphics.LEFT);
        // Two nested frames two pixels apart enclose the digits.
        g.drawRect(originX - 2, digitY - 4, width - originX * 2 + 2, cellHeight + 8);
        g.drawRect(originX - 4, digitY - 6, width - originX * 2 + 6, cellHeight + 12);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == AppUtil.START) {
            startTime = System.currentTimeMillis();
            resetCommands();
            addCommand(AppUtil.STOP);
            elapsedBase = 0L;
            // Resuming: the shown digits are summed back into elapsedBase so counting continues
            // from them.
            for (int i = 0; i < 4; i++) {
                elapsedBase += digits[i] * AppUtil.unitSizes[i];
            }
            // Counting down, the digits show the remainder, so the part used is limit minus it;
            // limit 60000 with 45000 shown gives 15000.
            if (limit > 0L) {
                elapsedBase = limit - elapsedBase;
            }
            setRunning(true);
        } else if (command == AppUtil.STOP) {
            pause();
        } else {
            listener.commandAction(command, displayable);
        }
    }

    public void pause() {
        // Once the worker has stopped, pausing does nothing, so the commands stay as they are.
        if (worker == null) {
            return;
        }
        setRunning(false);
        removeCommand(AppUtil.STOP);
        addCommand(AppUtil.START);
        addCommand(AppUtil.END);
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    protected void pointerReleased(int x, int y) {
        // A tap answers OK while counting and backs out otherwise.
        listener.commandAction(running ? AppUtil.OK : AppUtil.backCommand, null);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // getGameAction returns 0 for keys with no game action, so those keys act like FIRE.
        if (action == FIRE || action == 0) {
            listener.commandAction(running ? AppUtil.OK : AppUtil.backCommand, null);
        }
    }

    /**
     * Removes all five timer commands so callers can add just those for the next state.
     */
    public void resetCommands() {
        removeCommand(AppUtil.START);
        removeCommand(AppUtil.STOP);
        removeCommand(AppUtil.resetCommand);
        removeCommand(AppUtil.clearCommand);
        removeCommand(AppUtil.END);
    }
}
