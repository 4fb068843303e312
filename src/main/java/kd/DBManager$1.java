package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's add-group action.
 */
class DBManager$1 implements ActionListener {
    private final DBManager dbManager;

    DBManager$1(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionAddGroup();
    }
}
