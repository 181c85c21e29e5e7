/*
 * MIDlet that runs a stopwatch or countdown, using RunView for settings and results and
 * CountdownCanvas for the running display. commandAction routes every command: START checks the
 * countdown input, clears the history, shows the canvas and starts the timer. OK records a split
 * or a count in the canvas caption and in the history. END or EXPIRED stops the timer, returns to
 * the form, builds the result from the canvas start text, duration and history, and offers SAVE.
 * Commands it does not handle go to RunView.handleCommand.
 */
package app.tools;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stopwatch & countdown timer
 * with multiple lap/split records.
 */
public class SW extends MIDlet implements CommandListener {

private final CountdownCanvas canvas;
private int splitCount;
private static RunView runView;
private static SW instance;
private static String history;

private final static char[][] labels = {
 /* 00 */ {'S','p','l','i','t',':',' ','h','i','t',' ','F','i','r','e','/','G','o'},
 /* 01 */ {'C','o','u','n','t',':',' ','h','i','t',' ','F','i','r','e','/','G','o'},
};

/**
 * Runs at launch and on every resume; showScreen rebuilds only when its init flag is set.
 */
public void startApp() {
  // set/reset 'runView' as a main screen:
  runView.showScreen(Display.getDisplay(this));
} // startApp

/**
 * runView must exist before startApp, which uses it; the MIDlet constructor runs first.
 */
public SW() {
  instance = this;
  runView = new RunView("Watch", this);
  canvas = new CountdownCanvas(this);
} // SW()

public void pauseApp() {
  canvas.stopTimer();
} // pauseApp

public void destroyApp(boolean unconditional) {
  canvas.stopTimer();
} // destroyApp

/** Processes "Start", "Stop" and other commands */
public void commandAction(Command c, Displayable s) {
  Display dis = Display.getDisplay(this);
  if (c == AppUtil.OK) { // split:
    boolean hasSplits = true;
    // The count grows before the limit check, so in split mode the 10th and every later OK show
    // the limit message until a finish resets splitCount.
    splitCount++;
    String descr = "";
    StringBuffer t = new StringBuffer(30);
    if (runView.isCounterMode()) {
      t.append("Count: ");
      t.append(splitCount);
      descr = t.toString();
    } else if (splitCount < 10) {
      t.append(splitCount);
      t.append("| ");
      t.append(AppUtil.formatDuration(canvas.shownTime));
      descr = t.toString();
      t.setLength(0);
      if(history != null && history.length() > 0)
        t.append(history).append('\n');
      t.append(descr);
    } else {
      hasSplits = false;
      descr = "Max 9 splits.";
    }
    // In counter mode t holds only "Count: N", so history is replaced by the latest count instead
    // of growing.
    canvas.captions[0] = descr.toCharArray();
    history = hasSplits ? t.toString() : history;
  } else if (c == AppUtil.EXIT) {
    destroyApp(false);
    notifyDestroyed();
  } else if (c == AppUtil.END || c == AppUtil.EXPIRED) {
    // finished:
    canvas.stopTimer();
    // SAVE is handled by RunView.handleCommand and removed again on START or after saving.
    RunView.form.addCommand(AppUtil.SAVE);
    // The form is passed to the alarm alert as the screen that follows it.
    if(c == AppUtil.EXPIRED && runView.isAlarm()) {
      AppUtil.showAlert("Count down - expired!", 2000, dis, RunView.form, AlertType.ALARM);
    } else
      dis.setCurrent(RunView.form);

    canvas.resetCommands();

    StringBuffer sb = new StringBuffer(100);
    splitCount = 0;
    // Expiry is appended to history before the result is built, so it appears after any splits.
    if(c == AppUtil.EXPIRED) {
      if(history != null && history.length() > 0)
        sb.append(history).append('\n');
      sb.append("Count down - expired!");
      history = sb.toString();
      sb.setLength(0);
    }
    // Result layout: blank line, start text, then "Count Down:" with the limit or "Run:" with
    // shownTime, then history.
    sb.append('\n').append(canvas.startText).append('\n');
    if (runView.isCountDown()) {
      sb.append("Count Down: ");
      sb.append(AppUtil.formatDuration(canvas.limit));
    } else {
      sb.append("Run: ");
      sb.append(AppUtil.formatDuration(canvas.shownTime));
    }
    sb.append('\n');
    sb.append(history);
    runView.setResult(sb.toString());
  } else if (c == AppUtil.START) {
    // check countdown field:
    canvas.limit = 0L;
    if (runView.isCountDown()) {
      String countdownInput = runView.getCountDownInput();
      canvas.limit = AppUtil.parseDuration(countdownInput);
      if (canvas.limit < 1L) {
        AppUtil.showAlert(AppUtil.INVALID_INPUT, 2500, dis, RunView.form);
        return;
      }
      // save valid value:
      AppUtil.saveText(AppUtil.COUNTDOWN_KEY, countdownInput);
    } // else stopwatch mode

    // Removing SAVE here means it is offered only after this run finishes.
    RunView.form.removeCommand(AppUtil.SAVE);
    canvas.resetCommands();
    canvas.addCommand(AppUtil.STOP);

    // initialize canvas captions:
    history = "";
    dis.setCurrent(canvas);
    canvas.setRunning(true);
    if (runView.isCounterMode())
      canvas.captions[0] = labels[1];
    else canvas.captions[0] = labels[0];

    if (runView.isCountDown())
      canvas.captions[1] = AppUtil.formatDuration(canvas.limit).toCharArray();
    else canvas.captions[1] = null; // stop-watch mode
    canvas.startTimer();
  } else if (c == AppUtil.HELP) {
    AppUtil.showAlert(AppUtil.HELP_TEXT, Alert.FOREVER, dis, s);
  } else if (c == AppUtil.ABOUT) {
    AppUtil.showAbout(dis);
  } else runView.handleCommand(c, s);
} // commandAction

} // SW
