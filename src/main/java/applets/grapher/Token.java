package applets.grapher;

import java.io.Serializable;

/**
 * One symbol of a formula: its text and its type, one of Parser's type names. The tokenizer
 * changes both in place as it learns more about the symbol.
 */
class Token implements Serializable {

  private static final long serialVersionUID = 1L;

  String text;
  String type;

  Token() {}

  Token(String text, String type) {
    this.text = text;
    this.type = type;
  }

  public String toString() {
    return text;
  }
}
