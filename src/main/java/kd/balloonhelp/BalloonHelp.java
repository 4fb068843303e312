/*
 * Tooltip drawn as a translucent rounded box with an orange border, with the normal tooltip text
 * painted inside it. createBalloonHelp ties a new balloon to a component and sets that component's
 * text. getBalloonHelpLocation puts it under the event's source. getPreferredSize adds room for
 * the text offset used by paint.
 */
package kd.balloonhelp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * 吹き出し Balloon Help
 */
public class BalloonHelp extends JToolTip {

    /**
     * An alpha of 208 of 255 makes text, border and fill slightly see-through.
     */
    public static final Color COLOR_TEXT = new Color(0, 0, 0, 208);
    public static final Color COLOR_BORDER = new Color(255, 160, 0, 208);
    public static final Color COLOR_BACKGROUND = new Color(255, 255, 225, 208);
    static final int mergin = 10;
    /**
     * Twice mergin: the text is shifted 10 px in and needs 10 px on the far side too.
     */
    static final int mergin2 = 20;
    static final float BORDER_POS = 4f;
    static final float BORDER_DIFF = -9f;
    static final float BORDER_ARCH = 25f;
    public static final BasicStroke STROKE_BORDER = new BasicStroke(2f);
    Shape round;

    public BalloonHelp() {
        setOpaque(false);
    }

    public void paint(Graphics g) {
        // The text comes from the owning component; with no text, nothing is drawn, not even the
        // box.
        String text = getComponent().getToolTipText();
        if (text == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        Component parent = getParent();
        //親がもしJComponentの亜種なら(Opaque対応なら)、親のOpaqueを強制変更する(TransParentに)
        if (parent != null && parent instanceof JComponent) {
            JComponent jp = (JComponent) parent;
            if (jp.isOpaque()) {
                jp.setOpaque(false);
            }
        }
        // Inset 4 px with size reduced by 9, e.g. a 120x40 tip gives a 111x31 box from (4,4) to
        // (115,35), which leaves room for the 2 px stroke.
        round = new RoundRectangle2D.Float(BORDER_POS, BORDER_POS, getWidth() + BORDER_DIFF, getHeight() + BORDER_DIFF, BORDER_ARCH, BORDER_ARCH);
        // 背景の描画
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(COLOR_BACKGROUND);
        g2.fill(round);
        // ボーダーの描画
        g2.setColor(COLOR_BORDER);
        g2.setStroke(STROKE_BORDER);
        g2.draw(round);
        // テキストの描画
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        // 描画位置補正
        g.translate(mergin, mergin);
        // Runs after the translate, so the standard text is drawn 10 px right and down, inside the
        // box.
        super.paintComponent(g);
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // For example, a 100x20 text size becomes 120x40.
        return new Dimension((int) d.getWidth() + mergin2, (int) d.getHeight() + mergin2);
    }

    public static BalloonHelp createBalloonHelp(JComponent c, String help) {
        BalloonHelp balloon = new BalloonHelp();
        balloon.setComponent(c);
        c.setToolTipText(help);
        return balloon;
    }

    public static Point getBalloonHelpLocation(MouseEvent event) {
        // The event source must be a Component, or this cast throws.
        Dimension d = ((Component) event.getSource()).getSize();
        return new Point(0, d.height);
    }

}
