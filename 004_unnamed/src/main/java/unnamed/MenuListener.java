package unnamed;

/**
 * Receives a dialog's actions: index is the selected item, action 0 a button, -1 back, -2 and -3
 * a choice stepped right or left.
 */
public interface MenuListener {
    void onMenuAction(int index, int action);
}
