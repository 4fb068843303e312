/*
 * Builds an undecorated startup window that stacks the title image, the system name with its
 * version, and a one-line progress message, and packs it to fit; setMessage changes that message
 * while the window is up.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * 起動時の初期画面（タイトルと進み具合のメッセージ）.<br>
 * KDSのフィールド初期化で作られるので、KDUtilのアイコンには頼らない。
 */
public class KDTitle extends JWindow
{
    /**
     * Starts as a single space rather than empty text so pack() already reserves one line of
     * height for the later messages.
     */
    JLabel lblMessage = new JLabel(" ", SwingConstants.CENTER);

    public KDTitle()
    {
        // A relative resource name resolves against this class's package, so the image is looked
        // up as kd/image/title.jpg on the class path.
        JLabel lblTitle = new JLabel(new ImageIcon(getClass().getResource("image/title.jpg")));
        JLabel lblName = new JLabel(KDS.SystemName + "  " + KDS.Version, SwingConstants.CENTER);
        lblName.setFont(KDUtil.getFontForCaption());

        JPanel cp = (JPanel) getContentPane();
        cp.setBorder(BorderFactory.createLineBorder(Color.darkGray));
        cp.setLayout(new BorderLayout());
        cp.add(lblTitle, BorderLayout.NORTH);
        cp.add(lblName, BorderLayout.CENTER);
        cp.add(lblMessage, BorderLayout.SOUTH);
        pack();
    }

    /**
     * 進み具合のメッセージを表示
     * @param message メッセージ
     */
    public void setMessage(String message)
    {
        lblMessage.setText(message);
    }
}
