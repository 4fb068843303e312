/*
 * Pressing Enter in the password field confirms the dialog exactly as the OK action does.
 */
package kd;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class UserPasswordKeyListener extends KeyAdapter{
	// メンバ・フィールド
	private final UserChooser chooser;	
	// コンストラクタ
	UserPasswordKeyListener(UserChooser chooser) {
		this.chooser = chooser;
	}
	// メソッド
	public void keyReleased(KeyEvent e){ if(e.getKeyCode()==KeyEvent.VK_ENTER){ chooser.actionOK(); } }
}
