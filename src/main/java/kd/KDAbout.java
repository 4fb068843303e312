/*
 * Shows a modal, fixed-size dialog with the title image above the KDS version text, centred on
 * screen. The constructor itself displays it and does not return until the dialog is hidden. A
 * mouse release on either label, or the dialog losing focus, calls close(), which only hides the
 * window.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * システム情報ダイアログ
 */
public class KDAbout extends JDialog
{
    /**
     * コンストラクタ
     */
    public KDAbout()
    {
        setModal(true);

        setTitle(KDS.SystemName + " [情報]");
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setResizable(false);

        //ラベル
        JLabel lblVersion = new JLabel("バージョン: " + KDS.Version);
        // The image path is resolved relative to this class's package on the classpath.
        JLabel lblTitle = new JLabel(new ImageIcon(getClass().getResource("image/title.jpg")));

        lblVersion.setFont(KDUtil.getFontForCaption());

        //配置
        JPanel cp = (JPanel) getContentPane();
        cp.add(lblVersion, BorderLayout.CENTER);
        cp.add(lblTitle, BorderLayout.NORTH);

        //イベントリスナ
        lblTitle.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                close();
            }
        });

        lblVersion.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                close();
            }
        });

        addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                close();
            }
        });

        // pack() must run before centering so that KDUtil.center sees the dialog's real size.
        pack();
        KDUtil.center(this);
        // Because the dialog is modal, this call blocks until close() or the close button hides
        // it.
        setVisible(true);
    }

    /**
     * Aboutダイアログを閉じる
     */
    final void close()
    {
        // Hiding rather than disposing matches HIDE_ON_CLOSE, so every way of closing ends in the
        // same state.
        setVisible(false);
    }
}
