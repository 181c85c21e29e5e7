package c;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import app.tools.Emu;

public class DtTest {

  private static void setDate(DateField f, int year, int month, int day) {
    Calendar cal = Calendar.getInstance();
    cal.set(year, month, day, 12, 0, 0);
    cal.set(Calendar.MILLISECOND, 0);
    f.setDate(cal.getTime());
  }

  @Test
  public void givesTheEndDateAndTheDaysFromFrom() {
    Emu.start("c.Dt");
    Form form = (Form) Emu.current();
    setDate((DateField) form.get(0), 2026, Calendar.JANUARY, 1);
    setDate((DateField) form.get(1), 2026, Calendar.MARCH, 1);
    Emu.fill(form, new String[] {"+/- days", "10"});
    Emu.press(form, AppUtil.calcCommand);
    assertEquals("End date:\n Wed. 11-Mar-2026\nDays from-end:\n 69", ((StringItem) form.get(3)).getText());
    Emu.fill(form, new String[] {"+/- days", "-70"});
    Emu.press(form, AppUtil.calcCommand);
    assertEquals("End date:\n Sun. 21-Dec-2025\nDays from-end:\n -11", ((StringItem) form.get(3)).getText());
  }
}
