package app.tools;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Translates text into a chosen language.
 */
public class Ts extends MIDlet implements CommandListener {

// "<",">","\"","'","%",";","(",")","&","+"
private static final String[] entities = { "&lt;","&gt;","&quot;","&#39;","&#37;","&#59;","&#40;","&#41;","&amp;","&#43;"};

/**
 * Passed as is to AppUtil.readStrings when the language list loads.
 */
byte[] key = {0, 0, 0};

private static String[] languages;
private static Form form;
private static TextBox inputBox, outputBox;
private static Ts instance;
private Display display;
private boolean needsInit;

private static String sourceText, requestUrl;
private static int langIndex;
private static StringBuffer requestBuilder = new StringBuffer();
private static Command viewLastCommand = new Command("View last", Command.OK, 1);
private static Command[] langCommands = null;

public Ts() {
  instance = this;
  needsInit = true;
  langIndex = -1;
} // Ts()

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
    } // else show "new" screens

    // load languages:
    if(languages == null) loadLanguages();

    // input box with a command per language:
    inputBox = new TextBox("Text to translate", "", 250, TextField.ANY);
      inputBox.addCommand(AppUtil.EXIT);
      inputBox.addCommand(AppUtil.HELP);
      // In the language list, index 0 is the request prefix. Then come pairs: a code at 1 + 2i and
      // a command label at 2 + 2i. A list of 7 entries gives 3 commands.
      langCommands = new Command[(languages.length - 1)/2];
      for(int i = 0; i < langCommands.length; i++) {
        langCommands[i] = new Command(languages[2 + (i<<1)], Command.OK, 1);
        inputBox.addCommand(langCommands[i]);
      } // for languages
      inputBox.addCommand(viewLastCommand);
      
      inputBox.setCommandListener(this);

    // initialize output box, but don't show it (unless "view last"):
    outputBox = new TextBox("Translated Text", "No results", 350, TextField.ANY);
      outputBox.addCommand(AppUtil.OK);
      outputBox.setCommandListener(this);

    if(form == null)
      display.setCurrent(inputBox);
    else display.setCurrent(form);
    needsInit = false;
  }
} // startApp

public void pauseApp() {} // pauseApp

public void destroyApp(boolean unconditional) {} // destroyApp

public void commandAction(Command c, Displayable s) { // commandAction
  if(c == AppUtil.EXIT) {
    destroyApp(false);
    notifyDestroyed();
  } else if (c == AppUtil.ABOUT) {
    AppUtil.showAbout(display);
  } else if (c == AppUtil.HELP) {
    AppUtil.showAlert(AppUtil.HELP_TEXT, Alert.FOREVER, display, s);
  } else if (c == AppUtil.OK) {
    display.setCurrent(inputBox);
  } else if (c == viewLastCommand) {
    display.setCurrent(outputBox);
  } else { // a specific language
    // fetch input text:
    sourceText = inputBox.getString();
    if(sourceText == null || sourceText.length() < 1) {
      AppUtil.showAlert(AppUtil.EMPTY_WARNING, 2300, display, s);
      return;
    }
    // find internal language index:
    int langIndex = 0;
    for(int i = 0; i < langCommands.length; i++) {
      if(c == langCommands[i]) langIndex = i;
      // Every language command is removed while a request runs, so no second request can start.
      // The thread adds them back.
      inputBox.removeCommand(langCommands[i]);
    } // for

    // clear all commands, reset data:
    inputBox.removeCommand(viewLastCommand);
    // EMPTY_TEXT shows while waiting; the source text is put back when the thread ends.
    inputBox.setString(AppUtil.EMPTY_TEXT);

    // generate URL:
    requestBuilder.setLength(0);
    // Builds prefix + language code + "&text=" + encoded text.
    requestBuilder.append(languages[0]).append(languages[1 + (langIndex<<1)]).append("&text=");
    requestBuilder.append(encodeUrl(sourceText));
    requestUrl = requestBuilder.toString();

    new Thread() { public void run() { // fetch off the event thread, so that the wait text shows
      String msg = fetchTranslation();
      // restore commands:
      for(int i = 0; i < langCommands.length; i++)
        inputBox.addCommand(langCommands[i]);
      inputBox.addCommand(viewLastCommand);
      if(msg != null) {
        AppUtil.showAlert(msg, 2300, display, s);
      } else { // success:
        // At this point requestUrl holds the translated text set by fetchTranslation.
        outputBox.setString(requestUrl);
        display.setCurrent(outputBox);
      }
      inputBox.setString(sourceText);
    }}.start();
  } // translate
} // commandAction

private String fetchTranslation() {
  boolean error = true;
  String data = null;
  int i = 0;
  try {
    data = AppUtil.fetchUrl(requestUrl);
    // A response under 10 characters counts as no data.
    error = (data == null || data.length() < 10);
    if(error) data = "No data!";
  } catch (Exception e) {
    data = e.getMessage();
  }
  // Null means success. An error always comes back as a message starting with "Error: ".
  if(error) return "Error: " + data; // non-null

  // extract <text> data:
  i = data.indexOf("<text");
  // The text starts after the '>' that closes the <text...> tag and ends at the next "</text".
  if(i > 0) i = data.indexOf('>', i ++);
  i ++;
  int to = data.indexOf("</text", i);
  // Fails when no end tag follows the start.
  if(i < 0 || to < i) return "Error: Can't parse data";
  
  // found 'text' and it's most likely what user wants:
  requestUrl = data.substring(i, to);
  if(requestUrl != null && requestUrl.length() > 0) {
    // we got some text at last! but it's got to be decoded from HTML
    requestUrl = decodeEntities(requestUrl);
  }
  return null; // OK
} // fetchTranslation

private static String encodeUrl(String text) {
  StringBuffer all = new StringBuffer();
  char ch;
  byte[] utf8; // other than ASCII, a letter goes as its UTF-8 bytes, each escaped
  try {
    utf8 = text.getBytes("UTF-8");
  } catch (java.io.UnsupportedEncodingException e) {
    // Falls back to the platform default encoding if UTF-8 is not supported.
    utf8 = text.getBytes();
  }
  for(int i = 0; i < utf8.length; i++) {
    // Masking makes bytes unsigned, so every byte from 0x80 on lands above '~' and is escaped.
    ch = (char) (utf8[i] & 0xFF);
    if(ch == ' ') all.append("%20");
    else if(ch == '&') all.append("%26");
    else if(ch > '~' || ch < ' ' || ch == '%' || ch == '+' || ch == '#') {
      all.append('%');
      // Escapes use lower-case hex: 'é', as bytes C3 A9, becomes "%c3%a9", and a newline becomes
      // "%0a".
      if(ch < 0x10) all.append('0'); // keep two hex digits for control chars
      all.append(Integer.toHexString(ch));
    }
    else all.append(ch);
  } // for
  return all.toString();
} // encodeUrl

private static String decodeEntities(String text) {
  StringBuffer sb = new StringBuffer(text);
  String processed = text;
  int i;
  int p;
  // Entity i decodes to character i of "<>\"'%;()&+", so both lists must keep the same order.
  // "&amp;" is handled after the others, so "&amp;lt;" ends as "&lt;" rather than "<".
  for(i = 0; i < entities.length; i++) {
    p = processed.indexOf(entities[i]);
    while(p >= 0){
      sb = sb.delete(p, p + entities[i].length());
      sb = sb.insert(p, "<>\"'%;()&+".charAt(i));
      processed = sb.toString();
      p = processed.indexOf(entities[i], p++);
    } // found 'i' entity
  } // for i
  return sb.toString();
} // decodeEntities

private void loadLanguages() {
  String[] arr = AppUtil.readStrings(getClass(), 0x137, 25, key);
  // If nothing is read, languages stays unset.
  if(arr != null) languages = arr; // else not loaded
} // loadLanguages

} // Ts
