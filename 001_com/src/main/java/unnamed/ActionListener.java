/*
 * Receives an action code together with the widget that raised it.
 */
package unnamed;

public interface ActionListener {

  void onAction(Widget source, int action);
}
