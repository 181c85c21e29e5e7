/*
 * Runs a world clock with five city slots, where slot 0 is the home city whose offset is the base
 * for the others, and lets the user browse or pick cities from compact byte tables. startApp
 * restores saved city codes and a clock correction, builds the screens and starts a thread that
 * rebuilds the slot time lines about once a minute. commandAction moves between the canvas, a
 * letter-group list, a per-group city list and a time-setting form, and writes each pick back to
 * storage. City, country and dialing data are read by scanning the tables for terminator bytes,
 * and dstAdjust adds a DST shift chosen by a per-city rule number.
 */
package app.tools;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class WorldClockMidlet extends MIDlet implements CommandListener, Runnable
{
	/**
	 * Form returned by AppUtil.getSavedForm; when it is non-null it replaces the clock at start.
	 */
	private static Form savedScreen;
		
	private static Form homeForm;
	private static List cityList;
	private static List subCityList;

	private static DateField timeField;
	private final DialCanvas clockCanvas;
	private Display display;

	private static WorldClockMidlet instance;
	/**
	 * Slot being edited, or -1 to browse cities without saving a pick.
	 */
	private int editSlot = -1;
	/**
	 * Index into letterGroups chosen in cityList, or -1 when none is chosen.
	 */
	private int selectedGroup = -1;
	private boolean needsInit = true;
	private boolean ticking;
	private boolean exiting;

	/**
	 * Per-month thresholds indexed by Calendar.MONTH (0 to 11); showCity compares the city's
	 * cursor y against the entry for the current month.
	 */
	private static int[] sunY = new int[] { 50, 46, 42, 38, 34, 30, 34, 38, 42,
			46, 50, 54 };
	/**
	 * Stored city codes for the five slots as strings, loaded and saved under "World"; a null or
	 * empty entry leaves the matching cityCodes default in place.
	 */
	private static String[] keys = new String[] { "-1", "280", "347", "502", "332" };
	/**
	 * Decoded city index per slot, where -1 means the slot has no city; it is kept in step with
	 * keys whenever a pick is saved.
	 */
	private static int[] cityCodes = new int[] { -1, 280, 347, 502, 332 };
	/**
	 * Correction in units of AppUtil.timeUnits[2], equal to device time minus the home time
	 * entered in the form; it is subtracted from every shown shift and persisted under "WC1".
	 */
	private static long timeOffset = 0;

	private static byte[][] audit = new byte[][] { new byte[] { 67, 96, 110 },
			new byte[] { 87, 96, 120 },
			new byte[] { 84, 96, 122 } };

	private static final char[][] power = new char[][] { new char[] { 'N', '/', 'A' },
			new char[] { '2', '2', '0', 'V' },
			new char[] { '2', '3', '0', 'V' },
			new char[] { '1', '2', '0', 'V' },
			new char[] { '1', '1', '0', 'V' },
			new char[] { '1', '2', '7', 'V' },
			new char[] { '1', '1', '5', 'V' },
			new char[] { '1', '1', '0', '/', '2', '2', '0', 'V' },
			new char[] { '2', '2', '0', '/', '2', '3', '0', 'V' },
			new char[] { '2', '3', '1', 'V' },
			new char[] { '2', '4', '0', 'V' },
			new char[] { '1', '2', '0', '/', '1', '2', '7', 'V' },
			new char[] { '1', '2', '7', '/', '2', '3', '0', 'V' },
			new char[] { '1', '2', '7', '/', '2', '2', '0', 'V' },
			new char[] { '1', '0', '0', 'V' } };

	/**
	 * Standard offsets in units of AppUtil.timeUnits[2]; cityName indexes these 35 entries with
	 * (terminator byte - 123) % 35.
	 */
	private static int[] cityTimeZone = new int[] { -570, -210, 210, 270, 330, 345, 390, 570,
			690, 765, 720, 660, 600, 540, 480, 420, 360, 300, 240, 180, 120, 60, 0, -60,
			-120, -180, -240, -300, -360, -420, -480, -540, -600, -660, -720 };

	/**
	 * Index of the last city in each letter group, in letterGroups order; a group starts at the
	 * previous end plus one, so group 1 covers cities 48 to 92, and the final end 551 gives 552
	 * cities.
	 */
	private static int[] groupEnds = new int[] { 47, 92, 129, 167, 209, 258, 291, 336, 367,
			426, 480, 515, 551 };

	private static final String[] letterGroups = new String[] { "A..", "B..", "C..", "D,E,F..",
			"G,H,I..", "J,K..", "L..", "M..", "N,O..", "P,Q,R..", "S..", "T,U..",
			"V,W,X,Y,Z.." };

	/**
	 * Country names, each followed by a terminator byte below 15 whose value indexes power.
	 */
	private static byte[] cityText = new byte[2000];
	/**
	 * City records: name bytes up to 122, an optional digit that overrides the DST rule, then one
	 * terminator above 122 that packs the zone as 123 + zone + 35 * rule.
	 */
	private static byte[] cityTables = new byte[5068];
	/**
	 * Holds two cursor bytes (x, y) per city at 2 * index, so 552 cities fill bytes 0 to 1103;
	 * from 1104 on there are four bytes per city, one country number and three dialing bytes,
	 * giving 1104 + 552 * 4 = 3312.
	 */
	private static byte[] phoneTables = new byte[3312];
	private static int[] cityOffsets = new int[5]; // 0- home
	/**
	 * True when dstAdjust added its shift for the slot; refreshTimes then prefixes the time with
	 * '*'.
	 */
	private static boolean[] cityDst = new boolean[5];
	private static String[] cityPhones = new String[5];
	/**
	 * Display text 'City, Country' for each slot.
	 */
	public static String[] cityInfo = new String[5];
	/**
	 * Per-slot time and dialing-code line, rebuilt by refreshTimes.
	 */
	public static String[] timeLines = new String[5];
	/**
	 * Slot to edit next; showCityList copies it into editSlot, and a saved pick sets it to the
	 * slot just edited.
	 */
	public static int pendingSlot = 0;
	/**
	 * Zone of the browsed city with DST applied (shownTz) and without it (shownStdTz), written by
	 * cityName when slot is negative.
	 */
	private static int shownTz, shownStdTz;
	/**
	 * Set by countryName from the country terminator and read by phoneNumber, so countryName must
	 * run first for the same city.
	 */
	private static int powerIndex;

	public WorldClockMidlet()
	{
		instance = this;
		needsInit = true;
		clockCanvas = new DialCanvas(this);
	}

	public void startApp()
	{
		if (needsInit)
		{
			display = Display.getDisplay(this);
			// A saved form takes over the start: it becomes current and the rest of setup, the
			// clock thread included, is skipped, while clearing needsInit makes later startApp
			// calls do nothing.
			savedScreen = AppUtil.getSavedForm();
			if (savedScreen != null)
			{
				needsInit = false;
				savedScreen.setCommandListener(this);
				display.setCurrent(savedScreen);
				return;
			}
			boolean unknown = false;
			DialCanvas.mode = 0;
			AppUtil.loadArray("World", keys);
			// A stored value of -1 is read as no correction.
			timeOffset = AppUtil.parseLong(AppUtil.loadString("WC1"));
			if (timeOffset == -1) timeOffset = 0;
			cityList = new List("City name", List.IMPLICIT);
			for (int i = 0; i < letterGroups.length; i++)
				cityList.append(letterGroups[i], null);
			// If any of the three tables fails its check, startup stops here with no current
			// screen set.
			if (!AppUtil.checkContent(this.getClass(), cityTables, audit[0])) return;
			if (!AppUtil.checkContent(this.getClass(), phoneTables, audit[1])) return;
			if (!AppUtil.checkContent(this.getClass(), cityText, audit[2])) return;
			timeField = new DateField("Home city time/date", DateField.DATE_TIME);
			homeForm = new Form("World");
			homeForm.append(timeField);
			homeForm.addCommand(AppUtil.OK);
			homeForm.addCommand(AppUtil.backCommand);
			homeForm.setCommandListener(this);

			updateCommands(true);
			StringBuffer sb = new StringBuffer();
			// For each slot, cityName also fills cityOffsets and cityDst, and countryName runs
			// before phoneNumber so powerIndex belongs to the same city.
			for (int i = 0; i < keys.length; i++)
			{
				if (keys[i] != null && keys[i].length() > 0)
				{
					cityCodes[i] = AppUtil.parseInt(keys[i]);
				}
				String s = cityName(cityCodes[i], i);
				// A name ending in an apostrophe marks an approximated DST rule and triggers the
				// warning alert below.
				if (s.endsWith("'")) unknown = true;
				int p = s.indexOf(',');
				if (p != -1) s = s.substring(0, p);
				sb.setLength(0);
				sb.append(s);
				if (cityCodes[i] != -1)
				{
					sb.append(", ").append(countryName(cityCodes[i]));
				}
				cityInfo[i] = sb.toString();

				if (cityCodes[i] != -1)
				{
					cityPhones[i] = phoneNumber(cityCodes[i], false);
				}
			}
			clockCanvas.setCommandListener(this);
			cityList.addCommand(AppUtil.backCommand);
			cityList.setCommandListener(this);

			needsInit = false;
			ticking = true;
			new Thread(this).start();
			// Without a home city the user is told to set it first; otherwise the DST warning or
			// the canvas is shown.
			if (cityCodes[0] == -1)
			{
				sb.setLength(0);
				sb.append("The home(+) city must be set first.").append(' ');
				sb.append("The home(+) city sets the timezone base for the rest");
				sb.append(" of times shown.");
				AppUtil.showAlert(sb.toString(), Alert.FOREVER, display, clockCanvas);
			}
			else
			{
				if (unknown)
				{
					AppUtil.showAlert(
						"DST unknown/approximated for a city, if its name ends with '-symbol. Time(s) shown may be 1 hour off.",
						Alert.FOREVER, display, clockCanvas);
				}
				else
				{
					display.setCurrent(clockCanvas);
				}
			}
		}
	}

	public void pauseApp()
	{
	}

	/**
	 * Removes all six canvas commands before adding back the set for the mode, so repeated calls
	 * do not stack duplicates: edit mode gets Exit, Change, Set time and About, while browse mode
	 * gets Exit, Back and About.
	 */
	private void updateCommands(boolean edit)
	{
		clockCanvas.removeCommand(AppUtil.OK);
		clockCanvas.removeCommand(AppUtil.backCommand);
		clockCanvas.removeCommand(AppUtil.EXIT);
		clockCanvas.removeCommand(AppUtil.ABOUT);
		clockCanvas.removeCommand(AppUtil.changeCommand);
		clockCanvas.removeCommand(AppUtil.setTimeCommand);
		clockCanvas.addCommand(AppUtil.EXIT);
		if (edit)
		{
			clockCanvas.addCommand(AppUtil.changeCommand);
			clockCanvas.addCommand(AppUtil.setTimeCommand);
		}
		else
		{
			clockCanvas.addCommand(AppUtil.backCommand);
		}
		clockCanvas.addCommand(AppUtil.ABOUT);
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == AppUtil.EXIT)
		{
			exiting = true;
			destroyApp(false);
			notifyDestroyed();
		}
		else if (c == AppUtil.ABOUT)
		{
			AppUtil.showAlert(AppUtil.aboutMessage, Alert.FOREVER, display, d);
		}
		else if (c == AppUtil.HELP)
		{
			AppUtil.showAbout(display);
		}
		else if (c == AppUtil.setTimeCommand)
		{
			if (cityCodes[0] == -1)
			{
				AppUtil.showAlert("The home(+) city must be set first.", 2500, display, clockCanvas);
			}
			else
			{
				// Prefills the form with home time, which is device time less the stored
				// correction.
				timeField.setDate(new Date(System.currentTimeMillis() - timeOffset * AppUtil.timeUnits[2]));
				display.setCurrent(homeForm);
			}
		}
		else if (c == AppUtil.OK)
		{
			// The correction is device time minus the entered home time, truncated to whole units;
			// for example, a form set one unit behind the device gives 1.
			timeOffset = (System.currentTimeMillis() - timeField.getDate().getTime()) / AppUtil.timeUnits[2];
			AppUtil.saveText("WC1", Long.toString(timeOffset));
			refreshTimes();
			display.setCurrent(clockCanvas);
		}
		else if (d == homeForm && c == AppUtil.backCommand)
		{
			display.setCurrent(clockCanvas);
		}
		else if (c == AppUtil.changeCommand)
		{
			// Change opens the letter groups in browse mode; editSlot stays -1 until showCityList
			// sets it.
			editSlot = -1;
			selectedGroup = -1;
			display.setCurrent(cityList);
		}
		else if (d == clockCanvas && c == AppUtil.backCommand)
		{
			// Back from the canvas in browse mode returns to the city list shown last.
			display.setCurrent(subCityList);
		}
		else if (d == cityList && c == List.SELECT_COMMAND)
		{
			// Collects the names of cities first..last of the chosen group by counting terminator
			// bytes; a digit just before a terminator is a rule override, not part of the name, so
			// it is cut off.
			selectedGroup = cityList.getSelectedIndex();
			int start = 0, cnt = 0, last = groupEnds[selectedGroup];
			int first = 0;
			if (selectedGroup > 0) first = groupEnds[selectedGroup - 1] + 1;
			subCityList = new List("City name", List.IMPLICIT);
			for (int i = 0; i < cityTables.length; i++)
			{
				if ((cityTables[i] & 0xff) > 122)
				{
					if (cnt >= first && cnt <= last)
					{
						int ruleDigit = 0;
						if (cityTables[i - 1] >= '0' && cityTables[i - 1] <= '9') ruleDigit = 1;
						subCityList.append(decodeText(start, i - start - ruleDigit, cityTables), null);
					}
					else if (cnt > last) break;
					start = i + 1;
					cnt++;
				}
			}
			subCityList.addCommand(AppUtil.backCommand);
			subCityList.setCommandListener(this);
			display.setCurrent(subCityList);
		}
		else if (d == subCityList && c == List.SELECT_COMMAND)
		{
			// The selected row is an offset within the group, so the global city index adds the
			// group's first index.
			int first = 0;
			if (selectedGroup != 0) first = groupEnds[selectedGroup - 1] + 1;
			int city = first + subCityList.getSelectedIndex();
			// Picking a new home city resets the stored correction to 0.
			if (editSlot == 0)
			{
				timeOffset = 0;
				AppUtil.saveText("WC1", "0");
			}
			// In browse mode the pick is only shown on the canvas; otherwise it is stored in the
			// slot and persisted.
			if (editSlot < 0)
			{
				DialCanvas.mode = 1;
				showCity(city);
				updateCommands(false);
				display.setCurrent(clockCanvas);
			}
			else
			{
				pendingSlot = editSlot;
				updateCommands(true);
				StringBuffer sb = new StringBuffer();
				String s = cityName(city, editSlot);
				int p = s.indexOf(',');
				if (p != -1) s = s.substring(0, p);
				sb.append(s);
				sb.append(", ");
				sb.append(countryName(city));
				cityInfo[editSlot] = sb.toString();
				cityPhones[editSlot] = phoneNumber(city, false);
				// cityName above has already rewritten cityOffsets and cityDst for this slot.
				cityCodes[editSlot] = city;
				keys[editSlot] = Integer.toString(city);
				AppUtil.saveArray("World", keys);
				editSlot = -1;
				selectedGroup = -1;
				subCityList = null;
				refreshTimes();
				DialCanvas.mode = 0;
				if (s.endsWith("'"))
				{
					AppUtil.showAlert(
						"DST unknown/approximated for a city, if its name ends with '-symbol. Time(s) shown may be 1 hour off.",
						Alert.FOREVER, display, clockCanvas);
				}
				else
				{
					display.setCurrent(clockCanvas);
				}
			}
		}
		else if (d == subCityList && c == AppUtil.backCommand)
		{
			display.setCurrent(cityList);
			selectedGroup = -1;
			subCityList = null;
		}
		else if (d == cityList && c == AppUtil.backCommand)
		{
			editSlot = -1;
			selectedGroup = -1;
			subCityList = null;
			DialCanvas.mode = 0;
			updateCommands(true);
			display.setCurrent(clockCanvas);
		}
	}

	/**
	 * Rebuilds the slot times roughly every minute until EXIT sets exiting; any exception, an
	 * interrupt included, also ends the loop.
	 */
	public void run()
	{
		ticking = true;
		while (!exiting)
		{
			try
			{
				refreshTimes();
				Thread.sleep(59995);
			}
			catch (Exception e)
			{
				exiting = true;
			}
		}
		ticking = false;
	}

	/**
	 * Returns the name of city index with a '+' prefix for slot 0, found at the (index+1)-th
	 * terminator byte. As a side effect it stores the city's offset with DST in cityOffsets[slot],
	 * or for a negative slot in shownTz and shownStdTz; a negative index yields ' Press to set'
	 * and offset 0.
	 */
	private String cityName(int index, int slot)
	{
		int p = 0, k = 0, e = 0, tz;
		StringBuffer sb = new StringBuffer();
		if (slot == 0) sb.append('+');
		if (index < 0)
		{
			sb.append(" Press to set");
			cityOffsets[slot] = 0;
		}
		else
		{
			for (int j = 0; j < cityTables.length && k < index + 1; j++)
				if ((cityTables[j] & 0xff) > 122)
				{
					e = j;
					k++;
				}
			p = e - 1;
			// For example, terminator 200 gives 77: zone index 77 % 35 = 7 (570) and rule 77 / 35
			// = 2.
			tz = (cityTables[e] & 0xff) - 0x7b;
			if (slot >= 0) cityOffsets[slot] = cityTimeZone[tz % 35];
			else
			{
				shownTz = cityTimeZone[tz % 35];
				shownStdTz = shownTz;
			}
			tz /= 35;
			// A digit before the terminator replaces the packed rule and is dropped from the name
			// by moving e back.
			if (e > 0 && cityTables[p] >= '0' && cityTables[p] <= '9')
			{
				tz = cityTables[p] - '0';
				e--;
			}
			if (slot >= 0)
			{
				int dst = dstAdjust(cityOffsets[slot], tz);
				cityOffsets[slot] += dst;
				cityDst[slot] = dst > 0;
			}
			else shownTz += dstAdjust(shownTz, tz);
			// Walks back to the previous terminator; the name is the bytes between it and e.
			while (p > -1 && (cityTables[p] & 0xff) < 123)
				p--;
			sb.append(decodeText(p + 1, e - p - 1, cityTables));
		}

		return sb.toString();
	}

	/**
	 * Passes each slot's shift from home, less the correction, to AppUtil.formatTime and appends
	 * the dialing code, then redraws the canvas page so the browsed city follows the clock too.
	 */
	private void refreshTimes()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 5; i++)
		{
			sb.setLength(0);
			if (cityDst[i]) sb.append('*');
			sb.append(
				AppUtil.formatTime(null, false,
					(cityOffsets[i] - cityOffsets[0] - timeOffset)
						* AppUtil.timeUnits[2], true)).append(' ');
			if (cityPhones[i] != null) sb.append(cityPhones[i]);
			timeLines[i] = sb.toString();
		}
		showCity(clockCanvas.page);
	}

	private String decodeText(int from, int count, byte[] tabs)
	{
		StringBuffer sb = new StringBuffer();
		for (int k = from; k < from + count; k++)
			sb.append(decodeChar(tabs[k]));

		return sb.toString();
	}

	/**
	 * Maps the listed punctuation bytes directly and every other byte through AppUtil.letters,
	 * counting from 'A'.
	 */
	private char decodeChar(byte c)
	{
		char t;
		switch (c)
		{
		case 32:
			t = ' ';
			break;
		case 38:
			t = '&';
			break;
		case 39:
			t = '\'';
			break;
		case 40:
			t = '(';
			break;
		case 41:
			t = ')';
			break;
		case 42:
			t = '*';
			break;
		case 44:
			t = ',';
			break;
		case 45:
			t = '-';
			break;
		case 46:
			t = '.';
			break;
		case 47:
			t = '/';
			break;
		default:
			t = AppUtil.letters[c - 'A'];
		}

		return t;
	}

	/**
	 * Returns 60 when the date at zone tz, taken relative to home and the correction, falls inside
	 * the rule's DST window, and 0 otherwise; rule 0 or any rule above 9 gives 0. Whole months
	 * switch on or off, and the change months add day-of-month and weekday tests, where
	 * Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7.
	 */
	private int dstAdjust(int tz, int rule)
	{
		int ret = 0;
		int month, twoNdDay, tempR;
		int day, wDay;
		Calendar cal = Calendar.getInstance();
		long absTime = cal.getTime().getTime()
				 + (tz - cityOffsets[0] - timeOffset) * AppUtil.timeUnits[2];
		Date date = new Date(absTime);
		cal.setTime(date);
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH) + 1;
		wDay = cal.get(Calendar.DAY_OF_WEEK);
		if (rule == 1)
		{
			ret = month > 3 && month < 10 ? 1 : 0;
			// In March, days 25 to 31 give tempR = day - 24, and DST starts once tempR reaches the
			// weekday; for example, March 28 on a Sunday gives 4 >= 1.
			if (month == 3)
			{
				twoNdDay = 25;
				tempR = day - twoNdDay + 1;
				if (tempR >= wDay) ret = 1;
			}
			if (month == 10)
			{
				twoNdDay = 25;
				tempR = day - twoNdDay + 1;
				ret = day < 25 || tempR < wDay ? 1 : 0;
			}
		}
		else if (rule == 2)
		{
			ret = month > 4 && month < 10 ? 1 : 0;
			if (month == 4)
			{
				tempR = day;
				ret = tempR > 6 || day >= wDay ? 1 : 0;
			}
			if (month == 10)
			{
				twoNdDay = 25;
				tempR = day - twoNdDay + 1;
				ret = day < 25 || tempR < wDay ? 1 : 0;
			}
		}
		else if (rule == 3)
		{
			// Rule 3 is the reversed window: on from November through February, with October
			// switching on and March switching off by the same late-month test.
			ret = month > 10 || month < 3 ? 1 : 0;
			if (month == 10)
			{
				twoNdDay = 25;
				tempR = day - twoNdDay + 1;
				if (tempR >= wDay) ret = 1;
			}
			if (month == 3)
			{
				twoNdDay = 25;
				tempR = day - twoNdDay + 1;
				ret = day < 25 || tempR < wDay ? 1 : 0;
			}
		}
		else if (rule == 4)
		{
			ret = month > 4 && month < 9 ? 1 : 0;
			if (month == 4)
			{
				twoNdDay = 24;
				if (day > 23 && (wDay < 6 && twoNdDay + wDay < day || wDay > 5 && 31 - day < wDay)) ret = 1;
			}
			if (month == 9)
			{
				twoNdDay = 24;
				ret = day < 25 || !(wDay < 6 && twoNdDay + wDay < day || wDay > 5 && 31 - day < wDay) ? 1
																													 : 0;
			}
		}
		else if (rule == 5)
		{
			ret = month > 9 || month < 4 ? 1 : 0;
			if (month == 9)
			{
				tempR = day;
				if (tempR > 6 || day >= wDay) ret = 1;
			}
			if (month == 4)
			{
				twoNdDay = 25;
				tempR = day - twoNdDay + 1;
				if (day < 25 || tempR < wDay) ret = 1;
			}
		}
		else if (rule == 6)
		{
			// Rule 6 is on from April through September, plus October 1 only.
			ret = month < 4 || month > 9 ? 0 : 1;
			if (month == 10)
			{
				twoNdDay = 1;
				tempR = day;
				if (tempR == twoNdDay) ret = 1;
			}
		}
		else if (rule == 7)
		{
			ret = month <= 10 && month >= 3 ? 0 : 1;
			if (month == 10)
			{
				tempR = day;
				if (tempR > 6 || day >= wDay) ret = 1;
			}
			if (month == 3)
			{
				twoNdDay = 14;
				tempR = day;
				ret = tempR < twoNdDay ? 1 : 0;
				if (tempR < 21 && tempR - twoNdDay < wDay) ret = 1;
			}
		}
		else if (rule == 8)
		{
			ret = month <= 10 && month >= 3 ? 0 : 1;
			if (month == 10)
			{
				tempR = day;
				ret = tempR > 13 ? 1 : 0;
				if (tempR > 6 && tempR - 7 >= wDay) ret = 1;
			}
			if (month == 3)
			{
				twoNdDay = 7;
				tempR = day;
				ret = tempR < twoNdDay ? 1 : 0;
				if (tempR < 14 && tempR - twoNdDay < wDay) ret = 1;
			}
		}
		else if (rule == 9)
		{
			ret = month > 3 && month < 9 ? 1 : 0;
			// Rule 9 uses fixed days: March 21 onward and September up to the 21st.
			if (month == 9) ret = day <= 21 ? 1 : 0;
			if (month == 3) ret = day >= 21 ? 1 : 0;
		}

		return ret != 0 ? 60 : 0;
	}

	/**
	 * Shows city index on the canvas, wrapping it into 0..551 so paging past either end continues;
	 * it fills the top, extra and bottom text, the cursor position, the hour and the flipped flag,
	 * then repaints.
	 */
	public void showCity(int index)
	{
		StringBuffer sb = new StringBuffer();
		int pg = index % 552;
		// Any negative remainder maps to the last city, 551.
		if (pg < 0) pg = 551;
		String s = cityName(pg, -1);
		boolean shiftDST = shownTz != shownStdTz;
		int p = s.indexOf(',');
		if (p != -1) s = s.substring(0, p);
		sb.append(s).append(", ");
		sb.append(countryName(pg));
		String topPage = sb.toString();
		String extra = phoneNumber(pg, true);
		sb.setLength(0);

		if (shiftDST) sb.append('*');
		sb.append(
			AppUtil.formatTime(null, false,
				(shownTz - cityOffsets[0] - timeOffset) * AppUtil.timeUnits[2], true)).append(' ');
		sb.append(gmtOffsetText(shownTz));

		Calendar cal = Calendar.getInstance();
		// The hour is read from standard time (shownStdTz), so the DST shift does not affect it,
		// with 30 units added to the shift.
		cal.setTime(new Date(System.currentTimeMillis() + (shownStdTz + 30 - cityOffsets[0] - timeOffset)
			 * AppUtil.timeUnits[2]));
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int month = cal.get(Calendar.MONTH);
		// Cursor x and y come from the first 1104 bytes of phoneTables, two per city.
		int k = pg * 2;
		clockCanvas.cursorX = phoneTables[k++] & 0xff;
		clockCanvas.cursorY = phoneTables[k] & 0xff;
		clockCanvas.topText = topPage.toCharArray();
		clockCanvas.extraText = extra.toCharArray();
		clockCanvas.bottomText = sb.toString().toCharArray();
		clockCanvas.page = pg;
		DialCanvas.hour = hour;
		DialCanvas.flipped = clockCanvas.cursorY > sunY[month];
		clockCanvas.repaint();
	}

	/**
	 * The country number for city index is byte 1104 + 4 * index; counting that number plus one
	 * terminators below 15 in cityText finds the country's end, and the terminator value is kept
	 * as powerIndex. For example, number 0 stops at the first terminator and returns the first
	 * name.
	 */
	private String countryName(int index)
	{
		int p = 0, e = 0;
		int k = (phoneTables[1104 + (index << 2)] & 0xff) + 1;
		for (int j = 0; j < cityText.length && p < k; j++)
			if ((cityText[j] & 0xff) < 15)
			{
				e = j;
				p++;
			}
		powerIndex = cityText[e] & 0xff;
		p = e - 1;
		while (p > -1 && (cityText[p] & 0xff) > 14)
			p--;
		return decodeText(p + 1, e - p - 1, cityText);
	}

	/**
	 * Reads up to three dialing bytes after the country byte: a byte below 100 is appended as is;
	 * 100..199 appends the value less 100 and stops; 200..209 appends a space then the value less
	 * 200; 210..219 appends a space and the value less 210, then stops; 220 and above appends the
	 * value less 220 then a space. For example, bytes 1 and 104 give ' +14'.
	 */
	private String phoneNumber(int index, boolean ext)
	{
		int k = 1 + (index << 2);
		StringBuffer sb = new StringBuffer();
		if (ext) sb.append("Tel.");
		sb.append(" +");
		for (int j = 0; j < 3; j++)
		{
			int c = phoneTables[1104 + k++] & 0xff;
			if (c < 100) sb.append(c);
			else if (c < 200)
			{
				sb.append(c - 100);
				break;
			}
			else if (c < 210)
			{
				sb.append(' ');
				sb.append(c - 200);
			}
			else if (c < 220)
			{
				sb.append(' ');
				sb.append(c - 210);
				break;
			}
			else
			{
				sb.append(c - 220);
				sb.append(' ');
			}
		}
		if (ext)
		{
			// The extended form adds the power string for the powerIndex left by the last
			// countryName call.
			sb.append("  ~");
			sb.append(power[powerIndex]);
		}
		return sb.toString();
	}

	/**
	 * Writes 'GMT' and a sign, then whole timeUnits[3] and the remaining timeUnits[2] taken from
	 * the absolute value; the remainder is not zero-padded.
	 */
	private String gmtOffsetText(long tz)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("GMT");
		long ts = tz * AppUtil.timeUnits[2];
		long tm = ts;
		if (tm < 0)
		{
			sb.append('-');
			tm = -tm;
		}
		else
		{
			sb.append('+');
		}
		sb.append(tm / AppUtil.timeUnits[3]);
		sb.append(':').append(tm % AppUtil.timeUnits[3] / AppUtil.timeUnits[2]);

		return sb.toString();
	}

	/**
	 * Starts a pick for pendingSlot; when the home slot already has a city the user sees a
	 * reminder first, and the alert is given cityList as the screen to follow it.
	 */
	public void showCityList()
	{
		editSlot = pendingSlot;
		if (pendingSlot == 0 && cityCodes[pendingSlot] >= 0)
		{
			AppUtil.showAlert("The home(+) city sets the timezone base "
				 + "for the rest of times shown.", Alert.FOREVER, display, cityList);
		}
		else
		{
			display.setCurrent(cityList);
		}
	}
}
