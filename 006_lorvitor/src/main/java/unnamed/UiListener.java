package unnamed;

public interface UiListener {

  /**
   * Index 1 is a press of the item (release inside, FIRE, or OK in a text box). A null source is
   * the confirmed chat text box.
   */
  void onCommand(UiElement source, int index);
}
