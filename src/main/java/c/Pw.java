/*
 * Keeps a PIN-protected list of account entries, each made of four strings (title, account,
 * password, note), in the "Safe" record store. Logging in turns the 4-digit PIN into a word string
 * through pinToText, derives XOR bytes and a swap pivot from it, and builds a check string; record
 * 0 holds that string encoded, and later logins decode and compare it. All other records are
 * encoded and decoded with the same derived values, so entry k's fields sit at records[4k..4k+3]
 * in memory and at store records 4k+1 to 4k+4. The list shows one title per entry, and selected
 * carries the entry index between the list, detail and edit screens.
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
 * Safe app.
 */
public class Pw extends MIDlet implements CommandListener {
    private static Form safeForm, editForm, detailForm;
    private static StringItem statusText, detailItem;
    private static TextField pinField, confirmPinField;
    private static TextField titleField, accountField, passwordField, noteField;
    private static List entryList;

    private static Pw instance;
    private Display display;
    private boolean initial;

    private static String pinCheck, pin;
	private static byte[] pinBytes;
    /**
     * Flat array of entry fields, four per entry, so selected << 2 is the entry's title index.
     */
    private static String[] records;
    private static byte[] xorKey = { // static encoding key
    	0, 0, 0, 0, 0, 0
    };
    /**
     * Pivot of the byte mirror in encode and decode, derived from the PIN at login and kept
     * between 2 and 6.
     */
    private static byte splitIndex = 0;

    private static int selected;

    private static StringBuffer buffer = new StringBuffer();

    public Pw() {
        instance = this;
        initial = true;
        selected = -1;
    }

    public void startApp() {
        if (initial) {
        	// initialize
            display = Display.getDisplay(this);
            safeForm = AppUtil.getMiscForm();
            if (safeForm != null) {
            	// show misc. app
            	initial = false;
            	safeForm.setCommandListener(this);
            	display.setCurrent(safeForm);
            	return;
            }
            
            // load last login text
            String str = AppUtil.loadString("Login");

            // opening screen
            pinField = new TextField("PIN", "", 4, TextField.NUMERIC | TextField.PASSWORD);
            statusText = new StringItem(null, "");
            safeForm = new Form("Safe");
            safeForm.append(pinField);
            safeForm.append(statusText);
            safeForm.addCommand(AppUtil.cmdExit);
            safeForm.addCommand(AppUtil.cmdLogin);
            safeForm.setCommandListener(this);
            
            // form for data entry or editing
            titleField = new TextField("Title:", "", 30, TextField.ANY);
            accountField = new TextField("Account/ID/#:", "", 40, TextField.ANY);
            passwordField = new TextField("PIN/Password:", "", 30, TextField.ANY);
            noteField = new TextField("Note:", "", 125, TextField.ANY);
            editForm = new Form("Item");
            editForm.append(titleField);
            editForm.append(accountField);
            editForm.append(passwordField);
            editForm.append(noteField);
            editForm.addCommand(AppUtil.cmdDone);
            editForm.addCommand(AppUtil.cmdBack);
            editForm.setCommandListener(this);
            
            detailForm = new Form("Item");
            detailForm.addCommand(AppUtil.cmdEdit);
            detailForm.addCommand(AppUtil.cmdBack);
            detailForm.setCommandListener(this);
            
            // form for item list
            entryList = new List("Safe", Choice.IMPLICIT);
            entryList.addCommand(AppUtil.cmdNew);
            entryList.addCommand(AppUtil.cmdAbout);
            entryList.addCommand(AppUtil.cmdExit);
            entryList.setCommandListener(this);

            // The presence of confirmPinField later tells the Login handler to create the store
            // instead of checking it.
            if (str == null || str.length() == 0) {
            	// first time
            	confirmPinField = new TextField( // PIN + PIN confirmation
            			"Re-enter PIN", "", 4, TextField.NUMERIC | TextField.PASSWORD);
            	safeForm.append(confirmPinField);
            	statusText.setText("(4 digits)");
            	
            	AppUtil.showAlert("Set & Remember your PIN.\nOnce set, you can't change it.", Alert.FOREVER, display, safeForm);

            } else {
            	// ready for entry or reset
            	statusText.setText(str);
            	display.setCurrent(safeForm);
            }
            initial = false;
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

        } else if (c == AppUtil.cmdLogin) {
        	// PIN command
        	pin = pinField.getString();
        	// The field accepts at most 4 digits, so this check requires exactly 4.
        	if (pin == null || pin.length() < 4) {
        		// invalid PIN
				AppUtil.showAlert("Invalid PIN!", 2000, display, s);
				return;
        	}
        	if (confirmPinField != null && ! pin.equals(confirmPinField.getString())) {
        		// PIN doesn't match
				AppUtil.showAlert("PIN mismatch!", 2000, display, s);
				return;
        	}
        	pin = pinToText(pin);
        	pin = pin.toLowerCase();
        	// set encode/decode params based on PIN
        	splitIndex = 0;
        	// Sums the low three bits of each byte, keeps the low three bits of the sum, replaces
        	// a result of 2 or more with the text length modulo it, then raises anything below 2
        	// to 2; a 20-byte text with masked sum 7 gives 6, while sum 5 gives 0 and so 2.
        	pinBytes = pin.getBytes();
        	for (int i = 0; i < pinBytes.length; i++) {
        		splitIndex += pinBytes[i] & 7;
        	}
        	splitIndex &= 7;
        	if (splitIndex > 1) {
            	splitIndex = (byte) (pinBytes.length % splitIndex);
        	}
        	if (splitIndex < 2) {
            	splitIndex = 2;
        	}
        	// pin text used as verification key
			buffer.setLength(0);
			// The check string joins the text length, the pivot and a fixed phrase, so it varies
			// with the PIN even before encoding.
			buffer.append(pinBytes.length);
			buffer.append(splitIndex);
			buffer.append("Invalid PIN!"); // default value to check against
			pinCheck = buffer.toString();
    		// prepare record items
    		if (confirmPinField == null) {
            	// not new user, verify with pin saved in disk
    			byte[][] data = AppUtil.loadRecords("Safe", 0, 0);
            	// Record 0 is decoded with the values just derived and must equal pinCheck
            	// exactly; decode overwrites data[0] in place.
            	String check = decode(data[0]);
            	if (! pinCheck.equals(check)) {
            		// alert PIN doesn't match
    				AppUtil.showAlert("Invalid PIN!", 2000, display, s);
    				return;
            	}
			    // More than one record means at least one entry exists, so Delete is offered.
			    if (data.length > 1) {
			        // add the delete option
			    	entryList.removeCommand(AppUtil.cmdDelete);
			        entryList.addCommand(AppUtil.cmdDelete);
			    }
			    
    			records = new String[data.length -1];
	            for (int i = 1; i < data.length; i++) {
	            	if (data[i] != null) {
	            		// decode
	            		records[i -1] = decode(data[i]);
	            	} else {
	            		records[i -1] = null;
	            	}
		            // populate list with titles
	            	if ((i -1) % 4 == 0) {
	                	entryList.append(records[i -1], null);
	                }
				}
	            
    		} else {
            	// new user
    			records = new String[0];
            	// write pin check
				byte[][] data = new byte[1][];
				// A new store holds only the encoded check string, passed with true as for the
				// full rewrite on deletion.
				data[0] = encode(pinCheck);
				AppUtil.saveRecords("Safe", data, true);
        	}
        	// Clearing the confirm field sends any later login in this run down the verify path.
        	confirmPinField = null;
			// save last login time for the login screen
        	buffer.setLength(0);
			buffer.append("Last logged:\n");
			buffer.append(AppUtil.formatDateTime(null, false, 0L, false));
			// This text is what the login screen shows on the next start.
			AppUtil.saveString("Login", buffer.toString());
        	display.setCurrent(entryList);

        } else if (c == AppUtil.cmdAbout) {
        	// about command
            AppUtil.showAlert(AppUtil.aboutText, Alert.FOREVER, display, s);

        } else if (c == AppUtil.cmdMisc) {
        	// about misc. command
            AppUtil.showMisc(display);

        } else if (c == AppUtil.cmdBack) {
        	// back command
            selected = -1;
            display.setCurrent(entryList);

        } else if (c == AppUtil.cmdDelete) {
        	// delete command, confirm first
            selected = entryList.getSelectedIndex();
            
            buffer.setLength(0);
            buffer.append("\n OK to delete the '");
            // selected << 2 is selected * 4, the title of the chosen entry.
            buffer.append(records[selected << 2]);
            buffer.append("' entry?");
			// detailForm holds one item: the old one is removed first, and Ok replaces Edit so the
			// same form serves as the confirm screen.
			if (detailForm.size() > 0) {
				// pop out existing item
				detailForm.delete(0);
			}
			detailItem = new StringItem(records[selected << 2], buffer.toString());
			detailForm.append(detailItem);
			detailForm.removeCommand(AppUtil.cmdOk);
            detailForm.removeCommand(AppUtil.cmdEdit);
            detailForm.addCommand(AppUtil.cmdOk);
            display.setCurrent(detailForm);

        } else if (c == AppUtil.cmdOk) {
        	// confirmation command
        	String[] temp = null;
			// Fewer than five fields means a single entry.
			if (records.length < 5) {
				// removing only record
				entryList.removeCommand(AppUtil.cmdDelete);
				temp = new String[0];
			} else {
				// remove an item
				temp = new String[records.length -4];
				if (selected > 0) {
					System.arraycopy(records, 0, temp, 0, selected << 2);
				}
				// Because + binds tighter than <<, 1 + selected << 2 is (selected + 1) * 4, the
				// first field after the removed entry; with 3 entries and selected 1, fields 0 to
				// 3 stay and 8 to 11 move to 4 to 7.
				if (1 + selected << 2 < records.length) {
					System.arraycopy(
							records, 1 + selected << 2,
							temp, selected << 2,
							temp.length -(selected << 2)
					);
				}
			}
			// refresh records in disk
			byte[][] data = new byte[1 +temp.length][];
			// for verification
			data[0] = encode(pinCheck);
    		for (int i = 0; i < temp.length; i++) {
    			if (temp[i] == null) {
    				data[1 +i] = new byte[0];
    			} else {
    				data[1 +i] = encode(temp[i]);
    			}
			}
			records = temp;
			AppUtil.saveRecords("Safe", data, true);
        	
        	entryList.delete(selected);
        	selected = -1;
            display.setCurrent(entryList);

        } else if (c == AppUtil.cmdNew || c == AppUtil.cmdEdit) {
        	// add and edit command
            if (selected >= 0) {
            	titleField.setString (records[selected << 2]);
            	accountField.setString (records[1 + (selected << 2)]);
            	passwordField.setString(records[2 + (selected << 2)]);
            	noteField.setString   (records[3 + (selected << 2)]);
            }
            display.setCurrent(editForm);

        } else if (c == AppUtil.cmdDone) {
			// done command, first is title (selected will be selected item index)
			String data = titleField.getString();
			if (data == null || data.length() == 0) {
				// invalid entry
				AppUtil.showAlert(AppUtil.invalidText, 2000, display, s);
				return;
			}
			
			// The store position is 1 + 4k because record 0 holds the check string; only the
			// entry's four records are rewritten.
			if (selected >= 0) {
				// prepare to update current item
				records[    selected << 2] = data;
				records[1 + (selected << 2)] = accountField.getString();
				records[2 + (selected << 2)] = passwordField.getString();
				records[3 + (selected << 2)] = noteField.getString();
				byte[][] prep = new byte[4][];
				for (int i = 0; i < 4; i++) {
    				if (records[(selected << 2) + i] == null) {
    					prep[i] = new byte[0];
    				} else {
    					prep[i] = encode(records[(selected << 2) + i]);
    				}
				}
				// save changed items
				AppUtil.setRecords("Safe", 1 + (selected << 2), prep);

				entryList.set(selected, data, null);
				entryList.removeCommand(AppUtil.cmdDelete);
				entryList.addCommand(AppUtil.cmdDelete);
				
			} else {
				// add new item
				String[] temp = new String[records.length +4];
				if (records.length > 0) {
					// just for clarity when there's no prev. data
					System.arraycopy(records, 0, temp, 0, records.length);
				}
				temp[records.length]   = data;
				temp[records.length +1] = accountField.getString();
				temp[records.length +2] = passwordField.getString();
				temp[records.length +3] = noteField.getString();
				byte[][] prep = new byte[4][];
				for (int i = 0; i < 4; i++) {
    				if (temp[records.length +i] == null) {
    					prep[i] = new byte[0];
    				} else {
    					prep[i] = encode(temp[records.length +i]);
    				}
				}
				records = temp;
				// record at the end of user data
				AppUtil.saveRecords("Safe", prep, false);
				
	        	entryList.append(data, null);
				// add the delete option
				entryList.removeCommand(AppUtil.cmdDelete);
	        	entryList.addCommand(AppUtil.cmdDelete);
			}
			// return to item list
			selected = -1;
            display.setCurrent(entryList);

        } else if (s == entryList && c == List.SELECT_COMMAND) {
        	// inspect item command
        	selected = entryList.getSelectedIndex();
    		// The title becomes the item label and the other three fields the body, with null
    		// fields shown as empty.
    		buffer.setLength(0);
    		buffer.append("\n#/ID:\n ");
    		if (records[1 + (selected << 2)] != null) {
    			buffer.append(records[1 + (selected << 2)]);
    		}
    		buffer.append("\nPIN/Password:\n ");
    		if (records[2 + (selected << 2)] != null) {
    			buffer.append(records[2 + (selected << 2)]);
    		}
    		buffer.append("\nNote:\n ");
    		if (records[3 + (selected << 2)] != null) {
    			buffer.append(records[3 + (selected << 2)]);
    		}
			if (detailForm.size() > 0) {
				// pop out prev. item
				detailForm.delete(0);
			}
			detailItem = new StringItem(records[selected << 2], buffer.toString());
			detailForm.append(detailItem);
			detailForm.removeCommand(AppUtil.cmdOk);
            detailForm.removeCommand(AppUtil.cmdEdit);
            detailForm.addCommand(AppUtil.cmdEdit);
            display.setCurrent(detailForm);
        }
        
    }
    
    private byte[] encode(String text) {
    	// getBytes gives a separate array, so the string is not changed; bytes are XORed with the
    	// PIN bytes, then the key, each repeating cyclically, and then mirrored around the pivot.
    	byte[] bytes = text.getBytes();
    	// xor with pin bytes
    	for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= pinBytes[i % pinBytes.length];
		}
    	// xor with static key
    	for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= xorKey[i % xorKey.length];
		}
    	// split rearrangement
    	int n = bytes.length /2;
    	if (splitIndex < bytes.length) {
    	n = splitIndex;
    	}
    	for (int l = 0; n +l < bytes.length && n -l > -1; l++) {
    		byte swap = bytes[n +l];
    		bytes[n +l] = bytes[n -l];
    		bytes[n -l] = swap;
    	}
    	return bytes;
    }
    
    private String decode(byte[] bytes) {
    	// reverse split rearrangement
    	int n = bytes.length /2;
    	if (splitIndex < bytes.length) {
    	n = splitIndex;
    	}
    	for (int l = 0; n +l < bytes.length && n -l > -1; l++) {
    		byte swap = bytes[n +l];
    		bytes[n +l] = bytes[n -l];
    		bytes[n -l] = swap;
    	}
    	// xor with static key
    	for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= xorKey[i % xorKey.length];
		}
    	// xor with pin bytes
    	for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= pinBytes[i % pinBytes.length];
		}
    	// return text
    	return new String(bytes);
    }
    
    private String pinToText(String pin) {
        // Sums of the digits index AppUtil.words, and each digit greater than the next one (d
        // compared with a) adds a word; if each character parses to its digit, 1234 gives indices
        // 4, 10, 7 and 11, plus 11 again because d > a.
        long a = AppUtil.parseNumber(pin.substring(0, 1));
        long b = AppUtil.parseNumber(pin.substring(1, 2));
        long c = AppUtil.parseNumber(pin.substring(2, 3));
        long d = AppUtil.parseNumber(pin.substring(3));
        buffer.setLength(0);
        
        buffer.append(AppUtil.words[(int) (a+b  +1    )]);
        buffer.append(AppUtil.words[(int) (b+c+d+1    )]);
        buffer.append(AppUtil.words[(int) (a+b+c+1    )]);
        buffer.append(AppUtil.words[(int) (a+b+c+d+1)]);
        
        // append extra words depending on digit order
        if (a > b) buffer.append(AppUtil.words[(int) (a+a+b+b+1)]);
        if (b > c) buffer.append(AppUtil.words[(int) (b+b+c+c+1)]);
        if (c > d) buffer.append(AppUtil.words[(int) (c+c+d+d+1)]);
        if (d > a) buffer.append(AppUtil.words[(int) (d+d+a+a+1)]);
        return buffer.toString();
    }

}
