/*
 * Forwards each press of a TNailPanel tool button to that panel's buttonAction, which calls
 * client.selectSheets.
 */
package kd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TNailToolButtonListener implements ActionListener {
	// メンバ・フィールド
	private final TNailPanel.ToolButton b;	
	// コンストラクタ
	TNailToolButtonListener(TNailPanel.ToolButton b) {
		this.b = b;
	}
	// メソッド
	public void actionPerformed(ActionEvent e)
	{
	b.panel.buttonAction(e);
	}
}
