package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's edit-sheet action.
 */
class DBManager$8 implements ActionListener {
    private final DBManager dbManager;

    DBManager$8(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionEditSheet();
    }
}
