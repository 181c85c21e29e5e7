/*
 * Checks the unit converter: one list with six conversion groups and then five size charts. Each
 * conversion shows every unit pair with the value converted forward (=>) and back (<=).
 */
package c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import app.tools.Emu;

public class MsTest {

  /**
   * Opens the group, enters the value in its first item, converts, reads the result text and goes
   * back to the list.
   */
  private static String convert(List units, int unit, String value) {
    Form form = (Form) Emu.select(units, unit);
    Emu.fill(form, new String[] {form.get(0).getLabel(), value});
    Emu.press(form, AppUtil.cmdConvert);
    String result = ((StringItem) form.get(1)).getText();
    Emu.press(form, AppUtil.cmdBack);
    return result;
  }

  @Test
  public void convertsTemperatureAndEachPairBothWays() {
    Emu.start("c.Ms");
    List units = (List) Emu.current();
    // 100 °C is 212.00 °F and 100 °F is 37.777… °C, shown as 37.77, so results are cut to two
    // decimals rather than rounded; 0 gives -17.77 likewise.
    assertEquals("C | F\n => 212.00\n <= 37.77", convert(units, 0, "100"));
    assertEquals("C | F\n => 32.00\n <= -17.77", convert(units, 0, "0"));
    assertEquals("sq in|sq cm\n => 645.16\n <= 15.50\nsq ft|sq m\n => 9.29\n <= 1076.42\n"
        + "acre|ha\n => 40.47\n <= 247.09\nsq mi|sq km\n => 259.00\n <= 38.61\n", convert(units, 1, "100"));
    String length = convert(units, 2, "100");
    // Counting => gives the number of unit pairs in a group: 5 for length.
    assertEquals(5, length.split("=>").length - 1);
    assertTrue(length, length.startsWith("in|cm\n => 254.00\n <= 39.37\nft|m\n"));
    assertEquals(3, convert(units, 3, "1").split("=>").length - 1);
    assertEquals(3, convert(units, 4, "1").split("=>").length - 1);
    assertEquals(7, convert(units, 5, "1").split("=>").length - 1);

    Form form = (Form) Emu.select(units, 2);
    Emu.fill(form, new String[] {"Length", ""});
    Emu.press(form, AppUtil.cmdConvert);
    assertEquals(AppUtil.invalidText, Emu.alert());
  }

  @Test
  public void showsTheSizeCharts() {
    Emu.start("c.Ms");
    List units = (List) Emu.current();
    int[] lines = {7, 14, 20, 27, 20};
    String[] heads = {"US|UK|EU|JP\n2|6|34|5\n", "Neck: in|cm (EU)\n14|36\n", "Waist: in|cm\n26|66\n", "US M|US W|UK|EU\n4|5.5|3.5|36\n",
      "US|UK|EU\n4|3|20\n"};
    for (int i = 0; i < 5; i++) {
      Form chart = (Form) Emu.select(units, 6 + i);
      String text = ((StringItem) chart.get(0)).getText();
      assertEquals(heads[i], text.substring(0, heads[i].length()));
      // split drops trailing empty strings, so a closing newline does not add to the line count.
      assertEquals(lines[i], text.split("\n").length);
      Emu.press(chart, AppUtil.cmdBack);
    }
  }
}
