/*
 * Declares an empty final class with no fields or methods.
 */
package porting;

public final class Lang {
}
