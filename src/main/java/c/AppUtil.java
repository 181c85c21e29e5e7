/*
 * Holds the suite's shared LCDUI commands, fixed texts and lookup arrays, and passes storage,
 * network, parsing and formatting calls on to app.tools.AppUtil with the same arguments. Most
 * methods are one-line delegates, so their results and their handling of null or failing input
 * come from the tools class. The Command objects are created once at class load and shared by
 * every screen that adds them.
 */
package c;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Commands and texts of the c suite; the logic it shares with the tools
 * is app.tools.AppUtil's.
 */
public class AppUtil {

/**
 * The command type tells the device where to place the command (for example EXIT or BACK on a soft
 * key), and among commands of the same type, a lower priority number ranks higher.
 */
public static final Command cmdExit = new Command("Exit", Command.EXIT, 2);
public static final Command cmdBack = new Command("Back", Command.BACK, 2);
public static final Command cmdOk = new Command("OK", Command.OK, 1);
public static final Command cmdNew = new Command("New", Command.SCREEN, 2);
public static final Command cmdEdit = new Command("Edit", Command.SCREEN, 2);
public static final Command cmdDelete = new Command("Delete", Command.SCREEN, 3);
public static final Command cmdReset = new Command("Reset all", Command.SCREEN, 4);
public static final Command cmdDone = new Command("Done", Command.OK, 1);
public static final Command cmdAbout = new Command("About", Command.HELP, 5);
public static final Command cmdMisc = new Command("Info", Command.HELP, 6);
public static final Command cmdConvert = new Command("Convert", Command.OK, 1);
public static final Command cmdLogin = new Command("Login", Command.OK, 1);
public static final Command calcCommand = new Command("Calc", Command.OK, 1);
public static final Command helpCommand = new Command("Help", Command.HELP, 3);
public static final Command saveCommand = new Command("Save", Command.OK, 1);
public static final Command updateCommand = new Command("Update online", Command.SCREEN, 3);

public static final String aboutText = "EuroEx, ToDate, Pack, Converter, Safe.\nVersion 1.0";
public static final String helpText = "Enter a value and choose Calc.\n"
  + "EuroEx: amounts are x100 (no '.'); Rates lists, edits and updates the rates.\n"
  + "ToDate: From, To and +/- days give the end date and the days between.";
public static final String invalidText = "Invalid entry!";
public static final String invalidInputText = "Invalid input!";
public static final String waitText = "\n Please wait...";

/**
 * These hold the same array objects as the tools class, so a write through either name is seen
 * through both.
 */
public static final long[] timeUnits = app.tools.AppUtil.timeUnits;
public static final String[] monthNames = app.tools.AppUtil.monthNames;
/**
 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday comes first because Calendar.SUNDAY is 1.
 */
private static final String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
public static final String[] words = {
  "Apple", "Bird", "Cloud", "Door", "Eagle", "Fish", "Grape", "House", "Iron", "Jungle",
  "Kite", "Lemon", "Moon", "Night", "Ocean", "Pearl", "Queen", "River", "Stone", "Tiger",
  "Umbrella", "Violet", "Water", "Yard", "Zebra", "Amber", "Bridge", "Candle", "Desert", "Ember",
  "Forest", "Garden", "Harbor", "Island", "Jewel", "Knight", "Ladder", "Meadow"
};

/** Nothing saves a form yet. */
public static Form getMiscForm() {
  // Callers get null here and must check for it before appending to or showing the form.
  return null;
}

public static void showAlert(String text, int timeout, Display display, Displayable next) {
  app.tools.AppUtil.showAlert(text, timeout, display, next);
}

public static void showMisc(Display display) {
  // Alert.FOREVER keeps the alert up until the user dismisses it, and passing the current screen
  // as next returns the user to where they were.
  showAlert(aboutText, Alert.FOREVER, display, display.getCurrent());
}

public static byte[][] loadRecords(String name, int from, int count) {
  return app.tools.AppUtil.loadRecords(name, from, count);
}

public static void setRecords(String name, int index, byte[][] records) {
  app.tools.AppUtil.setRecords(name, index, records);
}

public static void saveRecords(String name, byte[][] records, boolean replace) {
  app.tools.AppUtil.saveRecords(name, records, replace);
}

public static String loadString(String key) {
  return app.tools.AppUtil.loadString(key);
}

public static void saveString(String key, String value) {
  // The delegate is the tools class's saveText, not a method named saveString.
  app.tools.AppUtil.saveText(key, value);
}

public static String[] readDataSet(Class cls, int offset, int count, byte[] key) {
  return app.tools.AppUtil.readStrings(cls, offset, count, key);
}

public static String httpGet(String url) throws IOException {
  return app.tools.AppUtil.fetchUrl(url);
}

public static long parseNumber(String s) {
  return app.tools.AppUtil.parseLong(s);
}

public static long parseValue(String s) {
  // This parses through parseCents, and formatAmount formats through formatCents, so the two are
  // used as a pair.
  return app.tools.AppUtil.parseCents(s);
}

public static String formatAmount(long v) {
  return app.tools.AppUtil.formatCents(v);
}

public static String formatDateTime(Date date, boolean seconds, long offset, boolean oneLine) {
  return app.tools.AppUtil.formatTime(date, seconds, offset, oneLine);
}

/** The short name of a Calendar.DAY_OF_WEEK. */
public static String dayName(int dayOfWeek) {
  // For example, 1 gives "Sun" and 7 gives "Sat", while any value outside 1 to 7 throws
  // ArrayIndexOutOfBoundsException.
  return dayNames[dayOfWeek - 1];
}

} // AppUtil
