package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DBManager$15 implements ActionListener {
    private final DBManager.InfoDialog infoDialog;

    DBManager$15(DBManager.InfoDialog infoDialog) {
        this.infoDialog = infoDialog;
    }

    public void actionPerformed(ActionEvent e) {
        // Response is set before hiding, so code reading it after close sees 0.
        infoDialog.response = 0;
        infoDialog.setVisible(false);
    }
}
