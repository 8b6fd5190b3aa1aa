/*
 * Declares Size as a final, empty class in package porting.
 */
package porting;

public final class Size {
}
