package kd;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.text.JTextComponent;

/**
 * Sets the component's IME state to on while focused and to the opposite value when focus leaves.
 */
class DBManager$14 implements FocusListener {
    private final JTextComponent component;
    private final boolean on;
    private final DBManager.InfoDialog infoDialog;

    DBManager$14(DBManager.InfoDialog infoDialog, JTextComponent component, boolean on) {
        this.infoDialog = infoDialog;
        this.component = component;
        this.on = on;
    }

    public void focusGained(FocusEvent e) {
        infoDialog.setIME(component, on);
    }

    public void focusLost(FocusEvent e) {
        infoDialog.setIME(component, !on);
    }
}
