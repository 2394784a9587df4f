package applets.grapher;

/**
 * A function of one variable, as a parsed formula is.
 */
public interface Function {

  /**
   * The function's value at x.
   */
  double eval(double x);
}
