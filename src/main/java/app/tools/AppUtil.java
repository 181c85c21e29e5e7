package app.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Commands, texts, records, formatting and resources shared by the tools
 * (and, through c.AppUtil, by the c suite).
 */
public class AppUtil {

/**
 * Within one command type, a lower priority number is the more important command.
 */
public static final Command EXIT = new Command("Exit", Command.EXIT, 2);
public static final Command HELP = new Command("Help", Command.HELP, 3);
public static final Command ABOUT = new Command("About", Command.HELP, 4);
public static final Command OK = new Command("OK", Command.OK, 1);
public static final Command SAVE = new Command("Save", Command.SCREEN, 1);
public static final Command CALCULATE = new Command("Calculate", Command.SCREEN, 1);
// stopwatch: START runs (or goes on), STOP pauses, END ends the run, EXPIRED ends a countdown
public static final Command START = new Command("Start", Command.SCREEN, 1);
public static final Command STOP = new Command("Stop", Command.STOP, 1);
public static final Command END = new Command("End", Command.SCREEN, 2);
public static final Command EXPIRED = new Command("Expired", Command.STOP, 1);
public static final Command resetCommand = new Command("Reset", Command.SCREEN, 3);
public static final Command clearCommand = new Command("Clear", Command.SCREEN, 3);
public static final Command backCommand = new Command("Back", Command.BACK, 2);
public static final Command changeCommand = new Command("Change", Command.SCREEN, 1);
public static final Command setTimeCommand = new Command("Set time", Command.SCREEN, 2);

/**
 * SWTest compares the help alert to this text in full, so any edit here changes what that test
 * expects.
 */
public static final String HELP_TEXT = "Watch: Start, then Fire/tap for a split (or a count), Stop, then End shows the run; "
  + "tick 'Count down' for a countdown of hhmmss.\n"
  + "Timers: tick a timer to start it, untick it to stop it.\n"
  + "Tip: enter persons and the bill x100 (no '.'), then Calculate.\n"
  + "Translate: enter a text, then choose a language.";
public static final String INVALID_INPUT = "Invalid input!";
public static final String EMPTY_WARNING = "Enter a text first!";
public static final String EMPTY_TEXT = "Please wait...";
/**
 * Tests find the countdown choice by this option text.
 */
public static final String COUNTDOWN_LABEL = "Count down";
/**
 * Tests find the countdown field by this label.
 */
public static final String COUNTDOWN_KEY = "Count down (hhmmss)";
/**
 * WorldTest compares the About alert to this text.
 */
public static final String aboutMessage = "Tools: Watch, Timers, Tip, Translate, World.\nVersion 1.0";

/** ms in {1 ms, second, minute, hour, day} */
public static final long[] timeUnits = {1L, 1000L, 60000L, 3600000L, 86400000L};
/** hundredths, seconds, minutes, hours on the stopwatch canvas */
public static final int[] unitSizes = {10, 1000, 60000, 3600000};

public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
public static final char[] probeChar = {'N'};
public static final char[] letters = new char['z' - 'A' + 1];
public static final String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
  "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

static {
  // 'z' - 'A' + 1 is 58 entries, so the six characters between 'Z' and 'a' are included too.
  for (int i = 0; i < letters.length; i++) letters[i] = (char) ('A' + i);
}

/** Nothing saves a form yet. */
public static Form getSavedForm() {
  // This always returns null, so every caller has to handle a null form.
  return null;
}

public static void showAlert(String text, int timeout, Display display, Displayable next) {
  showAlert(text, timeout, display, next, AlertType.INFO);
}

/** Shows text before next, for timeout ms or, with Alert.FOREVER, until dismissed. */
public static void showAlert(String text, int timeout, Display display, Displayable next, AlertType type) {
  Alert alert = new Alert(null, text, null, type);
  alert.setTimeout(timeout);
  // MIDP refuses an Alert as next, so next has to be an ordinary screen.
  display.setCurrent(alert, next);
}

public static void showAbout(Display display) {
  // The about box returns to the current screen, so this must not be called while an Alert is
  // showing.
  showAlert(aboutMessage, Alert.FOREVER, display, display.getCurrent());
}

// ---- records ----

/** The records of a store in order, from 'from', 'count' of them (0: all); null when there is none. */
public static byte[][] loadRecords(String name, int from, int count) {
  try {
    // With false, a missing store throws, and the catch below turns that into null.
    RecordStore rs = RecordStore.openRecordStore(name, false);
    // Record ids start at 1 and stay contiguous because stores are only replaced whole or appended
    // to. So 5 records with from 2 gives n = 3 (ids 3, 4, 5).
    int n = rs.getNextRecordID() - 1 - from;
    if (count > 0 && count < n) n = count;
    // A from past the end gives a negative n and an empty array, not an error.
    byte[][] records = new byte[n < 0 ? 0 : n][];
    for (int i = 0; i < records.length; i++) records[i] = rs.getRecord(from + i + 1);
    rs.closeRecordStore();
    return records;
  } catch (Exception e) {
    // Any failure, a missing store included, gives null rather than a partial array.
    return null;
  }
}

/** Overwrites the records from the 0-based position 'index' (record ids run from 1: stores are only replaced whole or appended to). */
public static void setRecords(String name, int index, byte[][] records) {
  try {
    RecordStore rs = RecordStore.openRecordStore(name, true);
    for (int i = 0; i < records.length; i++) {
      byte[] r = records[i];
      // A null record is written with no data. An id that does not exist throws, which ends the
      // loop silently.
      rs.setRecord(index + i + 1, r, 0, r == null ? 0 : r.length);
    }
    rs.closeRecordStore();
  } catch (Exception e) {
  }
}

/** Makes the store hold exactly these records (replace) or appends them. */
public static void saveRecords(String name, byte[][] records, boolean replace) {
  try {
    if (replace) {
      try {
        // Deleting first makes the new store start again at id 1, which the id arithmetic in
        // loadRecords relies on.
        RecordStore.deleteRecordStore(name);
      } catch (Exception e) { // none yet
      }
    }
    RecordStore rs = RecordStore.openRecordStore(name, true);
    for (int i = 0; i < records.length; i++) {
      byte[] r = records[i];
      // A null entry is added as an empty record, and getRecord reads that back as null.
      rs.addRecord(r, 0, r == null ? 0 : r.length);
    }
    rs.closeRecordStore();
  } catch (Exception e) {
  }
}

/** The string kept under key, or null. */
public static String loadString(String key) {
  byte[][] records = loadRecords(key, 0, 0);
  if (records == null || records.length == 0) return null;
  // An empty record comes back as null and is given as "".
  return records[0] == null ? "" : new String(records[0]);
}

public static void saveText(String key, String value) {
  // The store is replaced, so it holds just this one record.
  saveArray(key, new String[] {value});
}

/** Fills the array from what is kept, leaving its defaults when nothing is. */
public static void loadArray(String name, String[] array) {
  byte[][] records = loadRecords(name, 0, 0);
  // This stops at the shorter of the two. Array entries past the stored records keep their
  // defaults.
  for (int i = 0; records != null && i < records.length && i < array.length; i++)
    array[i] = records[i] == null ? "" : new String(records[i]);
}

public static void saveArray(String name, String[] array) {
  byte[][] records = new byte[array.length][];
  for (int i = 0; i < array.length; i++)
    records[i] = array[i] == null ? new byte[0] : array[i].getBytes();
  saveRecords(name, records, true);
}

// ---- numbers ----

/** The number in s, or -1 when it is empty or not a number. */
public static long parseLong(String s) {
  try {
    // trim allows surrounding blanks. A null s throws inside the try and also gives -1.
    return Long.parseLong(s.trim());
  } catch (Exception e) {
    // A typed "-1" and bad input give the same result.
    return -1L;
  }
}

public static int parseInt(String s) {
  // The cast keeps only the low 32 bits of a value outside the int range.
  return (int) parseLong(s);
}

/** An x100 input scaled once more. */
public static long parseCents(String s) {
  // Scales an x100 input once more, so "2000" gives 200000. Bad input gives -100.
  return parseLong(s) * 100L;
}

/** v/100 with two decimals and a sign. */
public static String formatCents(long v) {
  // For example, -1234 gives "-12.34" and 5 gives "0.05".
  StringBuffer sb = new StringBuffer();
  if (v < 0) {
    sb.append('-');
    v = -v;
  }
  sb.append(v / 100).append('.');
  appendTwo(sb, v % 100);
  return sb.toString();
}

private static void appendTwo(StringBuffer sb, long v) {
  // Pads to two digits only. v is expected to lie between 0 and 99.
  if (v < 10) sb.append('0');
  sb.append(v);
}

// ---- time ----

/** The countdown field's hhmmss (read from the right) in ms; below 1 when empty or zero. */
public static long parseDuration(String s) {
  long v = parseLong(s);
  // Empty or bad input gives -1 and "000" gives 0. Both come back below 1, and the countdown
  // rejects them.
  if (v < 1L) return v;
  // "13005" is 1 h, 30 min and 5 s, which is 5405000 ms. Minutes and seconds are not capped at 59,
  // so "90" gives 90 s.
  return (v / 10000) * timeUnits[3] + (v / 100 % 100) * timeUnits[2] + (v % 100) * timeUnits[1];
}

/** h:mm:ss.hh */
public static String formatDuration(long ms) {
  return formatMs(ms, true);
}

/** The time since start as h:mm:ss, with hundredths if asked. */
public static String formatClock(long start, boolean hundredths) {
  return formatMs(System.currentTimeMillis() - start, hundredths);
}

private static String formatMs(long ms, boolean hundredths) {
  StringBuffer sb = new StringBuffer();
  // Hours are not wrapped at 24. 3723450 ms gives "1:02:03.45".
  sb.append(ms / timeUnits[3]).append(':');
  appendTwo(sb, ms / timeUnits[2] % 60);
  sb.append(':');
  appendTwo(sb, ms / timeUnits[1] % 60);
  if (hundredths) {
    sb.append('.');
    appendTwo(sb, ms / 10 % 100);
  }
  return sb.toString();
}

/** The date and time of date (null: now) plus offset ms; oneLine gives the short form. Every caller passes seconds false. */
public static String formatTime(Date date, boolean seconds, long offset, boolean oneLine) {
  Calendar cal = Calendar.getInstance();
  // The offset is added before the calendar splits the time, so the day and month roll over
  // correctly. The default time zone is used.
  cal.setTime(new Date((date == null ? System.currentTimeMillis() : date.getTime()) + offset));
  StringBuffer sb = new StringBuffer();
  appendTwo(sb, cal.get(Calendar.DAY_OF_MONTH));
  // Subtracting JANUARY turns the calendar month into a 0 to 11 index.
  sb.append('-').append(monthNames[cal.get(Calendar.MONTH) - Calendar.JANUARY]);
  // The short form is "dd-Mon HH:MM". WorldTest reads the hour and minute at fixed positions in
  // it.
  if (!oneLine) sb.append('-').append(cal.get(Calendar.YEAR));
  sb.append(' ');
  appendTwo(sb, cal.get(Calendar.HOUR_OF_DAY));
  sb.append(':');
  appendTwo(sb, cal.get(Calendar.MINUTE));
  return sb.toString();
}

// ---- resources ----

public static Image loadImage(String path) {
  try {
    return Image.createImage(path);
  } catch (IOException e) {
    // A missing image stops the caller with the path as the message instead of returning null.
    throw new RuntimeException(path);
  }
}

/** The body of an HTTP GET; throws on failure. */
public static String fetchUrl(String url) throws IOException {
  HttpConnection c = (HttpConnection) Connector.open(url);
  try {
    // Any status other than 200 fails. Ts shows the failure as an "Error: " alert.
    if (c.getResponseCode() != HttpConnection.HTTP_OK)
      throw new IOException("HTTP " + c.getResponseCode());
    InputStream in = c.openInputStream();
    byte[] body = readAll(in, -1);
    in.close();
    // The body is always decoded as UTF-8, whatever the response says.
    return new String(body, "UTF-8");
  } finally {
    // The connection is closed on every path, including when the status check throws.
    c.close();
  }
}

/** count strings (a length byte, then the bytes XORed with key in turn) from byte offset of the package's data; null if unreadable. */
public static String[] readStrings(Class cls, int offset, int count, byte[] key) {
  try {
    InputStream in = cls.getResourceAsStream("data.bin");
    byte[] data = readAll(in, -1);
    in.close();
    String[] strings = new String[count];
    int p = offset;
    for (int i = 0; i < count; i++) {
      // The length byte is unsigned, 0 to 255, and counts bytes, not characters.
      int length = data[p++] & 0xff;
      // The key index restarts at 0 for each string. Decoding works in place on the read copy.
      for (int j = 0; j < length; j++) data[p + j] ^= key[j % key.length];
      strings[i] = new String(data, p, length, "UTF-8");
      p += length;
    }
    return strings;
  } catch (Exception e) {
    return null;
  }
}

/** Fills buffer with the table that audit names; false when it can't be read in full. */
public static boolean checkContent(Class cls, byte[] buffer, byte[] audit) {
  try {
    // The first byte of audit, taken as a char, names the resource. No other byte of audit is used
    // here.
    InputStream in = cls.getResourceAsStream((char) audit[0] + ".bin");
    byte[] data = readAll(in, buffer.length);
    in.close();
    // readAll can return up to 511 bytes more than asked, so only buffer.length bytes are copied.
    System.arraycopy(data, 0, buffer, 0, buffer.length);
    return true;
  } catch (Exception e) {
    return false;
  }
}

/** Reads all of in, or exactly max bytes. */
private static byte[] readAll(InputStream in, int max) throws IOException {
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  byte[] buf = new byte[512];
  int n;
  while ((max < 0 || out.size() < max) && (n = in.read(buf)) > 0) out.write(buf, 0, n);
  // With max below 0 this never throws, because a size is never negative.
  if (out.size() < max) throw new IOException("short");
  return out.toByteArray();
}

} // AppUtil
