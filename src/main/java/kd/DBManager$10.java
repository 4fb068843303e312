package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that only delegates to the manager's add-image action.
 */
class DBManager$10 implements ActionListener {
    private final DBManager dbManager;

    DBManager$10(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
        dbManager.actionAddImage();
    }
}
