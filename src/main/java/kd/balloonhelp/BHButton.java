/*
 * JButton whose tooltip is a BalloonHelp built at construction. The same balloon instance is
 * returned on every tooltip request and is always placed just below the button's left edge. A null
 * help string leaves the button with no tooltip text.
 */
package kd.balloonhelp;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JToolTip;

import kd.KDUtil;

/**
 * ToolTipBalloonを持ったJButton
 */
public class BHButton extends JButton {

    BalloonHelp balloon;
    
    /**
     * コンストラクタ
     */
    public BHButton() {
        this(null);
    }

    /**
     * コンストラクタ（引数でHelpの文字列を指定）
     */
    public BHButton(String help) {
        balloon = BalloonHelp.createBalloonHelp(this, help);
    }

    /**
     * コンストラクタ（画像ファイルのアイコンとHelpの文字列を指定）
     */
    public BHButton(String imageFile, String help) {
        super(KDUtil.createIcon(imageFile));
        balloon = BalloonHelp.createBalloonHelp(this, help);
    }

    /**
     * ToolTipを作ったりする　※オーバーライド
     */
    public JToolTip createToolTip() {
        return balloon;
    }

    /**
     * ToolTipの表示される位置を引数のイベントから決める　※オーバーライド<br/>
     */
    public Point getToolTipLocation(MouseEvent event) {
        // Ignores the mouse position, e.g. a 24-pixel-tall button gets (0, 24).
        return BalloonHelp.getBalloonHelpLocation(event);
    }

}
