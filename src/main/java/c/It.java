/*
 * Keeps a checklist of text items, each stored as a string whose prefix "[] " or "[x] " marks it
 * unchecked or checked, and persists them as records of the "Pack" store through AppUtil. startApp
 * builds the list and the edit and confirm forms once, filling items from stored records or, when
 * none exist, from the bundled data set, which it saves at once. commandAction then drives every
 * screen: selecting toggles an item, New, Edit and Done add or rename, and Delete and Reset go
 * through the confirm form. The shared selected field carries the chosen index between those
 * steps. The items array, the list rows and the record order stay aligned by index.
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
 * Checklist app.
 */
public class It extends MIDlet implements CommandListener {
    private static Form startForm, confirmForm;
    private static StringItem confirmText;
    private static Form editForm;
    private static TextField itemField;
    private static List itemList;

    private static It instance;
    private Display display;
    private boolean initial;

    /**
     * Index of the item being edited or deleted; -1 means none or a new item, and -2 marks a
     * pending reset, which the Ok handler tells apart from a delete only by its sign.
     */
    private static int selected;
    /**
     * Item texts in list and record order; each begins with "[] " or "[x] ", which is why handlers
     * cut 3 or 4 characters to get the bare text.
     */
    private static String[] items;
    /**
     * Scratch builder shared by all handlers; every use clears it first with setLength(0).
     */
    private static StringBuffer buffer = new StringBuffer();
    
    // key for the default data set
    private static byte[] key = {0, 0, 0};

    public It() {
        instance = this;
        initial = true;
        selected = -1;
    }

    public void startApp() {
        // Setup runs only on the first call, so resuming after a pause keeps the current screen
        // and data.
        if (initial) {
        	// initialize
            display = Display.getDisplay(this);
            startForm = AppUtil.getMiscForm();
            // When AppUtil supplies a form, that form is shown with this listener and the rest of
            // setup is skipped, so the list, forms and data are not built.
            if (startForm != null) {
            	// show misc. app
                initial = false;
            	
            	startForm.setCommandListener(this);
            	display.setCurrent(startForm);
            	return;
            }
            
            // load user data
            byte[][] userData = AppUtil.loadRecords("Pack", 0, 0);
            if (userData != null && userData.length > 0) {
            	// some data is available
            	items = new String[userData.length];
            	for (int i = 0; i < items.length; i++) {
            		// Each stored record becomes one item, and a null record is read as an empty
            		// unchecked item so indices stay aligned with the store.
            		if (userData[i] != null) {
            			items[i] = new String(userData[i]);
            		} else {
            			items[i] = "[] ";
            		}
            	}
            }
            
            // items is still null here only when no records were loaded; the defaults are written
            // back right away so the store matches the list from the start.
            if (items == null) {
                // no data is available, so prepare default data
            	loadDefaults();

            	// record default data to disk
            	saveItems();
            }

            // create item list
            itemList = new List("Pack", Choice.IMPLICIT);
            for (int i = 0; i < items.length; i++) {
                itemList.append(items[i], null);
            }
            
            // add commands to item list
            itemList.addCommand(AppUtil.cmdNew);
            itemList.addCommand(AppUtil.cmdEdit);
            itemList.addCommand(AppUtil.cmdReset);
            itemList.addCommand(AppUtil.cmdExit);
            itemList.addCommand(AppUtil.cmdAbout);
            // Delete is offered only when there is something to delete; the Ok and Done handlers
            // drop and re-add it as the count reaches or leaves zero.
            if (items.length > 0) {
            	itemList.addCommand(AppUtil.cmdDelete);
            }
            itemList.setCommandListener(this);
            
            // create data entry field
            itemField = new TextField("Item:", "", 60, TextField.ANY);
            
            // create data entry form
            editForm = new Form("Pack");
            editForm.append(itemField);
            editForm.addCommand(AppUtil.cmdDone);
            editForm.addCommand(AppUtil.cmdBack);
            editForm.setCommandListener(this);

            // create confirmation form
            confirmForm = new Form("Pack");
            confirmText = new StringItem(null, "");
            confirmForm.append(confirmText);
            confirmForm.addCommand(AppUtil.cmdOk);
            confirmForm.addCommand(AppUtil.cmdBack);
            confirmForm.setCommandListener(this);

            // initialization completed
            display.setCurrent(itemList);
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
            
        } else if (c == AppUtil.cmdAbout) {
        	// about command
            AppUtil.showAlert(AppUtil.aboutText, Alert.FOREVER, display, s);

        } else if (c == AppUtil.cmdMisc) {
        	// about misc. command
            AppUtil.showMisc(display);

        } else if (c == AppUtil.cmdBack) {
        	// back command
            selected = -1;
            display.setCurrent(itemList);

        } else if (c == AppUtil.cmdDelete) {
        	// delete command
            selected = itemList.getSelectedIndex();
            
            // The confirm text quotes the bare item by cutting 4 characters from a checked "[x] "
            // entry and 3 from an unchecked "[] " one; selected is kept for the Ok handler.
            buffer.setLength(0);
            buffer.append("\n OK to delete the '");
            int trim = 3;
            if (items[selected].startsWith("[x] ")) {
            	trim = 4;
            }
            buffer.append(items[selected].substring(trim));
            buffer.append("' entry?");
            confirmText.setText(buffer.toString());
            display.setCurrent(confirmForm);

        } else if (c == AppUtil.cmdOk) {
        	// confirmation command
        	if (selected < 0) {
        		// reset all items to unchecked
				for (int i = 0; i < items.length; i++) {
					buffer.setLength(0);
					buffer.append("[] ");
					int trim = 3;
					if (items[i].startsWith("[x] ")) {
						trim = 4;
					}
					buffer.append(items[i].substring(trim));
					items[i] = buffer.toString();
					itemList.set(i, items[i], null);
				}

        	} else {
        		// remove an item
                String[] temp = null;
        		// Removing the last item leaves an empty array and drops the Delete command.
        		if (items.length == 1) {
        			itemList.removeCommand(AppUtil.cmdDelete);
        			temp = new String[0];
        		} else {
        			temp = new String[items.length -1];
        			
        			// Copies the items before the removed one, then shifts the rest down one
        			// place; with 4 items and selected 1, index 0 stays and indices 2 and 3 move
        			// to 1 and 2.
        			System.arraycopy(items, 0, temp, 0, selected);
        			if (selected < items.length) {
        				System.arraycopy(
        						items, selected +1,
        						temp, selected,
        						temp.length -selected
        				);
        			}
        		}
        		items = temp;

        		itemList.delete(selected);
        	}
        	// save changes
        	selected = -1;
    		// Deletion or reset rewrites every record, since the indices after a removed item
    		// shift down by one.
    		saveItems();
    		display.setCurrent(itemList);

        } else if (s == itemList && c == List.SELECT_COMMAND) {
        	// item command
        	selected = itemList.getSelectedIndex();
        	// Toggling swaps the prefix, so "[x] tent" becomes "[] tent" and the reverse, and only
        	// that one record, at the same index, is written back.
        	buffer.setLength(0);
        	int trim = 3;
    		if (items[selected].startsWith("[x] ")) {
    			trim = 4;
    			buffer.append("[] ");
    			
    		} else {
    			buffer.append("[x] ");
    		}
			buffer.append(items[selected].substring(trim));
			items[selected] = buffer.toString();
			itemList.set(selected, items[selected], null);
			// save the changed item
			byte[][] data = new byte[1][];
			data[0] = items[selected].getBytes();
			AppUtil.setRecords("Pack", selected, data);

		} else if (c == AppUtil.cmdNew || c == AppUtil.cmdEdit) {
			// add and edit commands
			selected = itemList.getSelectedIndex();
			// New forces selected to -1 so Done appends; Edit keeps the list index and preloads
			// the field with the text minus its prefix.
			if (c == AppUtil.cmdNew) {
				// new entry
				selected = -1;
			}
			if (selected >= 0) {
				// edit current entry
				int trim = 3;
	    		if (items[selected].startsWith("[x] ")) {
	    			trim = 4;
	    		}
				// show prev. data
				itemField.setString(items[selected].substring(trim));
			}
			// show data entry form
			display.setCurrent(editForm);

		} else if (c == AppUtil.cmdDone) {
			// done command
			String data = itemField.getString();
			// Empty input is refused with a two-second alert and the form stays open.
			if (data == null || data.length() < 1) {
				// invalid entry
				AppUtil.showAlert(AppUtil.invalidText, 2000, display, s);
				return;
			}
			
			buffer.setLength(0);
			// An edit keeps the item's check state and writes only its own record.
			if (selected >= 0) {
				// update current item
				if (items[selected].startsWith("[x] ")) {
					buffer.append("[x] ");
				} else {
					buffer.append("[] ");
				}
				buffer.append(data);
				items[selected] = buffer.toString();
				byte[][] userData = new byte[1][];
				userData[0] = items[selected].getBytes();
				// save changed item
				AppUtil.setRecords("Pack", selected, userData);
				
				itemList.set(selected, items[selected], null);
			} else {
				// add new item
				buffer.append("[] ");
				buffer.append(data);
				// A new item is unchecked, goes to the end of both the array and the list, and is
				// appended to the store rather than rewriting it.
				String[] temp = new String[items.length +1];
				System.arraycopy(items, 0, temp, 0, items.length);
				temp[items.length] = buffer.toString();
				items = temp;
				byte[][] userData = new byte[1][];
				userData[0] = items[items.length -1].getBytes();
				// record at the end of user data
				AppUtil.saveRecords("Pack", userData, false);

				// Removing before adding leaves a single Delete command whether or not it was
				// already present.
				itemList.removeCommand(AppUtil.cmdDelete);
				itemList.addCommand(AppUtil.cmdDelete);
				itemList.append(items[items.length -1], null);
			}
			// return to item list
			selected = -1;
			display.setCurrent(itemList);

		} else if (c == AppUtil.cmdReset) {
			// reset all
			selected = -2;
			buffer.setLength(0);
			buffer.append("\n OK to reset all?");
			confirmText.setText(buffer.toString());
			display.setCurrent(confirmForm);
            
        }
    }

    /**
     * Loads default items from external dataset.
     */
    private void loadDefaults() {
        // read from external dataset
        String[] dataSet = AppUtil.readDataSet(getClass(), 831, 75, key);
        // Each default line gets the unchecked prefix; if the data set cannot be read, items is
        // left as it was.
        if (dataSet != null) {
        	// got the data, prefix with unchecked checkbox
        	items = new String[dataSet.length];
        	for (int i = 0; i < dataSet.length; i++) {
        		buffer.setLength(0);
        		buffer.append("[] ");
        		buffer.append(dataSet[i]);
        		items[i] = buffer.toString();
        	}
        }
    }

    /**
     * Saves the current state of the items.
     */
    private void saveItems() {
		// save user data
		byte[][] data = new byte[items.length][];
		// Every item becomes one record in array order, with null written as an empty byte array;
		// the flag is true for this full rewrite, whereas appends pass false.
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				data[i] = new byte[0];
			} else {
				data[i] = items[i].getBytes();
			}
		}
		AppUtil.saveRecords("Pack", data, true);
    }
    
}
