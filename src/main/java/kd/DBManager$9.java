package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's remove-sheet action.
 */
class DBManager$9 implements ActionListener {
    private final DBManager dbManager;

    DBManager$9(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionRemoveSheet();
    }
}
