/*
 * Builds and shows the one form where a run is set up and its results are shown. The form holds a
 * counter-mode toggle, a countdown toggle that reveals a duration field and an alarm toggle, the
 * current run's text and the saved run's text. showScreen builds the form once, or reuses the form
 * from AppUtil.getSavedForm, and sends its commands to the owning SW midlet. SW reads the settings
 * through the is/get accessors and writes results back through setResult. The form, its items and
 * the init flag are static, so all instances share them, and creating a new instance makes the
 * next showScreen rebuild them.
 */
package app.tools;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Declares and initializes counter or stop-watch GUI.
 */
public class RunView implements ItemStateListener {

/**
 * savedRun is reused as scratch for two loaded strings: first the stored countdown value, then the
 * stored run text for this title.
 */
public String title, savedRun;

private static String noRecordsText = "\nNo records\n";
private static String[] modeOption = {"Counter/No Split"};
private static String[] countDownOption = {AppUtil.COUNTDOWN_LABEL};
private static String[] alarmOption = {"Alarm"};

public static Form form;
private static TextField countDownField;
private static StringItem thisRunItem, savedRunItem;
private static ChoiceGroup modeChoice, countDownChoice, alarmChoice;
public Display display;
private static boolean needsInit;
public SW midlet;

public RunView(String title, SW midlet) {
  // needsInit is static, so a new instance forces the next showScreen to rebuild the shared items.
  needsInit = true;
  this.midlet = midlet;
  this.title = title;
}

public void showScreen(Display dis) {
  if(needsInit) {
    display = dis;
    // check saved screen:
    form = AppUtil.getSavedForm();
    // On this path only the listeners and display are set; none of the static items are created
    // here.
    if(form != null) {
      needsInit = false;
      form.setCommandListener(midlet);
      display.setCurrent(form);
      return;
    }
    // initialize new form:
    form = new Form(title);
    // countdown mode (count-up by default):
    savedRun = AppUtil.loadString(AppUtil.COUNTDOWN_KEY);
    // A missing or empty stored value gives an empty field; input is numeric and at most 6
    // characters.
    countDownField = new TextField(AppUtil.COUNTDOWN_KEY, (savedRun == null || savedRun.length() == 0) ? "": savedRun, 6, TextField.NUMERIC);

    modeChoice = new ChoiceGroup(null, Choice.MULTIPLE, modeOption, null);
    countDownChoice = new ChoiceGroup(null, Choice.MULTIPLE, countDownOption, null);
    alarmChoice = new ChoiceGroup(null, Choice.MULTIPLE, alarmOption, null);

    thisRunItem = new StringItem("This run:", noRecordsText);
    savedRun = AppUtil.loadString(title);
    savedRunItem = new StringItem("Saved run:", (savedRun == null || savedRun.length() == 0) ? noRecordsText: savedRun);
    // format:
    form.append(modeChoice);
    form.append(countDownChoice);
    form.append(thisRunItem);
    form.append(savedRunItem);
    
    // commands:
    form.addCommand(AppUtil.START);
    form.addCommand(AppUtil.EXIT);
    form.addCommand(AppUtil.HELP);

    form.setItemStateListener(this);
    // all ready:
    form.setCommandListener(midlet);
    needsInit = false;
  } // if
  display.setCurrent(form);
} // showScreen

/**
 * Handles the commands that SW passes on: SAVE stores the current run text under title, mirrors it
 * in the saved-run item and removes itself until SW adds it again when the next run finishes.
 */
public void handleCommand(Command c, Displayable curr) { // commandAction
  if(c == AppUtil.SAVE) {
    String result = thisRunItem.getText();
    AppUtil.saveText(title, result);
    savedRunItem.setText(result);
    form.removeCommand(AppUtil.SAVE);
  } else if (c == AppUtil.HELP) {
    AppUtil.showAlert(AppUtil.HELP_TEXT, Alert.FOREVER, display, curr);
  }
} // handleCommand

public void itemStateChanged(Item item) {
  // countDownChoice has a null label, so the label test only matches some other item whose label
  // equals the countdown option text.
  if(item == countDownChoice || countDownOption[0].equals(item.getLabel())) { // countdown toggled
    if(countDownChoice.isSelected(0)) { // on, append
      // Inserting the alarm first and then the field at the same index gives [mode, countdown,
      // field, alarm, this run, saved run]; deleting index 2 twice below removes exactly those
      // two.
      form.insert(2, alarmChoice);
      form.insert(2, countDownField);
    } else { // off, remove
      form.delete(2);
      form.delete(2);
    }
  }
} // itemStateChanged

public void setResult(String result) {
  thisRunItem.setText(result);
}
/**
 * Each toggle has one option, so index 0 is its on/off state.
 */
public boolean isCounterMode() {
  return modeChoice.isSelected(0);
}
public String getCountDownInput() {
  return countDownField.getString();
}
public boolean isCountDown() {
  return countDownChoice.isSelected(0);
}
public boolean isAlarm() {
  return alarmChoice.isSelected(0);
}
} // RunView
