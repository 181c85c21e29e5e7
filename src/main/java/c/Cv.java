/*
 * Converts an amount entered in the current currency into every currency flagged for display,
 * using rates held as text scaled by 100 per euro. It also lets the user edit, add, delete, reset
 * or download those rates. All screens, the record array and a scratch StringBuffer are static and
 * shared: startApp builds them once, and commandAction routes every command. Delete, reset and
 * online update share one confirmation form, and editIndex tells the OK branch which of them is
 * pending. An online update re-enters commandAction from a worker thread through run.
 */
package c;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Cv extends MIDlet implements CommandListener, Runnable
{
/**
 * Label of the single item in the edit form's multiple choice group; selected means the entry's
 * flag record is "1".
 */
private static String[] choiceLabels = {"Show in results"};
// [0] last-updated text, [1] index of the current currency,
// then one triple per currency: code, rate (x100) per euro, "1"/"0" shown in results
private static String[] storedRecords;
private static Command ratesCommand = new Command("Rates", Command.SCREEN, 1);
/**
 * Makes the selected list entry the base currency of the amount field.
 */
private static Command setCurrentCommand = new Command("Set current", Command.SCREEN, 1);

/**
 * Amount entry and result screen. When startApp gets a form from AppUtil instead, none of the
 * other screens are built.
 */
private static Form mainForm;
private static TextField amountField;
private static StringItem infoItem;

/**
 * Shared by delete, reset and online update; its text is set just before it is shown.
 */
private static Form confirmForm;
private static StringItem confirmText;

/**
 * Serves both editing an existing entry and adding a new one, and editIndex tells save which.
 */
private static Form editForm;
private static TextField codeField;
private static StringItem rateHint;
private static TextField rateField;
private static ChoiceGroup shownGroup;

/**
 * One line per currency in record order, so list position i maps to records 2+3i to 4+3i; position
 * 0 is the euro, which cannot be edited or deleted.
 */
private static List rateList;

/**
 * Position of the current currency, kept equal to the number stored in record 1.
 */
private static int baseIndex = 0;
/**
 * Scratch text used by every method, including the worker thread's update, so each use clears it
 * first.
 */
private static StringBuffer buffer = new StringBuffer();

// -1: online update, -2: reset, >= 0: selected list entry
private static int editIndex;

private Display display;
// the thread that fetches the online rates, off the event thread
private Thread worker;
private static Cv instance;
/**
 * True until startApp has set up the screens, so a resume after pauseApp does not rebuild them.
 */
private boolean firstStart;

/**
 * Passed to AppUtil.readDataSet when loading the built-in default rates.
 */
private static byte[] storeKey = {'K', 'E', 'Y'};

public Cv()
{
   instance = this;
   firstStart = true;
   // -1 is the value meaning no list entry is selected.
   editIndex = -1;
}

public void startApp()
{
   if (firstStart)
   {
      display = Display.getDisplay(this);

      // When AppUtil supplies a form, it is shown with this object as its listener and the
      // converter screens are not built.
      mainForm = AppUtil.getMiscForm();
      if (mainForm != null)
      {
         firstStart = false;
         mainForm.setCommandListener(this);
         display.setCurrent(mainForm);
         return;
      }

      byte[][] recs = AppUtil.loadRecords("EuroEx", 0, 0);
      if (recs != null && recs.length > 0) 
      {
         storedRecords = new String[recs.length];
         for (int idx=0; idx<recs.length; idx++)
         {
          if (recs[idx] != null) storedRecords[idx] = new String(recs[idx]);
          else storedRecords[idx] = null;
         }
      }
      
      // With nothing stored, the defaults are loaded and written out at once, so the next start
      // finds them.
      if (storedRecords == null)
      {
         loadDefaults();
         saveRecords();
      }

      rateList = new List("EuroEx", Choice.IMPLICIT);
      // The body steps idx twice more, so each pass takes one triple and the for step skips its
      // flag; e.g. records 2 and 3 make the first line, then records 5 and 6.
      for (int idx=2; idx<storedRecords.length; idx++)
      {
         buffer.setLength(0);
         buffer.append(storedRecords[idx++]);
         buffer.append(' ');
         buffer.append(AppUtil.formatAmount(AppUtil.parseNumber(storedRecords[idx++])));                  
         rateList.append(buffer.toString(), null);
      }
      rateList.addCommand(AppUtil.cmdBack);
      rateList.addCommand(setCurrentCommand);
      rateList.addCommand(AppUtil.cmdNew);
      rateList.addCommand(AppUtil.cmdDelete);
      rateList.addCommand(AppUtil.updateCommand);
      rateList.addCommand(AppUtil.cmdReset);
      rateList.setCommandListener(this);

      // Record 1 holds the base position as text, and that currency's code sits at 2+3*baseIndex.
      baseIndex = (int)AppUtil.parseNumber(storedRecords[1]);
      buffer.setLength(0);
      buffer.append(storedRecords[2+baseIndex*3]);
      buffer.append(" (x100)");
      // A NUMERIC field takes no decimal point, so the amount is typed in hundredths, as the label
      // says.
      amountField = new TextField(buffer.toString(), "", 12, TextField.NUMERIC);
    
      buffer.setLength(0);
      buffer.append("Last updated,\n");
      buffer.append(storedRecords[0]);
      infoItem = new StringItem(null, buffer.toString());
    
      mainForm = new Form("EuroEx");
      mainForm.append(amountField);
      mainForm.append(infoItem);
      mainForm.addCommand(AppUtil.cmdExit);
      mainForm.addCommand(AppUtil.calcCommand);
      mainForm.addCommand(AppUtil.helpCommand);
      mainForm.addCommand(ratesCommand);
      mainForm.setCommandListener(this);

      // Codes hold at most three characters, and save rejects shorter ones.
      codeField = new TextField("Code (3 letters):", "", 3, TextField.ANY);
      rateField = new TextField("Rate (x100)", "", 10, TextField.NUMERIC);
      rateHint = new StringItem(null, "Rate for 1 EURO");
      shownGroup = new ChoiceGroup(null, Choice.MULTIPLE, choiceLabels, null);

      editForm = new Form("EuroEx");
      editForm.append(codeField);
      editForm.append(rateField);
      editForm.append(rateHint);
      editForm.append(shownGroup);
      editForm.addCommand(AppUtil.saveCommand);
      editForm.addCommand(AppUtil.cmdBack);
      editForm.setCommandListener(this);
      
      confirmForm = new Form("EuroEx");
      confirmText = new StringItem(null, "");
      confirmForm.append(confirmText);
      confirmForm.addCommand(AppUtil.cmdOk);
      confirmForm.addCommand(AppUtil.cmdBack);
      confirmForm.setCommandListener(this);

      display.setCurrent(mainForm);
      firstStart = false;
   }
}

public void pauseApp()
{
}

public void destroyApp(boolean unconditional)
{
}

public void commandAction(Command c, Displayable d)
{
   if (c == AppUtil.cmdExit)
   {
      destroyApp(false);
      notifyDestroyed();
   }
   else if (c == AppUtil.calcCommand)
   {
      // A negative parse result is treated as invalid input.
      if (AppUtil.parseNumber(amountField.getString()) >= 0)
      {
         long euros = AppUtil.parseValue(amountField.getString());
         long baseRate = AppUtil.parseValue(storedRecords[3+baseIndex*3]);
         buffer.setLength(0);
         buffer.append(storedRecords[2+baseIndex*3]);
         buffer.append(' ');
         buffer.append(AppUtil.formatAmount(euros/100L));
         buffer.append('\n');
         buffer.append("------------\n");
         // The entry count is (length-2)/3, e.g. 11 records hold three entries, and only entries
         // whose flag is "1" are listed.
         for (int idx=0; idx<(storedRecords.length-2)/3; idx++)
         {
            String shown = storedRecords[4+idx*3];
            if ("1".equals(shown))
            {
               buffer.append(storedRecords[2+idx*3]);
               buffer.append(' ');
               // Dividing by the base rate turns the amount into euros, and multiplying by the
               // entry's rate turns euros into that currency. The two rates' scaling by 100
               // cancels, and the extra 100 removes the input's hundredths. Multiplying before
               // dividing keeps the integer division from dropping the fraction early.
               long amt = (AppUtil.parseValue(storedRecords[3+idx*3])*euros)/(baseRate*100L);
               buffer.append(AppUtil.formatAmount(amt));
               buffer.append('\n');
            }
         }
         infoItem.setText(buffer.toString());
      }
      else AppUtil.showAlert(AppUtil.invalidInputText, 2000, display, d);
   }
   else if (c == AppUtil.updateCommand)
   {
      // -1 tells the OK branch to run the online update.
      editIndex = -1;
      buffer.setLength(0);
      buffer.append("\n OK to update rates online?");
      confirmText.setText(buffer.toString());
      display.setCurrent(confirmForm);
   }
   else if (c == ratesCommand)
   {
      display.setCurrent(rateList);
   }
   else if (c == AppUtil.helpCommand)
   {
      AppUtil.showAlert(AppUtil.helpText, Alert.FOREVER, display, d);
   }
   else if (c == AppUtil.cmdMisc)
   {
      AppUtil.showMisc(display);
   }
   else if (c == AppUtil.cmdBack)
   {
      // Leaving a form cancels any pending action. Back from the list returns to the main form;
      // from the edit or confirm form it returns to the list.
      editIndex = -1;
      if (d == rateList) display.setCurrent(mainForm);
      else display.setCurrent(rateList);
   }
   else if (c == AppUtil.cmdDelete)
   {
      // The selected position is kept so OK knows which entry to remove.
      editIndex = rateList.getSelectedIndex();
      if (editIndex == 0)
      {
         AppUtil.showAlert("EUR (euro) entry cannot be modified!", Alert.FOREVER, display, d);
         return;
      }
      buffer.setLength(0);
      buffer.append("\n OK to delete the '");
      buffer.append(storedRecords[2+editIndex*3]);
      buffer.append("' entry?");
      confirmText.setText(buffer.toString());
      display.setCurrent(confirmForm);
   }
   else if (c == AppUtil.cmdOk)
   {
      String error = null;
      // Positive values mean a pending delete, -2 a reset, and -1 an online update, which is
      // started here on the event thread and finished by the worker.
      if (editIndex > 0)
      {
         // Drops the entry's triple by copying what lies before it and, unless it was last, what
         // follows it; e.g. with 11 records and editIndex 1, records 0-4 stay and 8-10 move to
         // 5-7.
         String[] records = new String[storedRecords.length-3];
         System.arraycopy(storedRecords, 0, records, 0, 2+editIndex*3);
         if (2+(editIndex+1)*3 < storedRecords.length)
             System.arraycopy(storedRecords, 2+(editIndex+1)*3, records, 2+editIndex*3,
                records.length-(2+editIndex*3));
         storedRecords = records;
         rateList.delete(editIndex);
         // Later positions shift down by one, so the base falls back to the euro if it was
         // deleted, or moves down one if it lay after the deleted entry; record 1 is kept in step.
         if (baseIndex == editIndex)
         {
            baseIndex = 0;
            storedRecords[1] = "0";
            amountField.setLabel(storedRecords[2]+" (x100)");
         }
         else if (baseIndex > editIndex)
         {
            baseIndex--;
            storedRecords[1] = Long.toString(baseIndex);
         }
      }
      else if (editIndex != -1)
      {
         // Reset replaces the array with the defaults and rebuilds the list the same way startApp
         // fills it.
         loadDefaults();
         for (int idx=rateList.size(); idx>0; idx--)
         {
            rateList.delete(0);
         }
         for (int idx=2; idx<storedRecords.length; idx++)
         {
            buffer.setLength(0);
            buffer.append(storedRecords[idx++]);
            buffer.append(' ');
            buffer.append(AppUtil.formatAmount(AppUtil.parseNumber(storedRecords[idx++])));                  
            rateList.append(buffer.toString(), null);
         }
         baseIndex = 0;
         buffer.setLength(0);
         buffer.append(storedRecords[2]);
         buffer.append(" (x100)");
         amountField.setLabel(buffer.toString());
      }
      else if (Thread.currentThread() != worker)
      {
         // While the download runs, OK and Back are removed, so the confirm form can be neither
         // confirmed again nor left.
         confirmForm.removeCommand(AppUtil.cmdOk);
         confirmForm.removeCommand(AppUtil.cmdBack);
         confirmText.setText(AppUtil.waitText);
         // fetch on a thread of its own, which comes back to the branch below
         worker = new Thread(this);
         worker.start();
         return;
      }
      else
      {
         // Reached only on the worker thread through run; the commands come back once the download
         // ends, whatever the outcome.
         error = fetchOnlineRates();
         confirmForm.addCommand(AppUtil.cmdOk);
         confirmForm.addCommand(AppUtil.cmdBack);
      }
      // On success the whole array is saved and the list shown; an error alert also returns to the
      // list.
      editIndex = -1;
      if (error == null) 
      {
         saveRecords();
         display.setCurrent(rateList);
      }
      else AppUtil.showAlert(error, Alert.FOREVER, display, rateList);
   }
   else if (c == AppUtil.cmdNew || d == rateList && c == List.SELECT_COMMAND)
   {
      // SELECT edits the chosen entry, while New forces -1 so save adds an entry.
      editIndex = rateList.getSelectedIndex();
      if (c == AppUtil.cmdNew) editIndex = -1;
      if (editIndex == 0)
      {
         AppUtil.showAlert("EUR (euro) entry cannot be modified!", Alert.FOREVER, display, d);
         editIndex = -1;
         return;
      }
      if (editIndex > 0)
      {
         codeField.setString(storedRecords[2+editIndex*3]);
         rateField.setString(storedRecords[3+editIndex*3]);
         String shown = storedRecords[4+editIndex*3];
         if ("1".equals(shown))
               shownGroup.setSelectedIndex(0, true);                
         else shownGroup.setSelectedIndex(0, false);                     
      }
      display.setCurrent(editForm);
   }
   else if (c == AppUtil.saveCommand)
   {
      String code = codeField.getString();
      String rateStr = rateField.getString();
      long rate = AppUtil.parseNumber(rateStr);
      // A code needs at least three characters, and the rate must parse to 1 or more.
      if (code == null || code.length() < 3 || rate < 1)
      {
         AppUtil.showAlert(AppUtil.invalidInputText, 2000, display, d);
         return;
      }
      // Codes are compared in upper case. A match is a duplicate unless it is the entry being
      // edited; a new entry has editIndex -1, so any match counts.
      code = code.toUpperCase();
      boolean exists = false;
      int idx;
      for (idx=0; idx<(storedRecords.length-2)/3; idx++)
      {
         if (code.equals(storedRecords[2+idx*3]) && editIndex != idx)
         {
            exists = true;
            break;
         }
      }
      if (exists) 
      {
         AppUtil.showAlert(code+" code already in use!", 2300, display, d);
         return;
      }
      
      // Editing writes back only this entry's three records, plus record 0 when the rate text
      // differs from the stored text.
      if (editIndex > 0)
      {
         boolean rateChanged = true;
         storedRecords[2+editIndex*3] = code;
		   if (rateStr.equals(storedRecords[3+editIndex*3])) rateChanged = false;                
         storedRecords[3+editIndex*3] = rateStr;
         if (shownGroup.isSelected(0))
               storedRecords[4+editIndex*3] = "1";
         else  storedRecords[4+editIndex*3] = "0";
         byte[][] records = new byte[3][];
         for (int idx1=0; idx1<3; idx1++)
         {
            if (storedRecords[2+editIndex*3+idx1] == null) records[idx1] = new byte[0];
            else records[idx1] = storedRecords[2+editIndex*3+idx1].getBytes();
         }
         AppUtil.setRecords("EuroEx", 2+editIndex*3, records);
         // A changed rate restamps the last-updated text with the current time and the code, both
         // in storage and on the main form.
         if (rateChanged)
         {
                buffer.setLength(0);
                buffer.append(AppUtil.formatDateTime(null, false, 0, false));
                buffer.append("\n(Manual, rate updated: ");
                buffer.append(code);
                buffer.append(')');
		          storedRecords[0] = buffer.toString();
                byte[][] records1 = new byte[1][];
                records1[0] = storedRecords[0].getBytes();
                AppUtil.setRecords("EuroEx", 0, records1);
                buffer.setLength(0);
    		         buffer.append("Last updated,\n");
    		         buffer.append(storedRecords[0]);
    		         infoItem.setText(buffer.toString());
         }
         buffer.setLength(0);
         buffer.append(code);
         buffer.append(' ');
         buffer.append(AppUtil.formatAmount(AppUtil.parseNumber(rateStr)));                  
         rateList.set(editIndex, buffer.toString(), null);
      }   
      else
      {
		    // A new triple goes at the array's end and a new line at the list's end, so list and
		    // triple positions stay matched.
		    String[] records = new String[storedRecords.length+3];
		    System.arraycopy(storedRecords, 0, records, 0, storedRecords.length);
		    records[storedRecords.length] = code;
		    records[storedRecords.length+1] = rateStr;
		    if (shownGroup.isSelected(0))
				  records[storedRecords.length+2] = "1";
		    else records[storedRecords.length+2] = "0";
      	byte[][] records1 = new byte[3][];
        	for (int idx1=0; idx1<3; idx1++)
        	{
        	   if (records[storedRecords.length+idx1] == null) records1[idx1] = new byte[0];
        	   else records1[idx1] = records[storedRecords.length+idx1].getBytes();
        	}
		    storedRecords = records;
		    AppUtil.saveRecords("EuroEx", records1, false);
		    buffer.setLength(0);
		    buffer.append(code);
		    buffer.append(' ');
		    buffer.append(AppUtil.formatAmount(AppUtil.parseNumber(rateStr)));                  
		    rateList.append(buffer.toString(), null);
      }   			
      editIndex = -1;      		          
      display.setCurrent(rateList);
   }
   else if (c == setCurrentCommand)
   {
      // Only record 1 is rewritten in storage.
      baseIndex = rateList.getSelectedIndex();
      storedRecords[1] = Long.toString(baseIndex);
      amountField.setLabel(storedRecords[2+baseIndex*3]+" (x100)");
      byte[][] records = new byte[1][];
      records[0] = storedRecords[1].getBytes();
      AppUtil.setRecords("EuroEx", 1, records);
      editIndex = -1;      		          
      display.setCurrent(mainForm);
   }
   else if (c == AppUtil.cmdReset)
   {
      // -2 tells the OK branch to restore the defaults.
      editIndex = -2;
      buffer.setLength(0);
      buffer.append("\n OK to reset all rates?");
      confirmText.setText(buffer.toString());
      display.setCurrent(confirmForm);
   }
}

/**
 * Worker body: editIndex is still -1, and the current thread is now the worker, so commandAction
 * takes the download branch.
 */
public void run()
{
   commandAction(AppUtil.cmdOk, confirmForm);
}

private void loadDefaults()
{
   // If AppUtil returns null, storedRecords is left unchanged.
   String[] recs = AppUtil.readDataSet(this.getClass(), 320, 89, storeKey);
   if (recs != null)
   {
      storedRecords = recs;
   }
}

/**
 * Returns an error text or null. A null reply, one shorter than ten characters or an exception
 * gives an error and changes nothing.
 */
private String fetchOnlineRates()
{
   String url = "http://www.ecb.int/stats/eurofxref/eurofxref-daily.xml";
   String rec;
   boolean error = true;
   int count = 0;

   try
   {
      rec = AppUtil.httpGet(url);
      if (rec != null)
      {
         if (rec.length() >= 10) error = false;
      }
      if (error) rec = "No data!";
   }
   catch (Exception e)
   {
      rec = e.getMessage();
   }
   
   if (error) return "Error: "+rec;
   
   // Scans the reply as text, not as XML: each currency attribute is followed by its rate
   // attribute, and the loop stops at the first incomplete pair.
   int from = rec.indexOf("ncy='");
   while (from > 0)
   {
//<cube  currency='USD'  rate='1.3382'  />
      from += 5;
      int to = rec.indexOf('\'', from);
      if (to < 0) break;
      String code = rec.substring(from, to++).toUpperCase();
      from = rec.indexOf("ate='", to);
      if (from < 0) break;
      from += 5;
      to = rec.indexOf('\'', from);
      if (to < 0) break;
      String base = rec.substring(from, to++);

      from = rec.indexOf("ncy='", to);
      String tmp;
      // keep two decimals and drop the point, giving the rate x100
      to = 0;
      buffer.setLength(0);
      // Copying stops two digits past the point, and the zeros below pad to two; e.g. "1.3382"
      // gives "133", "1.5" gives "150" and "130" gives "13000".
      for (int idx1=0; to<3 && idx1<base.length(); idx1++) 
      {
         char c = base.charAt(idx1);
         if (c == '.') to = 1;
         else
         {
            if (to >  0) to++;
            buffer.append(c);
         }
      }
      // With no point, to is 0 and is raised to 1, so two zeros are appended.
      if (to == 0) to++;
      for (int idx1=to; idx1<3; idx1++) buffer.append('0');
      tmp = buffer.toString();
      int currencies = (storedRecords.length-2)/3;
      int idx1;
      // Starts at 1, so the euro entry is never overwritten. Codes in the reply that match no
      // entry are ignored, and a matched line is updated in place.
      for (idx1=1; idx1<currencies; idx1++)
      {
         if (code.equals(storedRecords[2+idx1*3]))
         {
            storedRecords[3+idx1*3] = tmp;
            count++;

            buffer.setLength(0);
            buffer.append(storedRecords[2+idx1*3]);
            buffer.append(' ');
            buffer.append(AppUtil.formatAmount(AppUtil.parseNumber(tmp)));                  
            rateList.set(idx1, buffer.toString(), null);
            
            break;
         }
      }
   }
   
   // The last-updated text changes only when at least one rate matched; storage is written
   // afterwards by the OK branch.
   if (count > 0)
   {
      buffer.setLength(0);
      buffer.append(AppUtil.formatDateTime(null, false, 0, false));
      buffer.append("\n(Online, updated rates: ");
      buffer.append(count);
      buffer.append(')');
      storedRecords[0] = buffer.toString();
      buffer.setLength(0);
      buffer.append("Last updated,\n");
      buffer.append(storedRecords[0]);
      infoItem.setText(buffer.toString());
   }
   return null;
}

private void saveRecords()
{
   // Null strings are stored as empty records.
   byte[][] saved = new byte[storedRecords.length][];
   for (int idx=0; idx<storedRecords.length; idx++)
   {
      if (storedRecords[idx] == null) saved[idx] = new byte[0];
      else saved[idx] = storedRecords[idx].getBytes();
   }
   AppUtil.saveRecords("EuroEx", saved, true);
}

}
