package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's edit-image action.
 */
class DBManager$11 implements ActionListener {
    private final DBManager dbManager;

    DBManager$11(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionEditImage();
    }
}
