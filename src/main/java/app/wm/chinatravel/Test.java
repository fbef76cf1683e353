/*
 * Declares an empty public class with no fields or methods.
 */
package app.wm.chinatravel;

public class Test {
}
