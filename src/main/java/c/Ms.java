/*
 * Converts a number typed by the user between units, or shows fixed tables of clothing and shoe
 * sizes, using text rows read once from the bundled data set into conversionTable. The unit list
 * picks a category: indices 0 to 5 open the input form, where the Convert command computes
 * results, while higher indices show that category's rows as plain text. unitOffsets marks where
 * each category's rows end, and the previous category's entry marks where they begin, so both
 * arrays must stay in step with unitNames. selected carries the chosen category from the list to
 * the Convert handler.
 */
package c;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Unit converter app.
 */
public class Ms extends MIDlet implements CommandListener {
    private static Form mainForm;
    private static TextField inputField;
    private static StringItem resultText;
    private static Form detailForm;
    private static StringItem detailText;
    private static List unitList;

    private static Ms instance;
    private Display display;
    private boolean initial;

    // catalog of units
    private static String[] unitNames = {
    	"Temperature", "Area", "Length", "Weight", "Velocity", "Volume",
    	"Dresses", "Shirts", "Pants", "Adult's Shoes", "Kid's Shoes"
    };
    // offsets of each category in the conversion table
    private static int[] unitOffsets = {
    	-1, 7, 17, 23, 29, 44, 51, 65, 85, 112, 132
    };
    // conversion table: labels and ratios
    private static String[] conversionTable;
    /**
     * Chosen category index, reset to -1 by Back; Convert treats 0 as temperature and 1 to 5 as
     * ratio categories.
     */
    private static int selected;
    private static StringBuffer buffer = new StringBuffer();
    
    // key for the conversion table data
    private static byte[] key = {0, 0, 0};

    public Ms() {
        instance = this;
        initial = true;
        selected = -1;
    }

    public void startApp() {
        // Setup runs only on the first call, so a resume keeps the current screen.
        if (initial) {
        	// initialize
            display = Display.getDisplay(this);

            mainForm = AppUtil.getMiscForm();
            // When AppUtil supplies a form, it is shown instead and the converter screens are not
            // built.
            if (mainForm != null) {
            	// show misc. app
                initial = false;
            	mainForm.setCommandListener(this);
            	display.setCurrent(mainForm);
            	return;
            }
            
            // no, prepare default table
            loadTable();
            
            unitList = new List("Converter", Choice.IMPLICIT);
            for (int i = 0; i < unitNames.length; i++) {
                unitList.append(unitNames[i], null);
            }
            unitList.addCommand(AppUtil.cmdAbout);
            unitList.addCommand(AppUtil.cmdExit);
            unitList.setCommandListener(this);
            
            inputField = new TextField("", "", 8, TextField.NUMERIC);
            resultText = new StringItem(null, "");
            mainForm = new Form("Converter");
            mainForm.append(inputField);
            mainForm.append(resultText);
            mainForm.addCommand(AppUtil.cmdBack);
            mainForm.addCommand(AppUtil.cmdConvert);
            mainForm.setCommandListener(this);
            
            detailText = new StringItem(null, "");
            detailForm = new Form("Converter");
            detailForm.append(detailText);
            detailForm.addCommand(AppUtil.cmdBack);
            detailForm.setCommandListener(this);
            
            // initialization completed
            display.setCurrent(unitList);
            initial = false;
            return;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable s) {
        if (c == AppUtil.cmdExit) {
        	// exit command
            destroyApp(false);
            notifyDestroyed();
            
        } else if (c == AppUtil.cmdConvert) {
        	// convert command
        	String input = inputField.getString();
        	long number = AppUtil.parseNumber(input);
			// Negative numbers are refused for every category except temperature, where they are
			// accepted as input.
			if (input == null || input.length() == 0 ||
					selected > 0 && number < 0) {
				// invalid entry
				AppUtil.showAlert(AppUtil.invalidText, 2000, display, s);
				return;
			}
			// do conversion
			buffer.setLength(0);
			if (selected > 0) {
				// custom conversion
				int i = unitOffsets[selected -1] +1;
				for (int length = 0; length < unitOffsets[selected] -i; length++) {
					buffer.append(conversionTable[i +length++]);
					buffer.append("\n => ");
					long ratio = AppUtil.parseNumber(conversionTable[i +length]);
					// Forward is ratio times input over 100, and reverse is input times 1,000,000
					// over ratio; ratio 250 with input 4 gives 10 forward and 16000 back, both
					// shown through formatAmount.
					long multiplied = ratio *number /100;
					buffer.append(AppUtil.formatAmount(multiplied));
					buffer.append("\n <= ");
					multiplied = number*1000000 /ratio;
					buffer.append(AppUtil.formatAmount(multiplied));
					buffer.append('\n');
				}
				
			} else {
				// temp. conversion
				buffer.append("C | F");
				buffer.append("\n => ");
				// Results are a hundred times the degrees: (900n+16000)/5 equals 180n+3200, so 100
				// C gives 21200 for 212 F, and (n-32)*500/9 maps 212 F back to 10000 for 100 C.
				long multiplied = (900 * number +16000)/5;
				buffer.append(AppUtil.formatAmount(multiplied));
				buffer.append("\n <= ");
				multiplied = (number -32) * 500 /9;
				buffer.append(AppUtil.formatAmount(multiplied));
			}
			resultText.setText(buffer.toString());
        	
        } else if (c == AppUtil.cmdAbout) {
        	// about command
            AppUtil.showAlert(AppUtil.aboutText, Alert.FOREVER, display, s);

        } else if (c == AppUtil.cmdMisc) {
        	// about misc. command
            AppUtil.showMisc(display);

        } else if (c == AppUtil.cmdBack) {
        	// back command
            selected = -1;
            display.setCurrent(unitList);

        } else if (s == unitList && c == List.SELECT_COMMAND) {
        	// item command
        	// display conversion conditions
        	selected = unitList.getSelectedIndex();
        	// Categories 0 to 5 take numeric input; the rest are lookup tables shown whole.
        	if (selected < 6) {
        		// convert unit
        		resultText.setText("");
        		inputField.setLabel(unitNames[selected]);
        		display.setCurrent(mainForm);
        		
        	} else {
        		// display conversions
        		buffer.setLength(0);
        		// Shows rows from the previous category's offset up to, but not including, this
        		// one's; for Dresses that is indices 44 to 50.
        		for (int i = unitOffsets[selected -1]; i < unitOffsets[selected]; i++) {
        			buffer.append(conversionTable[i]);
        			buffer.append('\n');
        		}
        		detailText.setText(buffer.toString());
            	display.setCurrent(detailForm);
            	return;
        	}
        }
    }
    
    private void loadTable() {
        // read from external dataset
        String[] dataSet = AppUtil.readDataSet(getClass(), 1559, 132, key);
        // If the data set cannot be read, conversionTable stays as it was.
        if (dataSet != null) {
        	// got the data
        	conversionTable = dataSet;
        }
    }

}
