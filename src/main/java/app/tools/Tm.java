/*
 * Runs six independent elapsed-time timers on one form, each a checkbox followed by a text line.
 * Checking a box stamps the current time as that timer's start and relabels it with a formatted
 * start time. Unchecking records the final elapsed text and sets the start back to 0. After each
 * change the start stamps, labels and elapsed texts are saved through AppUtil.saveArray, and
 * startApp reloads them, so running timers carry over to the next launch. A background thread
 * started from startApp refreshes running timers about once a second until EXIT sets stopped.
 */
package app.tools;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Tm extends MIDlet implements CommandListener, Runnable, ItemStateListener {

/**
 * Checkbox text shown before a timer is first started.
 */
private static String defaultLabel = "Press to start";
/**
 * Shared by startApp and itemStateChanged; run keeps its own local buffer.
 */
private static StringBuffer buffer = new StringBuffer(30);
private static Form form;
private Display display;

/**
 * Slot i of toggles, elapsedItems and the four state arrays all describe timer i; every array has
 * length 6.
 */
private static ChoiceGroup[] toggles = new ChoiceGroup[6];
private static StringItem[] elapsedItems = new StringItem[6];

private static Tm instance;
private boolean needsInit, running, stopped;

// start time of each timer, 0 if off:
private static long[] startTimes = {
  0, 0, 0, 0, 0, 0,
};
// to load/save on/off value:
private static String[] startStamps = {
  "0", "0", "0", "0", "0", "0"
};
// to load/save labels:
private static String[] startLabels = {
  defaultLabel, defaultLabel, defaultLabel, defaultLabel, defaultLabel, defaultLabel,
};
/**
 * Last elapsed text of each timer, shown again when the timer restarts until the thread overwrites
 * it.
 */
private static String[] elapsedTexts = {
  "\n", "\n", "\n", "\n", "\n", "\n"
};

public Tm() {
  instance = this;
  needsInit = true;
} // Tm()

public void startApp() {
  if(needsInit) {
    display = Display.getDisplay(this);
    // check saved form:
    form = AppUtil.getSavedForm();
    // On this path the update thread is not started.
    if(form != null) {
      needsInit = false;
      form.setCommandListener(this);
      display.setCurrent(form);
      return;
    }
    
    // load saved 'toggle' state:
    AppUtil.loadArray("Timers", startStamps);
    AppUtil.loadArray("Tm1", startLabels);
    AppUtil.loadArray("Tm2", elapsedTexts);

    form = new Form("Timers");
    form.addCommand(AppUtil.EXIT);
    form.addCommand(AppUtil.HELP);
    String[] labels = new String[1];
    for(int i = 0; i < startStamps.length; i++) {
      // A stamp of "0" parses to 0, meaning off; negative results are clamped to off, and null or
      // empty stamps leave the start at 0.
      if(startStamps[i] != null && startStamps[i].length() > 0) {
        startTimes[i] = AppUtil.parseLong(startStamps[i]);
        if(startTimes[i] < 0L) startTimes[i] = 0L; // wrong;
      }

      buffer.setLength(0);
      buffer.append(startLabels[i]);
      labels[0] = buffer.toString();
      toggles[i] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, labels, null);
      // A box is checked only when a positive start time was loaded.
      toggles[i].setSelectedIndex(0, startTimes[i] > 0L);
      form.append(toggles[i]);
      elapsedItems[i] = new StringItem(null, elapsedTexts[i]);
      form.append(elapsedItems[i]);
    } // for
    // all initialized:
    form.setCommandListener(this);
    form.setItemStateListener(this);
    needsInit = false;

    // run update thread:
    running = true;
    // The update thread is started only when a new form is built.
    new Thread(this).start();
  } // if
  display.setCurrent(form);
} // startApp

public void pauseApp() {} // pauseApp

public void destroyApp(boolean unconditional) {} // destroyApp

public void commandAction(Command c, Displayable s) { // commandAction
  if(c == AppUtil.EXIT) {
    // The update loop checks stopped after each sleep, so it ends within about one tick.
    stopped = true;
    destroyApp(false);
    notifyDestroyed();
  } else if (c == AppUtil.HELP) {
    AppUtil.showAlert(AppUtil.HELP_TEXT, Alert.FOREVER, display, s);
  } else if (c == AppUtil.ABOUT) {
    AppUtil.showAbout(display);
  }
} // commandAction

public void itemStateChanged(Item item) {
  for(int i = 0; i < startStamps.length; i++) {
    // Each toggle is compared with its start time instead of with the changed item, so one call
    // reconciles all six; for example, toggle 2 unchecked while startTimes[2] > 0 stops timer 2.
    if(startTimes[i] > 0L && !toggles[i].isSelected(0)) {
      // turned off, show elapsed:
      buffer.setLength(0);
      buffer.append(" [ ");
      buffer.append(AppUtil.formatClock(startTimes[i], false));
      buffer.append(" ]");
      elapsedItems[i].setText(buffer.toString());
      elapsedTexts[i] = buffer.toString();
      startTimes[i] = 0L;
      startStamps[i] = "0";
    } else if(startTimes[i] == 0L && toggles[i].isSelected(0)) {
      // turned on:
      startTimes[i] = System.currentTimeMillis();
      buffer.setLength(0);
      buffer.append(AppUtil.formatTime(null, false, 0, false));
      startLabels[i] = buffer.toString();
      startStamps[i] = Long.toString(startTimes[i]);
      // The start-time label stays after the timer stops, until the next start replaces it.
      toggles[i].set(0, startLabels[i], null);
      elapsedItems[i].setText(elapsedTexts[i]);
    } // else no change
  } // for
  // save all in permanent memory:
  AppUtil.saveArray("Timers", startStamps);
  AppUtil.saveArray("Tm1", startLabels);
  AppUtil.saveArray("Tm2", elapsedTexts);
} // itemStateChanged

public void run() {
  running = true;
  StringBuffer buffer = new StringBuffer(30);
  // The loop ends on EXIT or on any exception, such as an interrupted sleep, because both set
  // stopped.
  while(!stopped) {
    try { 
      for(int k = 0; k < startStamps.length; k++) {
        if(startTimes[k] > 0L) {
          buffer.setLength(0);
          buffer.append(" [ ");
          buffer.append(AppUtil.formatClock(startTimes[k], false));
          buffer.append(" ]");
          elapsedItems[k].setText(buffer.toString());
        } // if started
      } // for
      // Sleeps 950 ms, slightly under a second, per refresh.
      Thread.sleep(950L);
    } catch(Exception e) {
      stopped = true;
    } // trap InterruptedException here
  } // while(!stopped)
  running = false;
} // run

} // Tm
