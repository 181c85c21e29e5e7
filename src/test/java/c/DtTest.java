/*
 * Checks the date calculator: it adds a signed day offset to the To date and counts calendar days
 * from the From date to that end date, whatever the time of day or a clock change.
 */
package c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import app.tools.Emu;

public class DtTest {

  /**
   * Sets the field to the given local date and hour with minutes, seconds and milliseconds at
   * zero; month is 0-based as Calendar uses.
   */
  private static void setDate(DateField f, int year, int month, int day, int hour) {
    Calendar cal = Calendar.getInstance();
    cal.set(year, month, day, hour, 0, 0);
    cal.set(Calendar.MILLISECOND, 0);
    f.setDate(cal.getTime());
  }

  @Test
  public void givesTheEndDateAndTheDaysFromFrom() {
    Emu.start("c.Dt");
    Form form = (Form) Emu.current();
    setDate((DateField) form.get(0), 2026, Calendar.JANUARY, 1, 12);
    setDate((DateField) form.get(1), 2026, Calendar.MARCH, 1, 12);
    Emu.fill(form, new String[] {"+/- days", "10"});
    Emu.press(form, AppUtil.calcCommand);
    // 1 Mar 2026 plus 10 days is 11 Mar, and 1 Jan to 11 Mar is 31 + 28 + 10 = 69 days; with -70
    // the end is 21 Dec, 11 days before 1 Jan.
    assertEquals("End date:\n Wed. 11-Mar-2026\nDays from-end:\n 69", ((StringItem) form.get(3)).getText());
    Emu.fill(form, new String[] {"+/- days", "-70"});
    Emu.press(form, AppUtil.calcCommand);
    assertEquals("End date:\n Sun. 21-Dec-2025\nDays from-end:\n -11", ((StringItem) form.get(3)).getText());
  }

  @Test
  public void countsWholeCalendarDaysWhateverTheTimeOfDay() {
    Emu.start("c.Dt");
    Form form = (Form) Emu.current();
    DateField to = (DateField) form.get(1);
    Calendar cal = Calendar.getInstance();
    cal.setTime(((DateField) form.get(0)).getDate());
    cal.add(Calendar.DAY_OF_MONTH, 14);
    // Puts To 14 days after From's date but at midnight, whatever time of day From holds, and the
    // count must still be 14.
    setDate(to, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0);
    Emu.press(form, AppUtil.calcCommand);
    assertTrue(((StringItem) form.get(3)).getText().endsWith("Days from-end:\n 14"));
  }

  @Test
  public void countsCalendarDaysOverAClockChange() {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    try {
      Emu.start("c.Dt");
      Form form = (Form) Emu.current();
      // Berlin moves its clocks on 31 March and 27 October 2024, so these spans hold a 23-hour and
      // a 25-hour day yet must count 4 and 8 days.
      setDate((DateField) form.get(0), 2024, Calendar.MARCH, 29, 0);
      setDate((DateField) form.get(1), 2024, Calendar.APRIL, 2, 0);
      Emu.press(form, AppUtil.calcCommand);
      assertEquals("End date:\n Tue. 02-Apr-2024\nDays from-end:\n 4", ((StringItem) form.get(3)).getText());
      setDate((DateField) form.get(0), 2024, Calendar.OCTOBER, 20, 0);
      setDate((DateField) form.get(1), 2024, Calendar.OCTOBER, 26, 0);
      Emu.fill(form, new String[] {"+/- days", "2"});
      Emu.press(form, AppUtil.calcCommand);
      assertEquals("End date:\n Mon. 28-Oct-2024\nDays from-end:\n 8", ((StringItem) form.get(3)).getText());
    } finally {
      TimeZone.setDefault(zone);
    }
  }
}
