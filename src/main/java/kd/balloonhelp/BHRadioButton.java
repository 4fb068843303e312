/*
 * JRadioButton with a BalloonHelp tooltip that is created once and always shown directly below the
 * button's left edge.
 */
package kd.balloonhelp;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JRadioButton;
import javax.swing.JToolTip;

/**
 * ToolTipBalloonを持ったJRadioBotton
 */
public class BHRadioButton extends JRadioButton {
    
    BalloonHelp balloon;

    /**
     * コンストラクタ
     */
    public BHRadioButton() {
        this(null);
    }

    public BHRadioButton(String help) {
        balloon = BalloonHelp.createBalloonHelp(this, help);
    }

    public JToolTip createToolTip() {
        return balloon;
    }

    public Point getToolTipLocation(MouseEvent event) {
        return BalloonHelp.getBalloonHelpLocation(event);
    }
    
}
