/*
 * Panel with two stacked icon buttons that step an integer value down or up by one. The value is
 * clamped to [min, max], and a single ActionListener is notified only when the value really
 * changes. The label text follows each change.
 */
package kd;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import kd.balloonhelp.BHButton;

/**
 *音量調整用ウインドウ。アイコンを2つもっている
 */
public class Volume extends JPanel {
    VolumeButton btnNarrower = new VolumeButton(this, "image/vlmNarrower.gif", -1, "細くする");    //細くするアイコン
    VolumeButton btnWider = new VolumeButton(this, "image/vlmWider.gif", 1, "太くする");          //太くするアイコン
    JLabel lblWidth = new JLabel("", JLabel.CENTER);                //線の太さを表す（テスト用？）
    ActionListener al = null;
    
    int max = 10;
    int min = 0;
    /**
     * This starts at 0 from the field initializers, so if the constructor's clamped value is also
     * 0 nothing changes and the label keeps its empty text.
     */
    int value = min;

    /**
     * コンストラクタ
     */
    public Volume(int max, int min, int value) {
        this.max = max;
        this.min = min;
        // No listener can be registered yet, so construction never fires an event.
        setValue(value);
        lblWidth.setFont(new Font("dialog", Font.BOLD, 8));
        setLayout(new GridLayout(2, 1));
        add(btnNarrower);
        add(btnWider);
    }

    public void setValue(int v) {
        if (v < min) {
            v =min;
        }
        if (v > max) {
            v = max;
        }
        // Equal values fire nothing, e.g. pressing "wider" at max 10 clamps 11 back to 10 and
        // returns silently.
        if (value != v) {
            value = v;
            lblWidth.setText(Integer.toString(value));
            if (al != null) {
                // The event id carries the new value, so the listener can read it with getID().
                ActionEvent ae = new ActionEvent(this, value, "ValueChanged");
                al.actionPerformed(ae);
            }
        }
    }
    
    public int getValue() {
        return value;
    }

	/**
	 * Only the buttons and the label change; super is not called, so the panel's own enabled state
	 * stays as it was.
	 */
	public void setEnabled(boolean e) {
        btnNarrower.setEnabled(e);
        btnWider.setEnabled(e);
        lblWidth.setEnabled(e);
    }

    public void addActionListener(ActionListener al) {
        // Replaces any earlier listener instead of adding to it.
        this.al = al;
    }

    // インナークラス。ボタン。サイズとフォーカスを調整し、押すと値をdiffだけ変える。
    static class VolumeButton extends BHButton {
        /**
         * The step added to the value on each press: -1 for narrower, +1 for wider.
         */
        int diff;
        final Volume volume;
        
        public VolumeButton(Volume volume, String fname, int diff, String toolTipText) {
            super(fname, toolTipText);
            this.volume = volume;
            setFocusPainted(false);
            setBorderPainted(false);
            setMargin(new Insets(0, 0, 0, 0));
            this.diff = diff;
            addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   // Reads the raw value and leaves clamping to setValue.
                   volume.setValue(volume.value + VolumeButton.this.diff);
               }
            });
        }
    }
}
