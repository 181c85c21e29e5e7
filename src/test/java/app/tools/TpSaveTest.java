/*
 * Calculates a one-person bill of 2000 (20.00) in Tip, saves it, restarts, and checks that the
 * start screen shows the saved-bill heading, a stamp of now, and the same result text.
 */
package app.tools;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class TpSaveTest {

  @Test
  public void savedBillIsShownAtTheNextStart() {
    Form form = TpTest.open();
    Emu.fill(form, new String[] {"persons", "1", "bill (x100)", "2000"});
    Emu.press(form, AppUtil.CALCULATE);
    String result = Emu.text(form);
    Emu.press(form, AppUtil.SAVE);
    Emu.restart();
    String shown = Emu.text((Form) Emu.current());
    assertTrue(shown, shown.startsWith("Last saved bill:\n") && Emu.showsNow(shown, 0L, false) && shown.endsWith("\n" + result));
  }
}
