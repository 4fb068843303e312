package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's add-user action.
 */
class DBManager$4 implements ActionListener {
    private final DBManager dbManager;

    DBManager$4(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionAddUser();
    }
}
