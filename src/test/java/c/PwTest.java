/*
 * Checks the PIN-protected entry store: the first start asks to set a PIN, later starts ask for
 * it, and entries added, edited or deleted are still there after logging in again. login restarts
 * the MIDlet and logs in, so the list it returns shows what was stored.
 */
package c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import app.tools.Emu;

public class PwTest {

  /**
   * Passes the first-start alert, sets PIN 1234 and returns the entry list shown after login.
   */
  private static List setPin() {
    Emu.start("c.Pw");
    assertTrue(Emu.alert().startsWith("Set & Remember your PIN."));
    Form form = (Form) Emu.dismiss();
    Emu.fill(form, new String[] {"PIN", "1234", "Re-enter PIN", "1234"});
    return (List) Emu.press(form, AppUtil.cmdLogin);
  }

  private static Displayable login(String pin) {
    Emu.restart();
    Form form = (Form) Emu.current();
    Emu.fill(form, new String[] {"PIN", pin});
    return Emu.press(form, AppUtil.cmdLogin);
  }

  private static List add(List list, String title, String account) {
    Form edit = (Form) Emu.press(list, AppUtil.cmdNew);
    Emu.fill(edit, new String[] {"Title:", title, "Account/ID/#:", account, "PIN/Password:", "pw", "Note:", "n"});
    return (List) Emu.press(edit, AppUtil.cmdDone);
  }

  @Test
  public void firstStartSetsThePinAndLaterStartsLogInWithIt() {
    Emu.start("c.Pw");
    Form form = (Form) Emu.dismiss();
    // A two-digit PIN is refused, and two different entries are refused as a mismatch.
    Emu.fill(form, new String[] {"PIN", "12", "Re-enter PIN", "12"});
    Emu.press(form, AppUtil.cmdLogin);
    assertEquals("Invalid PIN!", Emu.alert());
    Emu.fill(form, new String[] {"PIN", "1234", "Re-enter PIN", "1243"});
    Emu.press(form, AppUtil.cmdLogin);
    assertEquals("PIN mismatch!", Emu.alert());
    // Only the second field is refilled; the first still holds 1234 from the previous fill.
    Emu.fill(form, new String[] {"Re-enter PIN", "1234"});
    assertTrue(Emu.press(form, AppUtil.cmdLogin) instanceof List);

    // A wrong PIN shows an alert, after which the login form shows a status starting with Last
    // logged.
    login("4321");
    assertEquals("Invalid PIN!", Emu.alert());
    form = (Form) Emu.dismiss();
    String status = ((StringItem) form.get(1)).getText();
    assertTrue(status, status.startsWith("Last logged:\n"));
    Emu.fill(form, new String[] {"PIN", "1234"});
    assertTrue(Emu.press(form, AppUtil.cmdLogin) instanceof List);
  }

  @Test
  public void entriesAreAddedEditedDeletedAndKeptUnderThePin() {
    List list = setPin();
    Form edit = (Form) Emu.press(list, AppUtil.cmdNew);
    // Saving an empty entry is refused with the shared invalid-input text.
    Emu.press(edit, AppUtil.cmdDone);
    assertEquals(AppUtil.invalidText, Emu.alert());
    list = add(add(list, "Bank", "4711"), "Mail", "me@x");
    assertEquals(2, list.size());

    Form detail = (Form) Emu.select(list, 0);
    assertEquals("Bank", detail.get(0).getLabel());
    // The detail form has the title as label and the account after the #/ID: heading.
    assertTrue(((StringItem) detail.get(0)).getText().indexOf("\n#/ID:\n 4711\n") >= 0);
    edit = (Form) Emu.press(detail, AppUtil.cmdEdit);
    assertEquals("4711", Emu.field(edit, "Account/ID/#:").getString());
    Emu.fill(edit, new String[] {"Account/ID/#:", "0815"});
    Emu.press(edit, AppUtil.cmdDone);

    // The edited account 0815 is shown after logging in again.
    list = (List) login("1234");
    assertEquals(2, list.size());
    detail = (Form) Emu.select(list, 0);
    assertTrue(((StringItem) detail.get(0)).getText().indexOf("\n#/ID:\n 0815\n") >= 0);
    list.setSelectedIndex(1, true);
    // Delete asks for confirmation naming the entry; OK returns to the list with one entry left.
    Form confirm = (Form) Emu.press(list, AppUtil.cmdDelete);
    assertTrue(((StringItem) confirm.get(0)).getText().indexOf("OK to delete the 'Mail' entry?") > 0);
    list = (List) Emu.press(confirm, AppUtil.cmdOk);
    assertEquals(1, list.size());

    list = (List) login("1234");
    assertEquals(1, list.size());
    assertEquals("Bank", list.getString(0));
  }

  @Test
  public void aboutIsShown() {
    Emu.press(setPin(), AppUtil.cmdAbout);
    assertEquals(AppUtil.aboutText, Emu.alert());
  }
}
