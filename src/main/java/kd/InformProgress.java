/*
 * Internal frame showing a wait caption above a progress bar that runs from 0 to the given max;
 * callers advance it with setValue and can centre it within a parent's bounds.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class InformProgress extends JInternalFrame {

    private JProgressBar progressBar = new JProgressBar();

    public InformProgress(int max) {
        progressBar.setMinimum(0);
        progressBar.setMaximum(max);
        progressBar.setValue(0);

        progressBar.setPreferredSize(new Dimension(320, 48));

        JLabel lbl = new JLabel("しばらくお待ち下さい。");
        lbl.setFont(KDUtil.getFontForCaption());

        setFrameIcon(KDUtil.kdIcon);

        getContentPane().add(progressBar, BorderLayout.CENTER);
        getContentPane().add(lbl, BorderLayout.NORTH);

        pack();
    }

    public void setValue(int v) {
        progressBar.setValue(v);
    }

    /**
     * Centres within the given rectangle: with a parent at x 0 that is 800 wide and a frame 340
     * wide, x = 230.
     */
    public void center(Rectangle parent) {
        setLocation(parent.x + (parent.width - getWidth()) / 2,
                parent.y + (parent.height - getHeight()) / 2);
    }
}
