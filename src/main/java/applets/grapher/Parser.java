/*
 * Turns a formula string into a tree of Parser nodes and evaluates it, giving a Double when every
 * leaf is known and a symbolic String otherwise. parse calls tokenize, which scans characters into
 * Tokens, marks unary signs, inserts implied multiplication and folds signs into numbers.
 * buildTree then splits that token array at the loosest-binding top-level operator, cloning this
 * node for each child and recursing. eval walks the finished tree bottom-up, substituting variable
 * values at leaves and passing each node's operand results to evaluate.
 */
package applets.grapher;

import applets.MessageUtilities;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

class Parser implements Cloneable, Serializable, Function {
  
  /**
   * The token held by this node: a leaf's number, variable or string, or the operator, unary sign
   * or function applied to the subtrees below.
   */
  protected Token		op = new Token("0", number);
  /**
   * Subtrees, null when absent; unary, function and string nodes use only right, so left stays
   * null for them.
   */
  protected Parser	left = null;
  protected Parser	right = null;
  /**
   * Bit flags tested with & in tokenize; DEFAULT_MODE (0) means full function list and one
   * character per variable name.
   */
  public final short MULTI_CHAR_PER_VAR = 1;
  public final int USE_RESTRICTED_FUNCTIONS = 2;
  public final int DEFAULT_MODE = 0;
  /**
   * Matched case-sensitively against whole letter runs, and replaced by the decimal text of the
   * constant so that evaluate can parse it as a number.
   */
  final String [] [] CONSTANTS = {{"Pi", ""+Math.PI}, {"pi", ""+Math.PI}, {"e", ""+Math.E}};

  private final String [] FULL_FUNCTIONS = {"sin", "cos", "tan", "log", "ln", "exp", "abs", "sqrt", "arcsin", "arccos", "arctan",
                                         "asin", "acos", "atan", "sec",  "csc",  "cot",  "fact", "erf",  "studentst", "binomial", "sum"};

  private final String [] RESTRICTED_FUNCTIONS = {"sqrt", "Sqrt"};

  /**
   * Token types are compared with == throughout, so a type must be assigned from these constants
   * rather than from an equal string built elsewhere.
   */
  protected static final String	number 			= "number";
  protected static final String	variable 			= "variable";
  protected static final String	operator 			= "operator";
  protected static final String	unary 				= "unary";
  protected static final String	function			= "function";
  protected static final String openParen			= "(";
  protected static final String closeParen			= ")";
  protected static final String string				= "string";

  /**
   * Used only to look up error messages; child nodes receive it because buildTree creates them
   * with clone.
   */
  private Locale mtaLocale = new Locale("en", "US");

  public Parser(Locale theLocale) {
    mtaLocale = theLocale;
  }

  public Parser() {}

  public void parse(String f) {
    buildTree(tokenize(f, DEFAULT_MODE));
  }



  /**
   * Copies t[beginIndex..endIndex] inclusive; an empty range, such as the inside of "()", is
   * reported as an expression error rather than returning an empty array.
   */
  private static Token[] arrayCut(Token t[], int beginIndex, int endIndex, Locale theLocale) {
    if (endIndex - beginIndex +1 <= 0)
      throw new NumberFormatException(MessageUtilities.getMessage(theLocale, "Grapher.Parser.Error.ProblemWithExpression")+ " " + tokenListToString(t));
    Token tt[] = new Token[endIndex - beginIndex + 1];
    for (int i = 0; i < endIndex - beginIndex + 1; i++) {
      tt[i] = t[i + beginIndex];
    }
    return tt;
  }


  /**
   * Rebuilds this node from the tokens, so left and right are cleared first; on "+" unary input it
   * recurses on the same node.
   */
  void buildTree(Token thisTokenList []) {
    int breakPos = -1;
    int parCount = 0;
    int lastPrecedence = -1;
    left = right = null;

    if (thisTokenList == null || thisTokenList.length == 0) 
      throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.FormulaHasNoSymbols"));

    // Finds the split point: among operators outside parentheses, the one with the largest
    // precedence number, and with >= the rightmost of equal ones. For "1+2*3-4" the + (6) beats -
    // (5) and * (4), giving 1 + (2*3-4); for "8/4/2" the second / wins, giving (8/4)/2.
    for (int i = 0; i < thisTokenList.length; i++) {
      if (thisTokenList[i].type == openParen) {
	parCount++;
      } else if (thisTokenList[i].type == closeParen) {
	parCount--;
      } else if (parCount == 0 && thisTokenList[i].type == operator) { 
	int currentPrecedence = operatorPrecedence(thisTokenList[i]);
	if (currentPrecedence >= lastPrecedence) {
	  breakPos = i;
	  lastPrecedence = currentPrecedence;
	}
      }
    }
    
    try {
      if (parCount > 0) 
	throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.NonMatchingParentheses")+ " " + tokenListToString(thisTokenList));
      if (parCount < 0) 
	throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.NotMatchingParentheses")+ " " + tokenListToString(thisTokenList));
      // A leading sign covers the whole list when no top-level operator exists or only ^ does
      // (lastPrecedence -1 or 1, both at most the unary 2), so "-x^2" becomes -(x^2), while "-x+1"
      // splits at + below.
      if (thisTokenList[0].type == unary && lastPrecedence <= operatorPrecedence(thisTokenList[0])) {
	// Only "-" gets its own node; a leading "+" is simply dropped and this node is rebuilt from
	// the rest.
	if (thisTokenList[0].text.equals("-")) {
	  op = thisTokenList[0];
	  // super.clone gives the child this node's locale; its stale op and subtrees do not matter,
	  // because buildTree resets or overwrites them.
	  right = (Parser) super.clone();
	  right.buildTree(arrayCut(thisTokenList, 1, thisTokenList.length-1, mtaLocale));
	} else {
	  buildTree(arrayCut(thisTokenList, 1, thisTokenList.length-1, mtaLocale));
	}
      } else if (breakPos > 0) {
	left = (Parser) super.clone();
	left.buildTree(arrayCut(thisTokenList, 0, breakPos-1, mtaLocale));
	op = thisTokenList[breakPos];
	right = (Parser) super.clone();
	right.buildTree(arrayCut(thisTokenList, breakPos+1, thisTokenList.length-1, mtaLocale));
      } else if (thisTokenList.length == 1 && (thisTokenList[0].type == variable || 
						 thisTokenList[0].type == number)) {
	op = thisTokenList[0];
      } else if (thisTokenList[0].type == openParen && 
		 thisTokenList[thisTokenList.length-1].type == closeParen) {
	buildTree(arrayCut(thisTokenList, 1, thisTokenList.length-2, mtaLocale));
      } else if (thisTokenList[0].type == function) {
	op = thisTokenList[0];
	right = (Parser) super.clone();
	right.buildTree(arrayCut(thisTokenList, 1, thisTokenList.length-1, mtaLocale));
      } else if (thisTokenList[0].type == string) {
	op = thisTokenList[0];
	if (thisTokenList.length > 1) {
	  right = (Parser) super.clone();
	  right.buildTree(arrayCut(thisTokenList, 1, thisTokenList.length-1, mtaLocale));
	} 
      } else {
	throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.ProblemWithExpression")+ " " + tokenListToString(thisTokenList));
      }
    } catch (CloneNotSupportedException e) {
      // Parser implements Cloneable, so Object.clone does not throw here.
      throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.ShouldNeverHappen"));
    }
  }

  @Override public Object clone() throws CloneNotSupportedException {
    // Deep-copies the subtrees so the copy can be rebuilt independently; the op Token is still
    // shared with the original.
    Parser p = (Parser) super.clone();
    p.left = p.left != null ? (Parser) p.left.clone() : null;
    p.right = p.right != null ? (Parser) p.right.clone() : null;
    return p;
  }

  
  /**
   * Runs the binary tree of parsed expression and evaluates it.
   */
  public final Object eval(String[] variables, double[] values) {
    Object leftValue, rightValue;
    
    // Variables are resolved here, before children are visited, so evaluate never needs their
    // values; the first matching name wins.
    if (op.type == variable) {
      if (variables != null) {
	for (int i = 0; i < variables.length; i++)
	  if (op.text.equals(variables[i])) return new Double(values[i]);
      }
      return op.text;  // if no match is found returns the un-substituted string
    }
    // Children are evaluated first, and their results (Double or String) decide whether evaluate
    // computes a number or builds text.
    leftValue = (left == null) ? null : left.eval(variables, values);
    rightValue = (right == null) ? null : right.eval(variables, values);
    return evaluate(leftValue, op, rightValue);
  }
  
  public final double eval(double x) {
    // Binds only "x", so any other variable leaves a String result, which is reported as NaN; for
    // "y+1" eval returns "(y)+1.0", and this method gives NaN.
    String[] variable = {"x"};
    double[] value = {x};
    Object y = eval(variable, value);
    if (y instanceof Double) return ((Double) y).doubleValue();
    else return Double.NaN;
  }
  
  /**
   * Evaluates a "block" operation, a function, unary operation, or a
   * number to yield its Object value.
   * @param leftOperand Left operand (if any) of an operator
   * @param op The operator at this node.
   * @param rightOperand Right operand (if any) of an operator
   * @throws ArithmeticException if a function is unknown or the token
   * cannot be evaluated
   */
  Object evaluate(Object leftOperand, Token op, 
		  Object rightOperand) {
    // Only "-" reaches here, because buildTree drops a leading "+"; a symbolic operand is negated
    // textually as "-(...)".
    if (op.type == unary) {
      if (rightOperand instanceof Double)
	return new Double(-((Double) rightOperand).doubleValue());
      else 
	return "-("+rightOperand+")";
    } else if (op.type == Parser.operator) {
      if (leftOperand instanceof Double && rightOperand instanceof Double) { // numbers
	double l = ((Double) leftOperand).doubleValue();
	double r = ((Double) rightOperand).doubleValue();

	switch (op.text.charAt(0)) {
	case '+':
	  return new Double(l + r);
	case '-':
	  return  new Double(l - r);
	case '*':
	  return new Double(l * r);
	case '/':
	  return new Double(l / r);
	case '^':
	  return new Double(Math.pow(l, r));
	}
      } else { // some symbols involved
	// String operands are parenthesised to keep their grouping in the text; numeric ones print
	// through Double.toString, such as "1.0".
	String l = leftOperand.toString();
	String r = rightOperand.toString();
	if (leftOperand instanceof String) l = "("+l+")";
	if (rightOperand instanceof String) r = "("+r+")";
	switch (op.text.charAt(0)) {
	case '+':
	  return l+"+"+r;
	case '-':
	  return l+"-"+ r;
	case '*':
	  return l + "*" + r;
	case '/':
	  return l + "/" + r;
	case '^':
	  return l+"^"+r;
	}
      }
    } else if (op.type == function) {
      // Numeric arguments are computed; a symbolic argument yields text such as "sin(y)".
      if (rightOperand instanceof Double) {
	double x = ((Double) rightOperand).doubleValue();
	try {
	  if (op.text.equals("sin")) {
	    return  new Double(Math.sin(x));
	  } else if (op.text.equals("cos")) {
	    return new Double(Math.cos(x));
	  } else if (op.text.equals("tan")) {
	    return new Double(Math.tan(x));
	  } else if (op.text.equals("log")) {
	    // Base-10 logarithm obtained as ln(x)/ln(10).
	    return  new Double(Math.log(x) / Math.log(10));
	  } else if (op.text.equals("ln")) {
	    return new Double(Math.log(x));
	  } else if (op.text.equals("exp")) {
	    return new Double(Math.exp(x));
	  } else if (op.text.equals("abs")) {
	    return new Double(Math.abs(x));
	  } else if (op.text.equals("sqrt") || op.text.equals("Sqrt")) {
	    return new Double(Math.sqrt(x));
	  } else if (op.text.equals("asin") || op.text.equals("arcsin")) {
	    return new Double(Math.asin(x));
	  } else if (op.text.equals("acos") || op.text.equals("arccos")) {
	    return new Double(Math.acos(x));
	  } else if (op.text.equals("atan") || op.text.equals("arctan")) {
	    return new Double(Math.atan(x));
	  } else if (op.text.equals("sec")) {
	    return new Double(1 / Math.cos(x));
	  } else if (op.text.equals("csc")) {
	    return new Double(1 / Math.sin(x));
	  } else if (op.text.equals("cot")) {
	    return new Double(1 / Math.tan(x));
	  } else {
	    // Names accepted by the tokenizer but not handled here, such as "fact" or "erf", end up at
	    // this exception.
	    throw new ArithmeticException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.UnknownFunction")+" "+op.text);
	  }
	} catch (ArithmeticException e) {
	  // The unknown-function error is recognised by its exact message and rethrown; any other
	  // ArithmeticException turns into symbolic text instead.
	  if ((MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.UnknownFunction")+" "+op.text).equals(e.getMessage()))
	    throw e;
	  return op.text+"("+rightOperand+")";
	}

      } else {
	return op.text+"("+rightOperand+")";
      }
    } else if (op.type == number) {
      // Parses the token text, which may carry a merged sign or exponent, such as "-20" or
      // "1.5E-3".
      return  new Double(op.text);
    } else if (op.type == string) {
      return  rightOperand == null ? op.text : op.text+rightOperand;
    } else if (op.type == variable) {
      // Only reachable by calling evaluate directly with a variable token, since eval resolves
      // variables first.
      throw new IllegalArgumentException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.InvalidToken"));
    } else {
      throw new ArithmeticException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.CannotEvaluateToken")+" "+op.type);
    }
    // Reached only for an operator character outside + - * / ^, which tokenize never produces.
    return null;
  }
  
  /**
   * On a match the token becomes a function token with its lowercased name. tokenize calls this on
   * each growing prefix of a letter run, so the shortest matching prefix wins: "expx" yields "exp"
   * followed by x.
   */
  boolean foundFunctionIn(Token thisToken, boolean useFullFunctions) {
    String name = thisToken.text.toLowerCase();
    if (useFullFunctions) {
      for (int i = 0; i < FULL_FUNCTIONS.length; i++) {
	if (name.equals(FULL_FUNCTIONS[i])) {
	  thisToken.type = function;
	  thisToken.text = name;
	  return true;
	}
      }
      return false;
    } else { // use restricted"divergent" versions of functions
      for (int i = 0; i < RESTRICTED_FUNCTIONS.length; i++) {  // look for functions that are SUPPOSED to work
	if (name.equals(RESTRICTED_FUNCTIONS[i])) {
	  thisToken.type = function;
	  thisToken.text = name;
	  return true;
	}
      }
      // In restricted mode any name from the full list that is not allowed is rejected outright
      // rather than read as variables.
      for (int i = 0; i < FULL_FUNCTIONS.length; i++) {
	if (name.equals(FULL_FUNCTIONS[i])) {  // look for functions that should not work in this grapher
	  throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.IllegalUseOfFunction", thisToken.text));
	}
      }

      return false;
    }
  }
  
  /**
   * Returns the precedence of the binary operators
   */

  int operatorPrecedence(Token t) {
    // A larger number binds more loosely and is split first by buildTree; the unary sign's 2
    // places it between ^ and /.
    if (t.type == operator) {
      switch (t.text.charAt(0)) {
      case '^':
	return 1;
      case '/':
	return 3;
      case '*':
	return 4;
      case '-':
	return 5;
      case '+':
	return 6;
      default:
	throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.UnknownBinaryOperator", t));
      }
    } else {
      if (t.type == unary) {
	return 2;
      } else {
	throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.BadBinaryOperator", t));
      }
    }
  }
  
  protected boolean substitutedForConstantsIn(Token thisToken) {
    for (int i = 0; i < CONSTANTS.length; i++) {
      if (thisToken.text.equals(CONSTANTS[i][0])) {
	thisToken.text = CONSTANTS[i][1];
	thisToken.type = number;
	return true;
      }
    }
    return false;
  }
  
  public String toString() {
    // Evaluates with no variable bindings, so every variable stays symbolic in the text.
    return eval(null, null).toString();
  }
  
  /**
   * Joins token texts with no separator, for use in error messages.
   */
  private static String tokenListToString(Token tokenList[]) {
    String s = "";
    for (int i = 0; i < tokenList.length; i++) s += tokenList[i].text;
    return s;
  }
  
  private static boolean isAlpha(char c) {
    if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') return true;
    return false;
  }
  
  private static boolean isNum(char c) {
    if (c >= '0' && c <= '9') return true;
    else return false;
  }
  
  boolean isOperator(char c) {
    if (c == '+' || c == '-' || c == '*' || c == '/' || c == '^') return true;
    else return false;
  }
  
  private static boolean isWhite(char c) {
    if (c == ' ' || c == '\t' || c == '\n' || c == '\r') return true;
    else return false;
  }
  
  /**
   * Main method so that the Parser can be used from the command line.
   * Takes in a function expression and prints it simplified.  Variables
   * are not substituted.
   */
  public static void main(String[] args) {
    Parser p = new Parser();
    p.parse(args[0]);
    System.out.println(p);
  }

  
  /** 
   * Main function to tokenize the expression 
   */
  private Token[] tokenize(String s, int mode) {
		Vector<Token> tokens = new Vector<Token>();
		int pos = 0;
		boolean useFullFunctions = true;
		if ((mode & USE_RESTRICTED_FUNCTIONS) == USE_RESTRICTED_FUNCTIONS)
			useFullFunctions = false;
		boolean oneCharPerVar = true;
		if ((mode & MULTI_CHAR_PER_VAR) == MULTI_CHAR_PER_VAR)
			oneCharPerVar = false;
		// The trailing space lets every token read one character past its end. An empty formula
		// becomes just " ", the loop never runs, and buildTree rejects the empty token list.
		s += " "; // add to make sure to end processing of last token
		char c = s.charAt(pos++);
		while(pos < s.length()) {
			if (isWhite(c)) {
				c = s.charAt(pos++);
			} else if (isAlpha(c)) {
				StringBuffer sb = new StringBuffer();
				Token thisToken = new Token();
				tokens.addElement(thisToken);
				// Letters are added one at a time, and a function match ends the token
				// immediately.
				while (true) {
					sb.append(c);
					c = s.charAt(pos++);
					thisToken.text = sb.toString();
					if (foundFunctionIn(thisToken, useFullFunctions)) break;
					if (!isAlpha(c)) {
						if (!substitutedForConstantsIn(thisToken)) {
							thisToken.type = Parser.variable;
							if (oneCharPerVar) {
								// Rewinds to just after the first letter so the remaining letters
								// are read again as separate variables: for "xy+" the token
								// becomes "x", and "y" is read on the next pass.
								pos = pos - thisToken.text.length(); // use just the first character as a variable
								c = s.charAt(pos++);
								thisToken.text = ""+thisToken.text.charAt(0);
							}
							break;
						} else {
							break;
						}
					}
				}
			} else if (isNum(c) || c == '.') {
				StringBuffer sb = new StringBuffer();
				Token thisToken = new Token();
				tokens.addElement(thisToken);
				while (isNum(c)) {
					sb.append(c);
					c = s.charAt(pos++);
				}
				if (c == '.') {
					while (true) {
						sb.append(c);
						c = s.charAt(pos++);
						if (!isNum(c)) break;
					}
				}
				// Only an uppercase E starts an exponent; a lowercase e after digits is read as a
				// letter, so "2e" becomes 2 times the constant e.
				if (c == 'E') {			// Handle the part of the number after "e", if any
					sb.append('E');
					c = s.charAt(pos++);
					// Whitespace is allowed between E and the exponent, and a "+" sign is skipped
					// because it adds nothing to the text.
					while (isWhite(c) && pos < s.length()) {
						c = s.charAt(pos++); // get rid of whitespace before next factor, if any
					}
					if (c == '-') {
						sb.append(c);
						c = s.charAt(pos++);
					}
					if (c == '+') {
						c = s.charAt(pos++);
					}
					if (!isNum(c)) {
						throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.BadNumberFormat", sb));
					}
					while (true) {
						sb.append(c);
						c = s.charAt(pos++);
						if (!isNum(c)) break;
					}
				}
				thisToken.text = sb.toString();
				thisToken.type = Parser.number;
			} else {
				Token thisToken = new Token(""+c, "");
				if (c == '(') {
					thisToken.type = Parser.openParen;
				} else if (c == ')') {
					thisToken.type = Parser.closeParen;
				} else if (isOperator(c)) {
					thisToken.type = Parser.operator;
				} else if (c == '"'){ // a String, read through its whole
					StringBuffer sb = new StringBuffer();
					// The string runs to the next double quote, or to the end of the input if none
					// follows. The closing quote, if any, is then skipped.
					while (pos < s.length() - 1 && (c = s.charAt(pos)) != '"') {
						sb.append(c);
						++pos;
					}
					thisToken.type = Parser.string;
					thisToken.text = sb.toString();
					// Traced on "\"ab\"x": the loop stops at the closing quote at index 3, pos
					// becomes 4, and the next character read is x.
					pos = Math.min(pos + 1, s.length() - 1);
				} else {
					throw new NumberFormatException(MessageUtilities.getMessage(mtaLocale, "Grapher.Parser.Error.IllegalCharacterInFormula", Character.valueOf(c)));
				}
				tokens.addElement(thisToken);
				c = s.charAt(pos++);
			}
		}
		
		// so far, tokens contain only operators, numbers, variables, functions, strings, open and close parentheses,
		// Now mark the unary + and - and add in implied multiplication
		// (i.e. 2x means 2*x, 2(4+x) means 2*(4+x), xy means x*y, 4 3 means 4 * 3)
		
		Token m = new Token("*", Parser.operator);
		// One shared "*" token is inserted at every implied position; later steps change only
		// number tokens' text, so the sharing is harmless.
		for (int i = 0; i < tokens.size(); i++) {
			Token previous = ((i == 0) ? null : tokens.elementAt(i-1));
			Token current = tokens.elementAt(i);
			// A sign at the start or after "(", an operator or another sign is unary; string
			// tokens are excluded because their text may itself be "+" or "-".
			if ( (i == 0 || previous.type == Parser.openParen || previous.type == Parser.operator ||
					previous.type == Parser.unary) && (current.text.equals("+") || current.text.equals("-")) && current.type != Parser.string) {
				current.type = Parser.unary;
			} else if (i > 0 && (previous.type == Parser.variable || previous.type == Parser.number ||
					previous.type == Parser.closeParen) && current.type != Parser.operator && 
					current.type != Parser.closeParen) {
				// Inserts "*" before current; the post-increment moves i onto current, so the
				// inserted token is not examined again.
				tokens.insertElementAt(m, i++);
			}
		}
		
		// now that the -,+ unary operator is determined, a sign directly before a number is merged into it,
		// unless the number is raised to a power: "-2^2" stays -(2^2), as "-x^2" is -(x^2)
		// e.g. "-20" is in canonical form, while "-   20" is not
		Vector<Token> tokensT = new Vector<Token>();
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.elementAt(i);
			// For "2*-3" the tokens 2, *, -, 3 become 2, *, -3, and "+5" becomes the number "+5".
			if (token.type == Parser.unary && i+1 < tokens.size() && tokens.elementAt(i+1).type == Parser.number
					&& !(i+2 < tokens.size() && tokens.elementAt(i+2).text.equals("^"))) {	
				Token next= tokens.elementAt(i+1);
				next.text = token.text + next.text;
				tokensT.addElement (next);
				i++;
			} else {
				tokensT.addElement(token);
			}
		}
		tokens = tokensT;
		Token[] r = new Token[tokens.size()];
		tokens.copyInto(r);
		return r;
  }
}
