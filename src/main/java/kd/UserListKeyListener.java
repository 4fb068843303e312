/*
 * Lets Space or Enter on the user list confirm the highlighted user through actionListClicked,
 * which moves focus to the password field; every key release is also logged with its code.
 */
package kd;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class UserListKeyListener extends KeyAdapter {
	// メンバ・フィールド
	private final UserChooser chooser;	
	// コンストラクタ
	UserListKeyListener(UserChooser chooser) {
		this.chooser = chooser;
	}
	// メソッド
public void keyReleased(KeyEvent e)
{
int k=e.getKeyCode();
System.out.println("list.addKeyListener k="+k
	+", KeyEvent.VK_SPACE="+KeyEvent.VK_SPACE+
	", "+e.getKeyChar());
if(k==KeyEvent.VK_SPACE || k==KeyEvent.VK_ENTER)
{ chooser.actionListClicked(); }
}
}
