/*
 * Tests the Tp tip calculator, whose amounts and rates are entered x100 and whose Calculate
 * command writes the result into string items. Wrong inputs raise alerts that name the field. Tax,
 * tip and the post-tax flag are kept in records; because Tp holds its defaults statically and
 * tests share one VM, the test puts them back before restart so the kept values can only come from
 * records.
 */
package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class TpTest {

  /** Starts Tip; the instructions show until a calculation has kept its values (static within this JVM). */
  static Form open() {
    Emu.start("app.tools.Tp");
    // The instruction alert may or may not be up, depending on whether an earlier test already
    // kept values in this VM.
    return Emu.alert() == null ? (Form) Emu.current() : (Form) Emu.dismiss();
  }

  @Test
  public void calculatesTheSplitAndKeepsTaxTipAndPostTax() {
    Emu.start("app.tools.Tp");
    assertTrue(Emu.alert().startsWith("Enter bill, tax and tip"));
    Form form = (Form) Emu.dismiss();
    // Ticking this choice shows the tax and tip fields, whose defaults are 750 and 1500 (7.50% and
    // 15%).
    Emu.tick(form, "edit tax & tip");
    Emu.fill(form, new String[] {"persons", "2", "bill (x100)", "10000"});
    assertEquals("750", Emu.field(form, "tax% (x100)").getString());
    Emu.press(form, AppUtil.CALCULATE);
    String result = Emu.text(form);
    // Exact split: bill 10000 is 100.00, tax 7.50% gives 7.50, tip 15% of the pre-tax bill gives
    // 15.00, total 122.50, and each of 2 pays 61.25.
    assertTrue(result, result.indexOf("Bill: 100.00\nTax: 7.50\nTip: 15.00\nTotal: 122.50\nEach: 61.25") > 0);
    // Rounded line: each goes up to 61.50, so the total is 123.00 and the tip becomes 123.00 -
    // 100.00 - 7.50 = 15.50, shown next to the exact values.
    assertTrue(result, result.indexOf("Each: 61.50/61.25\nTotal: 123.00/122.50\nTip: 15.50/15.00") > 0);

    Emu.field(form, "tax% (x100)").setString("800");
    Emu.tick(form, "bill is post-tax");
    Emu.press(form, AppUtil.CALCULATE);
    Emu.reset(Tp.class, "defaults", new String[] {"750", "1500", "2"}); // as a fresh VM has them
    Emu.restart();
    assertNull(Emu.alert()); // no instructions once values are kept
    form = (Form) Emu.current();
    // Item 2 is the post-tax choice, still ticked after restart.
    assertTrue(((ChoiceGroup) form.get(2)).isSelected(0));
    Emu.tick(form, "edit tax & tip");
    assertEquals("800", Emu.field(form, "tax% (x100)").getString());
  }

  @Test
  public void wrongInputsAlertAndResetTheirField() {
    Form form = open();
    Emu.tick(form, "edit tax & tip");
    Emu.press(form, AppUtil.CALCULATE);
    // Persons is left empty, so the first check fails on it.
    assertEquals("Wrong number of persons!", Emu.alert());
    Emu.fill(form, new String[] {"persons", "3", "bill (x100)", "0"});
    Emu.press(form, AppUtil.CALCULATE);
    // A bill of 0 is rejected.
    assertTrue(Emu.alert().startsWith("Wrong bill!"));
    String tax = Emu.field(form, "tax% (x100)").getString(), tip = Emu.field(form, "tip% (x100)").getString();
    Emu.fill(form, new String[] {"bill (x100)", "5000", "tax% (x100)", ""});
    Emu.press(form, AppUtil.CALCULATE);
    assertTrue(Emu.alert().startsWith("Wrong tax!"));
    // A wrong tax alerts and puts its field back to the value it held before.
    assertEquals(tax, Emu.field(form, "tax% (x100)").getString());
    Emu.fill(form, new String[] {"tip% (x100)", ""});
    Emu.press(form, AppUtil.CALCULATE);
    assertTrue(Emu.alert().startsWith("Wrong tip!"));
    assertEquals(tip, Emu.field(form, "tip% (x100)").getString());
  }
}
