/*
 * Drives the SW stopwatch MIDlet in the headless emulator through Emu: each test starts it, works
 * its form and its CountdownCanvas with commands, keys and taps, and reads the canvas's fields and
 * the form's string items directly. The run and end helpers wrap the START, STOP, END order the
 * canvas needs before the result form comes back. Records outlive Emu.restart, so two tests check
 * that a saved run and a countdown value are shown again at the next start.
 */
package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SWTest {

  /**
   * START on the form must hand over to the canvas; the 300 ms pause lets the clock move so
   * shownTime is above zero.
   */
  private CountdownCanvas run(Form form) {
    Displayable d = Emu.press(form, AppUtil.START);
    assertTrue(d instanceof CountdownCanvas);
    Emu.pause(300);
    return (CountdownCanvas) d;
  }

  /**
   * STOP has to come before END: the assert checks the canvas has paused, and END then gives back
   * the form holding the result.
   */
  private Form end(CountdownCanvas canvas) {
    Emu.press(canvas, AppUtil.STOP);
    assertTrue(!canvas.running);
    return (Form) Emu.press(canvas, AppUtil.END);
  }

  @Test
  public void stopwatchRunIsSavedAndShownAtNextStart() {
    Emu.start("app.tools.SW");
    Form form = (Form) Emu.current();
    CountdownCanvas canvas = run(form);
    assertTrue(canvas.shownTime > 0);
    Emu.press(canvas, AppUtil.STOP);
    long paused = canvas.shownTime;
    Emu.pause(200);
    // While paused, shownTime must not move during 200 ms.
    assertEquals(paused, canvas.shownTime);
    // A second START resumes from the paused value rather than from zero, so the time grows past
    // it.
    Emu.press(canvas, AppUtil.START); // goes on
    Emu.pause(200);
    assertTrue(canvas.shownTime > paused);
    form = end(canvas);
    String result = Emu.text(form);
    // Running time is about 500 ms plus overhead, still under one second; indexOf > 0 because
    // other text stands before the run line.
    assertTrue(result, result.indexOf("Run: 0:00:00.") > 0);
    assertTrue(result, Emu.showsNow(result, 0L, false));
    Emu.press(form, AppUtil.SAVE);

    // The emulator runs with memory RMS, and restart keeps its records, so the saved run is read
    // back.
    Emu.restart();
    form = (Form) Emu.current();
    // startText is the stamp the canvas kept for this run, now listed under the saved-run heading.
    assertTrue(Emu.text(form).indexOf("Saved run:\n" + canvas.startText) > 0);
  }

  @Test
  public void splitsGoToTheCaptionAndTheResultUpToNine() {
    Emu.start("app.tools.SW");
    CountdownCanvas canvas = run((Form) Emu.current());
    assertEquals("Split: hit Fire/Go", new String(canvas.captions[0]));
    for (int i = 1; i <= 10; i++) {
      // getKeyCode(8) maps the FIRE game action to a key; ten presses go one past the limit of
      // nine splits.
      canvas.keyPressed(canvas.getKeyCode(8)); // Fire
      if (i == 1) assertTrue(new String(canvas.captions[0]).startsWith("1| 0:00:00."));
    }
    assertEquals("Max 9 splits.", new String(canvas.captions[0]));
    String result = Emu.text(end(canvas));
    // The ended run lists splits numbered from 1 up to 9.
    assertTrue(result, result.indexOf("\n1| ") > 0 && result.indexOf("\n9| ") > 0);
  }

  @Test
  public void counterModeCountsTaps() {
    Emu.start("app.tools.SW");
    Form form = (Form) Emu.current();
    // Emu.tick also calls the form's item listener, so the mode switch from splits to counts takes
    // effect.
    Emu.tick(form, "Counter/No Split");
    CountdownCanvas canvas = run(form);
    assertEquals("Count: hit Fire/Go", new String(canvas.captions[0]));
    // Each release counts as one tap, so two give "Count: 2".
    canvas.pointerReleased(10, 10);
    canvas.pointerReleased(10, 10);
    assertEquals("Count: 2", new String(canvas.captions[0]));
  }

  @Test
  public void countdownChecksItsValueExpiresWithAlarmAndKeepsTheValue() {
    Emu.start("app.tools.SW");
    Form form = (Form) Emu.current();
    Emu.tick(form, AppUtil.COUNTDOWN_LABEL);
    Emu.press(form, AppUtil.START);
    // An empty field parses to -1, which parseDuration passes through as below 1, so it is
    // rejected.
    assertEquals(AppUtil.INVALID_INPUT, Emu.alert());
    Emu.field(form, AppUtil.COUNTDOWN_KEY).setString("000");
    Emu.press(form, AppUtil.START);
    // "000" parses to 0, also below 1, so it alerts again.
    assertEquals(AppUtil.INVALID_INPUT, Emu.alert());

    Emu.tick(form, "Alarm");
    // Read from the right as hhmmss, "1" is 0 h, 0 min, 1 s: 0*3600000 + 0*60000 + 1*1000 = 1000
    // ms, shown as 0:00:01.00.
    Emu.field(form, AppUtil.COUNTDOWN_KEY).setString("1");
    CountdownCanvas canvas = (CountdownCanvas) Emu.press(form, AppUtil.START);
    assertEquals("0:00:01.00", new String(canvas.captions[1]));
    Displayable shown = canvas;
    // Each Emu.current call sleeps 100 ms, so this polls for about 4 s while the 1 s countdown
    // runs out.
    for (int i = 0; i < 40 && !(shown instanceof Alert); i++) shown = Emu.current(); // the 1 s runs out
    Alert alarm = (Alert) shown;
    assertEquals("Count down - expired!", alarm.getString());
    assertEquals(AlertType.ALARM, alarm.getType());
    Emu.pause(200); // the result is set just after the alert is shown
    String result = Emu.text(form);
    assertTrue(result, result.indexOf("Count down - expired!") > 0 && result.indexOf("Count Down: 0:00:01.00") > 0);

    Emu.restart();
    form = (Form) Emu.current();
    Emu.tick(form, AppUtil.COUNTDOWN_LABEL);
    // After restart, the countdown field holds the "1" entered before.
    assertEquals("1", Emu.field(form, AppUtil.COUNTDOWN_KEY).getString());
  }

  @Test
  public void helpIsShown() {
    Emu.start("app.tools.SW");
    Emu.press(Emu.current(), AppUtil.HELP);
    // HELP on the first screen shows HELP_TEXT in an alert.
    assertEquals(AppUtil.HELP_TEXT, Emu.alert());
  }
}
