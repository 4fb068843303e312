/*
 * Calls actionListClicked once a list selection settles, skipping the intermediate events sent
 * while the selection is still adjusting.
 */
package kd;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class UserListSelectionListener implements ListSelectionListener {
	// メンバ・フィールド
	private final UserChooser chooser;	
	// コンストラクタ
	UserListSelectionListener(UserChooser chooser) {
		this.chooser = chooser;
	}
	// メソッド
	public void valueChanged(ListSelectionEvent e)
	{ if(!e.getValueIsAdjusting()){ chooser.actionListClicked(); } }
}
