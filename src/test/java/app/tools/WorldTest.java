/*
 * Drives WorldClockMidlet and its DialCanvas, which show five city rows, row 0 being the home city
 * marked with "+". Cities are chosen from a letter-group list and then a city list. The tests read
 * the static fields cityInfo, timeLines, pendingSlot and DialCanvas.mode directly. Because tests
 * share one VM, freshVm resets keys and pendingSlot after each test. Until a home city is set, the
 * MIDlet alerts at start and refuses to set the time; a set home time is kept as a minute offset
 * in a record.
 */
package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class WorldTest {

  @After
  public void freshVm() {
    // The five row keys a fresh VM starts with; the first goes with the unset home row shown as "+
    // Press to set".
    Emu.reset(WorldClockMidlet.class, "keys", new String[] {"-1", "280", "347", "502", "332"});
    WorldClockMidlet.pendingSlot = 0;
  }

  private static DialCanvas start() {
    Emu.start("app.tools.WorldClockMidlet");
    assertTrue(Emu.alert().startsWith("The home(+) city must be set first."));
    return (DialCanvas) Emu.dismiss();
  }

  private static void key(DialCanvas canvas, int action) {
    // Game actions are turned into the canvas's own key codes.
    canvas.keyPressed(canvas.getKeyCode(action));
  }

  /** Picks city name in letter group group of the city list on screen. */
  private static void pick(int group, String name) {
    // Selecting the letter group opens the list of its cities.
    List cities = (List) Emu.select((List) Emu.current(), group);
    for (int i = 0; i < cities.size(); i++)
      if (cities.getString(i).equals(name)) {
        Emu.select(cities, i);
        return;
      }
    throw new AssertionError(name);
  }

  /** Sets row slot to city name of letter group group. */
  private static void setRow(DialCanvas canvas, int slot, int group, String name) {
    while (WorldClockMidlet.pendingSlot < slot) key(canvas, Canvas.DOWN);
    // DOWN moves pendingSlot until it reaches slot, then FIRE opens the letter list; an alert,
    // such as the home-not-set one, is dismissed first.
    key(canvas, Canvas.FIRE);
    if (Emu.alert() != null) Emu.dismiss();
    pick(group, name);
  }

  private static int minutes(String time) { // "dd-Mon HH:MM ..."
    // Hour sits at chars 7-8 and minute at 10-11, so "dd-Mon 14:30" gives 14*60 + 30 = 870.
    return Integer.parseInt(time.substring(7, 9)) * 60 + Integer.parseInt(time.substring(10, 12));
  }

  @Test
  public void showsFiveRowsWithTimeAndPhoneCode() {
    start();
    assertEquals("+ Press to set", WorldClockMidlet.cityInfo[0]);
    assertEquals("London, UK", WorldClockMidlet.cityInfo[1]);
    assertEquals("New York', USA", WorldClockMidlet.cityInfo[2]);
    assertEquals("Tokyo, Japan", WorldClockMidlet.cityInfo[3]);
    assertEquals("Moscow, Russia", WorldClockMidlet.cityInfo[4]);
    // Each time line ends with the city's phone code.
    assertTrue(WorldClockMidlet.timeLines[3], WorldClockMidlet.timeLines[3].endsWith(" +81"));
    assertTrue(WorldClockMidlet.timeLines[2], WorldClockMidlet.timeLines[2].endsWith(" +1"));
  }

  @Test
  public void setsRowCitiesKeepsThemAndANewHomeResetsTheTime() {
    DialCanvas canvas = start();
    setRow(canvas, 0, 9, "Reykjavik");
    setRow(canvas, 4, 3, "Delhi");
    assertEquals("+Reykjavik, Iceland", WorldClockMidlet.cityInfo[0]);
    assertEquals("Delhi, India", WorldClockMidlet.cityInfo[4]);
    int apart = minutes(WorldClockMidlet.timeLines[4]) - minutes(WorldClockMidlet.timeLines[0]);
    // Delhi runs 330 minutes (5:30) ahead of Reykjavik; adding 1440 keeps the result right when
    // Delhi's clock has already passed midnight.
    assertEquals(330, (apart + 1440) % 1440);

    // Called by hand so the restarted MIDlet has to read the rows from records.
    freshVm();
    Emu.restart();
    Emu.dismiss(); // New York's DST is approximated
    assertEquals("+Reykjavik, Iceland", WorldClockMidlet.cityInfo[0]);
    assertEquals("Delhi, India", WorldClockMidlet.cityInfo[4]);
  }

  @Test
  public void setTimeMovesTheRowsAndNeedsAHomeCity() {
    DialCanvas canvas = start();
    Emu.press(canvas, AppUtil.setTimeCommand);
    assertEquals("The home(+) city must be set first.", Emu.alert());
    Emu.dismiss();
    setRow(canvas, 0, 9, "Reykjavik");
    Form home = (Form) Emu.press(canvas, AppUtil.setTimeCommand);
    ((DateField) home.get(0)).setDate(new Date(System.currentTimeMillis() + 90 * AppUtil.timeUnits[2] + 30000L));
    Emu.press(home, AppUtil.OK);
    assertTrue(WorldClockMidlet.timeLines[0], Emu.showsNow(WorldClockMidlet.timeLines[0], 90 * AppUtil.timeUnits[2], true));
    // Moving the home time 90 minutes ahead is stored under WC1 as -90.
    assertEquals("-90", AppUtil.loadString("WC1"));

    setRow(canvas, 0, 9, "Reykjavik");
    // Picking the home city again resets the offset, so row 0 shows the current time.
    assertTrue(WorldClockMidlet.timeLines[0], Emu.showsNow(WorldClockMidlet.timeLines[0], 0L, true));
  }

  @Test
  public void showsCityInfoAndPagesThroughTheViews() {
    DialCanvas canvas = start();
    Emu.press(canvas, AppUtil.changeCommand);
    pick(3, "Delhi");
    // Mode 1 is the city info view.
    assertEquals(1, DialCanvas.mode);
    assertEquals("Delhi, India", new String(canvas.topText));
    assertEquals("Tel. +91  ~230V", new String(canvas.extraText));
    assertTrue(new String(canvas.bottomText).endsWith(" GMT+5:30"));
    assertEquals(126, canvas.cursorX);
    assertEquals(27, canvas.cursorY);
    // FIRE steps through the views: 1, then 2, and after two more presses back to 1.
    key(canvas, Canvas.FIRE);
    assertEquals(2, DialCanvas.mode);
    key(canvas, Canvas.FIRE);
    key(canvas, Canvas.FIRE);
    assertEquals(1, DialCanvas.mode);
    int page = canvas.page;
    key(canvas, Canvas.DOWN);
    // DOWN turns one page forward, and UP comes back to Delhi.
    assertEquals(page + 1, canvas.page);
    key(canvas, Canvas.UP);
    assertEquals("Delhi, India", new String(canvas.topText));
    // Back leaves the canvas for a List.
    assertTrue(Emu.press(canvas, AppUtil.backCommand) instanceof List);
  }

  @Test
  public void aboutIsShown() {
    Emu.press(start(), AppUtil.ABOUT);
    // ABOUT shows aboutMessage in an alert.
    assertEquals(AppUtil.aboutMessage, Emu.alert());
  }
}
