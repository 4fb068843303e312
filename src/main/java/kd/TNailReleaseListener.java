/*
 * Releasing the mouse over a thumbnail's FObject calls toTop on the thumbnail that owns it.
 */
package kd;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

//////// MouseListener /////////////////////
class TNailReleaseListener extends MouseAdapter {
	// メンバ・フィールド
	private final TNail.FObject fObject;	
	// コンストラクタ
	TNailReleaseListener(TNail.FObject fObject) {
		this.fObject = fObject;
	}  

	// メソッド
	public void mouseReleased(MouseEvent e)
	{
	fObject.tnail.toTop();
	}
}
