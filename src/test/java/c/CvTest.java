/*
 * Drives the currency converter through the emulator: converting an amount into each shown
 * currency, editing and resetting the rate list, online updates and help. Rates are keyed in as
 * hundredths, so 2518 is listed as CZK 25.18. restart clears the static record cache before
 * starting the MIDlet again, so only stored data carries over.
 */
package c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import app.tools.Emu;

public class CvTest {

  @After
  public void freshVm() {
    // Runs after each test too, so no test starts with records held in the static field.
    Emu.reset(Cv.class, "storedRecords", null);
  }

  private static Form start() {
    Emu.start("c.Cv");
    return (Form) Emu.current();
  }

  private static String info(Form main) {
    return ((StringItem) main.get(1)).getText();
  }

  private static List rates(Form main) {
    return (List) Emu.press(main, (Command) Emu.get(null, Cv.class, "ratesCommand"));
  }

  private static Form edit(Form form, String code, String rate) {
    Emu.fill(form, new String[] {"Code (3 letters):", code, "Rate (x100)", rate});
    Emu.press(form, AppUtil.saveCommand);
    return form;
  }

  @Test
  public void convertsAnAmountIntoEveryShownCurrency() {
    Form main = start();
    assertEquals("EUR (x100)", main.get(0).getLabel());
    Emu.press(main, AppUtil.calcCommand);
    assertEquals(AppUtil.invalidInputText, Emu.alert());
    Emu.fill(main, new String[] {"EUR (x100)", "10000"});
    Emu.press(main, AppUtil.calcCommand);
    // The amount 10000 is 100.00 EUR, and each line is that sum times the listed rate, e.g. USD
    // 1.03 gives 103.00.
    assertEquals("EUR 100.00\n------------\nEUR 100.00\nUSD 103.00\nJPY 16226.00\nGBP 83.00\nCHF 94.00\n", info(main));
  }

  @Test
  public void ratesAreEditedAddedDeletedSetAndResetAndKept() {
    Form main = start();
    List list = rates(main);
    assertEquals(29, list.size());
    assertEquals("USD 1.03", list.getString(1));
    Emu.select(list, 0);
    assertEquals("EUR (euro) entry cannot be modified!", Emu.alert());
    Emu.press(list, AppUtil.cmdDelete);
    assertEquals("EUR (euro) entry cannot be modified!", Emu.alert());

    Form form = (Form) Emu.select(list, 5); // CZK: rate and shown flag
    assertEquals("2518", Emu.field(form, "Rate (x100)").getString());
    // Ticking the flag puts CZK into the results; saving returns to the list and marks CZK as
    // manually updated on the main form.
    Emu.tick(form, "Show in results");
    assertTrue(edit(form, "CZK", "2600") == form && Emu.current() == list);
    assertEquals("CZK 26.00", list.getString(5));
    assertTrue(info(main).endsWith("\n(Manual, rate updated: CZK)"));

    form = (Form) Emu.press(list, AppUtil.cmdNew);
    edit(form, "AB", "100");
    assertEquals(AppUtil.invalidInputText, Emu.alert());
    // The code is compared in upper case, so lower-case usd clashes with USD, and xau below is
    // stored as XAU.
    edit(form, "usd", "100");
    assertEquals("USD code already in use!", Emu.alert());
    edit(form, "xau", "5");
    assertEquals("XAU 0.05", list.getString(29));

    list.setSelectedIndex(3, true); // GBP current
    Emu.press(list, (Command) Emu.get(null, Cv.class, "setCurrentCommand"));
    main = restart();
    assertEquals("GBP (x100)", main.get(0).getLabel());
    assertTrue(info(main).endsWith("\n(Manual, rate updated: CZK)"));
    Emu.fill(main, new String[] {"GBP (x100)", "8300"});
    Emu.press(main, AppUtil.calcCommand);
    // 8300 hundredths of GBP at rate 0.83 is 100 EUR, which gives CZK 2600.00 at the new rate
    // 26.00 and XAU 5.00 at 0.05.
    assertEquals("GBP 83.00\n------------\nEUR 100.00\nUSD 103.00\nJPY 16226.00\nGBP 83.00\nCHF 94.00\nCZK 2600.00\nXAU 5.00\n", info(main));

    list = rates(main);
    list.setSelectedIndex(13, true); // AUD gone
    Form confirm = (Form) Emu.press(list, AppUtil.cmdDelete);
    assertTrue(((StringItem) confirm.get(0)).getText().indexOf("delete the 'AUD' entry") > 0);
    Emu.press(confirm, AppUtil.cmdOk);
    list = rates(restart());
    assertEquals("XAU 0.05", list.getString(28));
    // Deleting AUD at index 13 moves BRL up to 13 and XAU from 29 to 28.
    assertEquals("BRL 6.37", list.getString(13));

    Emu.press((Form) Emu.press(list, AppUtil.cmdReset), AppUtil.cmdOk);
    list = rates(restart());
    // Reset brings back the 29 default entries and rates, dropping XAU and restoring AUD and CZK
    // 25.18.
    assertEquals(29, list.size());
    assertEquals("AUD 1.66", list.getString(13));
    assertEquals("CZK 25.18", list.getString(5));
  }

  private Form restart() {
    freshVm();
    Emu.restart();
    return (Form) Emu.current();
  }

  @Test
  public void updatesOnlineFromTheFeedOrAlerts() throws Exception {
    Form main = start();
    List list = rates(main);
    // The first update meets a feed that does not answer: the confirm form keeps the wait text
    // until the request fails with an alert starting with 'Error: '.
    Emu.unanswered(1500);
    Form confirm = (Form) Emu.press(list, AppUtil.updateCommand);
    assertEquals(confirm, Emu.press(confirm, AppUtil.cmdOk)); // the wait shows while the feed is fetched
    assertEquals(AppUtil.waitText, ((StringItem) confirm.get(0)).getText());
    Emu.await(confirm);
    assertTrue(Emu.alert(), Emu.alert().startsWith("Error: "));

    // Runs a local feed with four rates; XXX matches no entry, so 3 rates count as updated.
    // destroy in finally stops the process even when an assertion fails.
    Process standIn = Emu.standIn(new String[] {"USD=1.1750", "JPY=182.4500", "HUF=410.5", "XXX=2.0000"});
    try {
      Emu.press((Form) Emu.press(list, AppUtil.updateCommand), AppUtil.cmdOk);
      assertEquals(list, Emu.await(confirm));
    } finally {
      standIn.destroy();
    }
    assertEquals("USD 1.17", list.getString(1));
    assertEquals("JPY 182.45", list.getString(2));
    assertEquals("HUF 410.50", list.getString(7));
    assertTrue(info(main), info(main).endsWith("\n(Online, updated rates: 3)"));
    assertEquals("USD 1.17", rates(restart()).getString(1));
  }

  @Test
  public void helpIsShown() {
    Emu.press(start(), AppUtil.helpCommand);
    assertEquals(AppUtil.helpText, Emu.alert());
  }
}
