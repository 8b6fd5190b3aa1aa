/*
 * Declares Model in package porting as an empty public class.
 */
package porting;

public class Model {
}
