package kd;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DBManager$13 extends MouseAdapter {
    private final DBManager dbManager;

    DBManager$13(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void mouseClicked(MouseEvent e) {
        // The selected GID is read once, so all three refreshes use the same value.
        int GID = dbManager.gt.getSelectedGID();
        dbManager.refreshUserList(GID);
        dbManager.refreshSheetList(GID);
        dbManager.refreshPVIView(GID);
    }
}
