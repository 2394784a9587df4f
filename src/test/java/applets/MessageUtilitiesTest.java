package applets;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class MessageUtilitiesTest {

  private final Locale locale = new Locale("en", "US");

  @Test
  public void formatsArgumentsAndMarksMissingKeys() {
    assertEquals("Unknown operator: %",
        MessageUtilities.getMessage(locale, "Grapher.Parser.Error.UnknownBinaryOperator", "%"));
    assertEquals("%No.Such.Key%", MessageUtilities.getMessage(locale, "No.Such.Key"));
    assertEquals("%No.Such.Key%", MessageUtilities.getMessage(locale, "No.Such.Key", "x"));
  }
}
