/*
 * JLabel whose tooltip is a BalloonHelp created once in its constructor. The balloon is always
 * placed flush under the label's bottom-left corner, whatever the mouse position.
 */
package kd.balloonhelp;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JToolTip;

import kd.KDUtil;

/**
 * BalloonHelpLabel
 * Balloon付きJLabel
 */
public class BHLabel extends JLabel {

    BalloonHelp balloon;
    
    /**
     * コンストラクタ
     */
    public BHLabel() {
        this(null);
    }
    
    public BHLabel(String help) {
        // Binds the balloon to this label and sets the help as tooltip text.
        balloon = BalloonHelp.createBalloonHelp(this, help);
    }

    public BHLabel(String imageFile, String help) {
        super(KDUtil.createIcon(imageFile));
        balloon = BalloonHelp.createBalloonHelp(this, help);
    }

    public JToolTip createToolTip() {
        return balloon;
    }

    public Point getToolTipLocation(MouseEvent event) {
        return BalloonHelp.getBalloonHelpLocation(event);
    }

}
