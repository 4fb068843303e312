package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's remove-image action.
 */
class DBManager$12 implements ActionListener {
    private final DBManager dbManager;

    DBManager$12(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionRemoveImage();
    }
}
