package applets.grapher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import applets.MessageUtilities;

import java.util.Locale;

import org.junit.Test;

public class ParserTest {

  private final Locale locale = new Locale("en", "US");

  @Test
  public void parsesEvaluatesAndSimplifies() {
    Parser parser = new Parser(locale);
    parser.parse("2x^2 - (1+2)*sin(0) + 3");
    Function f = parser;
    assertEquals(11.0, f.eval(2), 1e-12);
    assertEquals("((2.0*((x)^2.0))-0.0)+3.0", parser.toString());
    // A leading minus is applied after the power, for a number as for x.
    parser.parse("-3^2 + x");
    assertEquals(-7.0, f.eval(2), 1e-12);
  }

  @Test
  public void errorsGiveTheBundlesMessages() {
    String[][] cases = {
      {"(1+2", "Grapher.Parser.Error.NonMatchingParentheses"},
      {"1+2)", "Grapher.Parser.Error.NotMatchingParentheses"},
      {"2#3", "Grapher.Parser.Error.IllegalCharacterInFormula"},
      {"fact(3)", "Grapher.Parser.Error.UnknownFunction"},
    };
    for (String[] c : cases) {
      String expected = MessageUtilities.getMessage(locale, c[1], "#");
      assertFalse(c[1], expected.startsWith("%"));
      try {
        Parser parser = new Parser(locale);
        parser.parse(c[0]);
        parser.eval(1);
        fail(c[0]);
      } catch (RuntimeException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith(expected));
      }
    }
  }
}
