package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's remove-user action.
 */
class DBManager$6 implements ActionListener {
    private final DBManager dbManager;

    DBManager$6(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionRemoveUser();
    }
}
