package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's edit-group action.
 */
class DBManager$2 implements ActionListener {
    private final DBManager dbManager;

    DBManager$2(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionEditGroup();
    }
}
