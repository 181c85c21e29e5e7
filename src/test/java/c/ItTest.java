/*
 * Exercises the tick list: ticking by selection, adding, editing, deleting and resetting items,
 * and checking after each restart that the changes were stored. Items are listed as [] or [x]
 * before the text.
 */
package c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import app.tools.Emu;

public class ItTest {

  @Test
  public void itemsAreTickedAddedEditedDeletedResetAndKept() {
    Emu.start("c.It");
    List list = (List) Emu.current();
    assertEquals(75, list.size());
    assertEquals("[] Passport", list.getString(0));
    // Selecting an entry ticks it, here Passport and Tickets.
    Emu.select(list, 0);
    Emu.select(list, 2);
    assertEquals("[x] Passport", list.getString(0));

    Form edit = (Form) Emu.press(list, AppUtil.cmdNew);
    Emu.fill(edit, new String[] {"Item:", ""});
    Emu.press(edit, AppUtil.cmdDone);
    assertEquals(AppUtil.invalidText, Emu.alert());
    Emu.fill(edit, new String[] {"Item:", "Sun hat"});
    Emu.press(edit, AppUtil.cmdDone);
    assertEquals("[] Sun hat", list.getString(75));

    list.setSelectedIndex(0, true);
    edit = (Form) Emu.press(list, AppUtil.cmdEdit);
    assertEquals("Passport", Emu.field(edit, "Item:").getString());
    Emu.fill(edit, new String[] {"Item:", "Passports"});
    Emu.press(edit, AppUtil.cmdDone);
    // Editing the text keeps the tick.
    assertEquals("[x] Passports", list.getString(0));

    list = restart();
    assertEquals("[x] Passports", list.getString(0));
    assertEquals("[x] Tickets", list.getString(2));
    assertEquals("[] Sun hat", list.getString(75));

    list.setSelectedIndex(1, true);
    Form confirm = (Form) Emu.press(list, AppUtil.cmdDelete);
    assertTrue(((StringItem) confirm.get(0)).getText().indexOf("delete the 'ID card' entry") > 0);
    Emu.press(confirm, AppUtil.cmdOk);
    // After deleting ID card, reset clears the ticks but keeps the edited text and the deletion:
    // 75 plus Sun hat minus ID card gives 75 entries again.
    Emu.press((Form) Emu.press(list, AppUtil.cmdReset), AppUtil.cmdOk);
    list = restart();
    assertEquals(75, list.size());
    assertEquals("[] Passports", list.getString(0));
    assertEquals("[] Tickets", list.getString(1));
  }

  /**
   * Sets the static items back to null, then starts the MIDlet again, so the list can only come
   * from storage.
   */
  private static List restart() {
    Emu.reset(It.class, "items", null); // as a fresh VM has them
    Emu.restart();
    return (List) Emu.current();
  }
}
