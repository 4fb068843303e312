package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DBManager$16 implements ActionListener {
    private final DBManager.InfoDialog infoDialog;

    DBManager$16(DBManager.InfoDialog infoDialog) {
        this.infoDialog = infoDialog;
    }

    public void actionPerformed(ActionEvent e) {
        // Hides without touching response, so it keeps its earlier value.
        infoDialog.setVisible(false);
    }
}
