/*
 * Adds a signed day offset to the To date, then shows the resulting date with its weekday and the
 * whole days from the From date to it. startApp builds the single form on the first start, and
 * commandAction does the arithmetic for the calc command.
 */
package c;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Dt extends MIDlet implements CommandListener
{
private static Form dateForm;
private static DateField fromField;
private static DateField toField;
private static TextField offsetField;
private static StringItem resultItem;
private Display display;
private static Dt instance;
private boolean firstRun;

public Dt()
{
   instance = this;
   firstRun = true;
}

public void startApp()
{
   // Later starts just show the existing form again.
   if (firstRun)
   {
      display = Display.getDisplay(this);

      // When AppUtil supplies a form, it is shown with this object as its listener and the date
      // form is not built.
      dateForm = AppUtil.getMiscForm();
      if (dateForm != null)
      {
         firstRun = false;
         dateForm.setCommandListener(this);
         display.setCurrent(dateForm);
         return;
      }

      fromField = new DateField("From", DateField.DATE);
      toField = new DateField("To", DateField.DATE);
      offsetField = new TextField("+/- days", "0", 7, TextField.NUMERIC);
      resultItem = new StringItem(null, "");
      // Both dates start at today, so the first count equals the offset.
      fromField.setDate(new Date());
      toField.setDate(new Date());
      
      dateForm = new Form("ToDate");
      dateForm.append(fromField);
      dateForm.append(toField);
      dateForm.append(offsetField);
      dateForm.append(resultItem);
      dateForm.addCommand(AppUtil.calcCommand);
      dateForm.addCommand(AppUtil.cmdExit);
      dateForm.addCommand(AppUtil.helpCommand);
      dateForm.setCommandListener(this);
      
      firstRun = false;
   }
    
   display.setCurrent(dateForm);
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
   else if (c == AppUtil.helpCommand)
   {
      AppUtil.showAlert(AppUtil.helpText, Alert.FOREVER, display, d);
   }
   else if (c == AppUtil.cmdMisc)
   {
      AppUtil.showMisc(display);
   }
   else if (c == AppUtil.calcCommand)
   {
      long dif, endTime, fromTime;
      StringBuffer text = new StringBuffer();
      String days = offsetField.getString();
      // An empty field or a lone minus sign counts as zero days.
      if (days == null || days.length() == 0 || "-".equals(days)) days = "0";
      Calendar cal = Calendar.getInstance();
      cal.setTime(toField.getDate());
      // Setting both dates to noon keeps a one-hour daylight-saving shift between them from
      // pushing the end date or the count across a day boundary.
      cal.set(Calendar.HOUR_OF_DAY, 12);
      // timeUnits[4] is the length of one day in milliseconds
      endTime = cal.getTime().getTime() + AppUtil.parseNumber(days)*AppUtil.timeUnits[4];
      cal.setTime(fromField.getDate());
      cal.set(Calendar.HOUR_OF_DAY, 12);
      fromTime = cal.getTime().getTime();
      cal.setTime(new Date(endTime));
      text.append("End date:\n ");
      text.append(AppUtil.dayName(cal.get(Calendar.DAY_OF_WEEK)));
      text.append(". ");
      int date = cal.get(Calendar.DAY_OF_MONTH); 
      if (date < 10) text.append('0');
      text.append(date);
      text.append('-');
      date = cal.get(Calendar.MONTH); 
      // Calendar months count from JANUARY, so subtracting it gives the 0-based index into
      // monthNames.
      text.append(AppUtil.monthNames[date-Calendar.JANUARY]);
      text.append('-');
      date = cal.get(Calendar.YEAR); 
      if (date < 10) text.append('0');
      text.append(date);
      dif = endTime-fromTime;
      text.append("\nDays from-end:\n ");
      // Rounds to whole days, half away from zero, by adding half a day in the sign's direction
      // before the truncating division; e.g. 2 days less 1 hour becomes 2 days 11 hours, giving 2.
      text.append((dif + (dif < 0 ? -1 : 1)*AppUtil.timeUnits[4]/2)/AppUtil.timeUnits[4]);
      resultItem.setText(text.toString());
   }
}

}
