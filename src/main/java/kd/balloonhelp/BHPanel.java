/*
 * JPanel whose BalloonHelp tooltip is placed at a fixed point chosen by the caller instead of near
 * the mouse.
 */
package kd.balloonhelp;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JToolTip;

/**
 * ToolTipBalloonを持ったJPanel
 * ToolTipの表示位置はsetToolTipLocationで指定する。
 */
public class BHPanel extends JPanel {
    
    BalloonHelp balloon;
    /**
     * Until setToolTipLocation is called, the balloon opens at (0, 0), over the panel's top-left
     * corner.
     */
    int balloonX = 0;
    int balloonY = 0;
    
    public BHPanel() {
        this((String)null);
    }

    public BHPanel(String help) {
        balloon = BalloonHelp.createBalloonHelp(this, help);
    }

    public JToolTip createToolTip() {
        return balloon;
    }

    public void setToolTipLocation(int x, int y) {
        balloonX = x;
        balloonY = y;
    }
    public Point getToolTipLocation(MouseEvent event) {
        return new Point(balloonX, balloonY);
    }
}
