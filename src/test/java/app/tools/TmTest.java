/*
 * Checks the Tm timers MIDlet, whose form holds twelve items, read here as a choice followed by a
 * string item for each of six timers. Ticking a choice starts its timer and relabels it with the
 * start date and time; unticking freezes the elapsed text beneath it. Before the restart, Tm's
 * static arrays are set back as a fresh VM has them, so what the restarted form shows can only
 * come from records.
 */
package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class TmTest {

  @Test
  public void timersRunStopAndSurviveARestart() {
    Emu.start("app.tools.Tm");
    Form form = (Form) Emu.current();
    assertEquals(12, form.size());
    // The first tick relabels the first timer, so the second call finds the next "Press to start"
    // choice and starts the second timer too.
    Emu.tick(form, "Press to start");
    Emu.tick(form, "Press to start");
    String started = ((ChoiceGroup) form.get(0)).getString(0);
    assertTrue(started, Emu.showsNow(started, 0L, false));
    Emu.pause(2000);
    String running = ((StringItem) form.get(1)).getText();
    // After 2 s the elapsed text reads as " [ 0:00:0x ]".
    assertTrue(running, running.startsWith(" [ 0:00:0") && running.endsWith(" ]"));
    // The first choice now carries the start stamp as its label, so it is found by that text.
    Emu.tick(form, started); // the first timer off
    String stopped = ((StringItem) form.get(1)).getText();
    Emu.pause(1200);
    // Unchanged after 1.2 s shows the first timer has stopped.
    assertEquals(stopped, ((StringItem) form.get(1)).getText());

    String off = "Press to start"; // as a fresh VM has them
    Emu.reset(Tm.class, "startTimes", new long[6]);
    Emu.reset(Tm.class, "startStamps", new String[] {"0", "0", "0", "0", "0", "0"});
    Emu.reset(Tm.class, "startLabels", new String[] {off, off, off, off, off, off});
    Emu.reset(Tm.class, "elapsedTexts", new String[] {"\n", "\n", "\n", "\n", "\n", "\n"});
    Emu.restart();
    form = (Form) Emu.current();
    ChoiceGroup first = (ChoiceGroup) form.get(0);
    assertFalse(first.isSelected(0));
    assertEquals(started, first.getString(0));
    assertEquals(stopped, ((StringItem) form.get(1)).getText());
    // The second timer (item 2) comes back still running, while the third (item 4) was never
    // started.
    assertTrue(((ChoiceGroup) form.get(2)).isSelected(0));
    assertFalse(((ChoiceGroup) form.get(4)).isSelected(0));
  }
}
