/*
 * Tip calculator. Persons, the bill and optional tax and tip percentages are entered as integers
 * scaled by 100, and CALCULATE computes tax, tip, total and the per-person share. It also gives
 * per-person amounts rounded up and down to quarter units. The tax percent, tip percent and
 * post-tax flag persist under "Tip", and each successful calculation saves them and offers SAVE.
 * SAVE stores the result text with the current time under "Last", and that text is shown again at
 * the next start. The tax and tip fields are on the form only while the edit toggle is checked.
 */
package app.tools;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Tp extends MIDlet implements CommandListener, ItemStateListener {

/**
 * defaults[2] of "2" is the first-run state that shows the intro alert, and "1" pre-checks the
 * post-tax toggle; every value is a string so it can go through loadArray and saveArray.
 */
private static String[] defaults = {"750","1500","2"}; // tax, tip, post-tax flag
private static String[] postTaxLabel = {"bill is post-tax"};
private static String[] tipLabel = {"edit tax & tip"};
private static Tp instance;
private static Form form;
private static ChoiceGroup postTaxToggle, editToggle;

/**
 * taxField and tipField are created in startApp but added to the form only by itemStateChanged.
 */
private static TextField billField, taxField, tipField, personsField;
private static StringItem resultItem;
private StringBuffer output = new StringBuffer(150);
private static String lastSaved;
private Display display;

private boolean needsInit;

public Tp() {
  instance = this;
  needsInit = true;
} // Tp()

public void startApp() {
  if(needsInit) {
    display = Display.getDisplay(this);
    // check saved form:
    form = AppUtil.getSavedForm();
    if(form != null) {
      needsInit = false;
      form.setCommandListener(this);
      display.setCurrent(form);
      return;
    }

    // load saved values:
    AppUtil.loadArray("Tip", defaults);
    // The last saved result text is shown in resultItem when the form opens.
    lastSaved = AppUtil.loadString("Last");
    
    // initialize a new form:
    form = new Form("Tip");
    // layout:
    personsField = new TextField("persons", "", 2, TextField.NUMERIC);
    form.append(personsField);

    // Seven digits, for example "12345" for 123.45.
    billField = new TextField("bill (x100)", "", 7, TextField.NUMERIC);
    form.append(billField);

    postTaxToggle = new ChoiceGroup(null, Choice.MULTIPLE, postTaxLabel, null);
    form.append(postTaxToggle);
    if("1".equals(defaults[2]))
      postTaxToggle.setSelectedIndex(0, true);

    editToggle = new ChoiceGroup(null, Choice.MULTIPLE, tipLabel, null);
    form.append(editToggle);
    
    // The stored or default strings prefill these fields, for example "750" for 7.50%.
    taxField = new TextField("tax% (x100)", defaults[0], 4, TextField.NUMERIC);
    tipField = new TextField("tip% (x100)", defaults[1], 4, TextField.NUMERIC);

    resultItem = new StringItem(null, lastSaved != null && lastSaved.length() != 0 ? lastSaved : "");
    form.append(resultItem);
    form.addCommand(AppUtil.EXIT);
    form.addCommand(AppUtil.CALCULATE);
    form.addCommand(AppUtil.HELP);
    form.setCommandListener(this);
    form.setItemStateListener(this);
    needsInit = false;
    // "2" remains only until a successful calculation saves "0" or "1", so the intro alert shows
    // at every start until then.
    if("2".equals(defaults[2])) { // show description, too
      AppUtil.showAlert("Enter bill, tax and tip without '.' (x100). Results show at the bottom.", Alert.FOREVER, display, form); // alert first
    } else {
      display.setCurrent(form);
    }
  } // if
} // startApp

public void pauseApp() {} // pauseApp

public void destroyApp(boolean unconditional) {} // destroyApp

public void commandAction(Command c, Displayable s) { // commandAction
  if(c == AppUtil.EXIT) {
    destroyApp(false);
    notifyDestroyed();
  } else if (c == AppUtil.CALCULATE) {
    // SAVE stays off unless this calculation succeeds and adds it back.
    form.removeCommand(AppUtil.SAVE);
    calculate(billField.getString(), taxField.getString(), tipField.getString(), personsField.getString(), postTaxToggle.isSelected(0));
  } else if (c == AppUtil.SAVE) {
    form.removeCommand(AppUtil.SAVE);
    output.setLength(0);
    // Saved text: a header, the current time, then the shown result.
    output.append("Last saved bill:\n").append(AppUtil.formatTime(null, false, 0, false)).append('\n');
    output.append(resultItem.getText());
    AppUtil.saveText("Last", output.toString());
  } else if (c == AppUtil.HELP) {
    AppUtil.showAlert(AppUtil.HELP_TEXT, Alert.FOREVER, display, s);
  } else if (c == AppUtil.ABOUT) {
    AppUtil.showAbout(display);
  }
} // commandAction

/** Calculates the bill split per person and shows it at the bottom of the form. */
public void calculate(String billString, String taxString, String tipString, String personsString, boolean postTax) { // inputs x100
  // convert to cents values:
  long persons = AppUtil.parseLong(personsString);
  long billCents = AppUtil.parseCents(billString);
  long taxCents = AppUtil.parseCents(taxString);
  long tipCents = AppUtil.parseCents(tipString);

  // calculate results, use longs:
  long taxValue = 0, tipValue = 0;
  output.setLength(0);
  // Inputs are checked in the order persons, bill, tax, tip; the first failure alerts and returns,
  // and a bad tax or tip value also resets that field to its stored default.
  if(persons < 1L) {
    AppUtil.showAlert("Wrong number of persons!", 2000, display, form);
    return;
  }
  if(billCents < 1L) {
    output.append("Wrong bill!");
    output.append("\n\nTip: no '.' (x100)");
    AppUtil.showAlert(output.toString(), 2600, display, form);
    return;
  }
  // Only negative values are rejected; zero tax or tip is allowed.
  if(taxCents < 0L) {
    output.append("Wrong tax!");
    output.append("\n\nTip: no '.' (x100)");
    AppUtil.showAlert(output.toString(), 2600, display, form);
    taxField.setString(defaults[0]);
    return;
  }
  if(tipCents < 0L) {
    output.append("Wrong tip!");
    output.append("\n\nTip: no '.' (x100)");
    AppUtil.showAlert(output.toString(), 2600, display, form);
    tipField.setString(defaults[1]);
    return;
  }
  // side effect - save values for next execution:
  defaults[0] = taxString;
  defaults[1] = tipString;
  defaults[2] = postTax ? "1": "0";
  if(postTax && taxCents > 0L) {
    // pre-tax = bill * 1M / (1M + tax):
    billCents = billCents * (10000L * 100L) / (10000L * 100L + taxCents);
    // The added 100 becomes 1 after the later division of billCents by 100.
    if(billCents > 100L) billCents += 100L; // rounded up by a dollar
  } // else assume that cents==0, or this is pretax
  // The result is in units of billCents/100, matching billCents after the division below; for
  // example, billCents 1,000,000 and taxCents 75,000 give 750 against a bill of 10,000.
  taxValue = billCents * taxCents / 100000000L; // 1% = 100
  tipValue = billCents * tipCents / 100000000L; // 1% = 100
  // round bill back to dollars:
  billCents /= 100L;
  // grand total:
  long total = billCents + taxValue + tipValue;
  // Integer division truncates; for example, a total of 12,001 for 4 persons gives 3,000.
  long each = total / persons;
  // dollars holds the share rounded up and cents the share rounded down; for example, each 3,010
  // gives 3,025 and 3,000.
  long dollars = roundCents(each, true);
  long cents = roundCents(each, false);
  // adjust if too little:
  if((cents * persons) - (billCents + taxValue) < 0L) cents = each;

  output.setLength(0);
  output.append("------------").append('\n');
  output.append("Bill: ").append(AppUtil.formatCents(billCents)).append("\nTax: ").append(AppUtil.formatCents(taxValue));
  output.append("\nTip: ").append(AppUtil.formatCents(tipValue));
  output.append("\nTotal: ").append(AppUtil.formatCents(total));
  output.append("\nEach: ").append(AppUtil.formatCents(each)).append('\n');
  output.append("------------").append('\n');
  output.append("Rounded up/down").append('\n');
  // Each line shows the rounded-up value, then the rounded-down value after '/'.
  output.append("Each: ").append(AppUtil.formatCents(dollars)).append('/').append(AppUtil.formatCents(cents)).append("\n");
  // rounded party split:
  output.append("Total: ").append(AppUtil.formatCents(dollars * persons)).append('/').append(AppUtil.formatCents(cents * persons)).append("\n");
  // extra tip required:
  output.append("Tip: ").append(AppUtil.formatCents(dollars * persons - (billCents + taxValue))).append('/').append(AppUtil.formatCents(cents * persons - (billCents + taxValue)));

  // save new values:
  AppUtil.saveArray("Tip", defaults);

  // SAVE is offered only after a successful calculation; saving or calculating again removes it.
  resultItem.setText(output.toString());
  form.addCommand(AppUtil.SAVE);
} // calculate

public void itemStateChanged(Item item) {
  // Index 4 is after persons (0), bill (1), postTaxToggle (2) and editToggle (3), before
  // resultItem; inserting tip then tax at 4 puts tax at 4 and tip at 5, and deleting 4 twice
  // removes both.
  if(item == editToggle || tipLabel[0].equals(item.getLabel())) { // tip custom action
    if(editToggle.isSelected(0)) { // on, append
      form.insert(4, tipField);
      form.insert(4, taxField);
    } else { // off, remove
      form.delete(4);
      form.delete(4);
    }
  }
} // itemStateChanged

/** Rounds up or down to one of '.00 .25 .50 .75' */
private long roundCents(long cents, boolean roundUp) {
  long up = 0;
  long down = 0;
  // For example, 3,060 gives dollars 30 and dim 60, so up 75 and down 50, returning 3,075 and
  // 3,050; dim 75–99 rounds up to the next whole 100.
  long dollars = cents / 100;
  long dim = cents % 100;
  // For negative input, dim is negative and matches no range, so both results are dollars × 100.
  if(dim >= 0 && dim < 25) {
    up = 25;
    down = 0;
  }
  if(dim >= 25 && dim < 50) {
    up = 50;
    down = 25;
  }
  if(dim >= 50 && dim < 75) {
    up = 75;
    down = 50;
  }
  if(dim >= 75 && dim < 100) {
    up = 100;
    down = 75;
  }
  return dollars * 100 + (roundUp ? up : down);
} // roundCents

} // Tp
