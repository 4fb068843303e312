package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's edit-user action.
 */
class DBManager$5 implements ActionListener {
    private final DBManager dbManager;

    DBManager$5(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionEditUser();
    }
}
