package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's add-sheet action.
 */
class DBManager$7 implements ActionListener {
    private final DBManager dbManager;

    DBManager$7(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionAddSheet();
    }
}
