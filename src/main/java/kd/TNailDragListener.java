/*
 * Moves the thumbnail's view on a mouse drag, but only when the press that began the drag landed
 * inside the view, as TNailMouseListener records in allowDraggingView.
 */
package kd;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

///// MouseMotionListener /////////////////////
class TNailDragListener extends MouseMotionAdapter {
	// メンバ・フィールド
	private final TNail tnail;	
	// コンストラクタ
	TNailDragListener(TNail tnail) {
		this.tnail = tnail;
	}
	// メソッド
	public void mouseDragged(MouseEvent e)
	{
	if(tnail.allowDraggingView){ tnail.dragView(e.getX(),e.getY()); }
	}
}
