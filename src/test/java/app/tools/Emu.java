package app.tools;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: runs a MIDlet in the headless MicroEmulator and works its screens as a user would. */
public class Emu {

  public static MIDlet start(String midletClass) {
    // The system class loader lets tests read and reset the MIDlet's static fields directly.
    // "--rms memory" keeps record stores off disk.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
    // This is a fixed wait for startApp to set the first screen.
    pause(300);
    return MIDletBridge.getCurrentMIDlet();
  }

  /** Ends the MIDlet and starts it anew in the same emulator, keeping its records. */
  public static MIDlet restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    pause(300);
    return MIDletBridge.getCurrentMIDlet();
  }

  public static Displayable current() {
    // Lets screen changes queued by the emulator land before the screen is read.
    pause(100);
    return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  /** The text of the alert on screen, or null when none is shown. */
  public static String alert() {
    Displayable d = current();
    return d instanceof Alert ? ((Alert) d).getString() : null;
  }

  /** Dismisses the alert on screen and gives the screen after it. */
  public static Displayable dismiss() {
    // Read as a static field, since o is null.
    Displayable next = (Displayable) get(null, Alert.class, "nextDisplayable");
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(next);
    return current();
  }

  /** Chooses command c on screen d, through d's own listener. */
  public static Displayable press(Displayable d, Command c) {
    ((CommandListener) get(d, Displayable.class, "listener")).commandAction(c, d);
    return current();
  }

  /** Selects entry i of list l. */
  public static Displayable select(List l, int i) {
    // The index is selected before SELECT_COMMAND so that the listener reads i.
    l.setSelectedIndex(i, true);
    return press(l, List.SELECT_COMMAND);
  }

  /** Ticks or unticks the first option of the choice labelled (or reading) label on form f. */
  public static void tick(Form f, String label) {
    for (int i = 0; i < f.size(); i++) {
      Item it = f.get(i);
      // Only the text of option 0 is compared; the group's label is not.
      if (it instanceof ChoiceGroup && label.equals(((ChoiceGroup) it).getString(0))) {
        ChoiceGroup cg = (ChoiceGroup) it;
        cg.setSelectedIndex(0, !cg.isSelected(0));
        // Changing a selection from code does not notify the form's listener, so it is called here
        // by hand.
        ItemStateListener l = (ItemStateListener) get(f, Form.class, "itemStateListener");
        if (l != null) l.itemStateChanged(cg);
        return;
      }
    }
    throw new AssertionError("no choice " + label);
  }

  /** True when text holds the date and time of now plus offset ms, allowing for a minute that turned since. */
  public static boolean showsNow(String text, long offset, boolean oneLine) {
    return text.indexOf(AppUtil.formatTime(null, false, offset, oneLine)) >= 0
        || text.indexOf(AppUtil.formatTime(null, false, offset - 60000L, oneLine)) >= 0;
  }

  public static TextField field(Form f, String label) {
    for (int i = 0; i < f.size(); i++)
      if (f.get(i) instanceof TextField && label.equals(f.get(i).getLabel())) return (TextField) f.get(i);
    throw new AssertionError("no field " + label);
  }

  /** Sets the fields of form f: label, value, label, value ... */
  public static void fill(Form f, String[] labelsAndValues) {
    // The array must hold pairs; an odd length throws on the last label.
    for (int i = 0; i < labelsAndValues.length; i += 2) field(f, labelsAndValues[i]).setString(labelsAndValues[i + 1]);
  }

  /** The labels and texts of the string items on form f. */
  public static String text(Form f) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < f.size(); i++)
      if (f.get(i) instanceof StringItem) {
        if (f.get(i).getLabel() != null) sb.append(f.get(i).getLabel());
        // Label and text are joined with nothing between them, and each item ends with a newline.
        sb.append(((StringItem) f.get(i)).getText()).append('\n');
      }
    return sb.toString();
  }

  /** Starts stubs/StandIn on a free port with these rates (CODE=RATE) and points the JVM's HTTP proxy at it. */
  public static Process standIn(String[] rates) throws Exception {
    java.net.ServerSocket free = new java.net.ServerSocket(0);
    String port = Integer.toString(free.getLocalPort());
    // The port is released again so that the child process can bind it.
    free.close();
    String[] cmd = new String[rates.length + 3];
    // The JVM in java.home runs the stub source file directly.
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "stubs/StandIn.java";
    cmd[2] = port;
    System.arraycopy(rates, 0, cmd, 3, rates.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Blocks until the first output line, which is taken to mean the server is listening. Errors
    // also unblock it, because stderr is merged into stdout.
    new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream())).readLine(); // listening
    // The MIDlet's HTTP requests then reach the stub whatever host they name.
    proxy(port);
    return p;
  }

  /** Points the JVM's HTTP proxy at a server that takes one request and, ms later, closes it unanswered. */
  public static void unanswered(final long ms) throws Exception {
    final java.net.ServerSocket server = new java.net.ServerSocket(0);
    proxy(Integer.toString(server.getLocalPort()));
    new Thread() {
      public void run() {
        try {
          java.net.Socket s = server.accept();
          // Holds the request open for ms, then closes it, so the client gets an error with no
          // response.
          pause(ms);
          s.close();
          server.close();
        } catch (Exception e) {
        }
      }
    }.start();
  }

  /** Waits (up to 20 s) while d is on screen, as a fetch runs on its own thread, and gives the screen after it. */
  public static Displayable await(Displayable d) {
    // The body is empty on purpose: each current() waits 100 ms, so 200 rounds is 20 s.
    for (int i = 0; i < 200 && current() == d; i++);
    return current();
  }

  public static void proxy(String port) {
    // These settings last for the rest of this JVM and are not reset.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", port);
  }

  /** Sets a static field as a fresh VM would have it (tests share one VM). */
  public static void reset(Class cls, String name, Object value) {
    try {
      field(cls, name).set(null, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object get(Object o, Class cls, String name) {
    try {
      return field(cls, name).get(o);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Class cls, String name) throws Exception {
    Field f = cls.getDeclaredField(name);
    // Needed because the fields read and set here are private.
    f.setAccessible(true);
    return f;
  }

  public static void pause(long ms) {
    try {
      // An interrupt ends the pause early without a report.
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }
}
