package app.tools;

import static org.junit.Assert.assertEquals;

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
    assertEquals("Last saved bill:\n" + AppUtil.formatTime(null, false, 0L, false) + "\n" + result, shown);
  }
}
