package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's remove-group action.
 */
class DBManager$3 implements ActionListener {
    private final DBManager dbManager;

    DBManager$3(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionRemoveGroup();
    }
}
