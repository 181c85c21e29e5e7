/*
 * Drives the Ts translator, which has a TextBox for input, twelve language commands, and a fetch
 * run on its own thread while the box shows EMPTY_TEXT, followed by an output TextBox or an error
 * alert. Emu.unanswered points the HTTP proxy at a server that drops the request, and Emu.standIn
 * starts a local stub that answers with the text tagged by language code.
 */
package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class TsTest {

  @Test
  public void translatesIntoAChosenLanguageAndShowsTheLastResult() throws Exception {
    Emu.start("app.tools.Ts");
    TextBox input = (TextBox) Emu.current();
    Command[] languages = (Command[]) Emu.get(null, Ts.class, "langCommands");
    assertEquals(12, languages.length);
    assertEquals("German", languages[0].getLabel());
    Emu.press(input, languages[0]);
    // A language chosen on empty input only warns.
    assertEquals(AppUtil.EMPTY_WARNING, Emu.alert());
    Emu.dismiss();

    input.setString("Tom & \"Jerry\" <50%>");
    Emu.unanswered(1500);
    // The input box stays on screen showing the wait text while the request is pending.
    assertEquals(input, Emu.press(input, languages[1])); // the wait shows while the service is asked
    assertEquals(AppUtil.EMPTY_TEXT, input.getString());
    Emu.await(input);
    assertTrue(Emu.alert(), Emu.alert().startsWith("Error: "));
    // After the failure, the error alert shows and the input text is put back.
    assertEquals("Tom & \"Jerry\" <50%>", input.getString());

    Process standIn = Emu.standIn(new String[0]);
    TextBox output;
    try {
      Emu.press(input, languages[1]);
      output = (TextBox) Emu.await(input);
      assertEquals("Translated Text", output.getTitle());
      // The characters &, quotes, < and % survive the round trip unchanged.
      assertEquals("[fr] Tom & \"Jerry\" <50%>", output.getString());
      input.setString("Привет, мир");
      Emu.press(input, languages[0]);
      // Cyrillic input comes back intact, since the body is read as UTF-8.
      assertEquals("[de] Привет, мир", ((TextBox) Emu.await(input)).getString());
    } finally {
      // The stub process is destroyed in finally so it ends even when an assert fails.
      standIn.destroy();
    }
    Emu.press(output, AppUtil.OK);
    // The view-last command shows the same output box again.
    assertEquals(output, Emu.press(input, (Command) Emu.get(null, Ts.class, "viewLastCommand")));
  }
}
