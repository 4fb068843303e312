/*
 * Records where a press lands on a thumbnail. If the press is inside the view rectangle, it allows
 * dragging and saves the view's start position. A single click brings the SID's frame to the
 * front, and a double click calls toTop on the thumbnail.
 */
package kd;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

////// MouseListener ////////////////////////////
class TNailMouseListener extends MouseAdapter {
	// メンバ・フィールド
	private final TNail tnail;	
	// コンストラクタ
	TNailMouseListener(TNail tnail) {
		this.tnail = tnail;
	}
	// メソッド
	public void mousePressed(MouseEvent e)
	{
	tnail.xPressedOnTNail=e.getX();
	tnail.yPressedOnTNail=e.getY();

	if(new Rectangle(tnail.viewX,tnail.viewY,tnail.viewW,tnail.viewH).contains(
	tnail.xPressedOnTNail,tnail.yPressedOnTNail))
	{ tnail.allowDraggingView=true;
	tnail.viewXPressedOnTNail=tnail.viewX;
	tnail.viewYPressedOnTNail=tnail.viewY;
	}
	else
	{tnail.allowDraggingView=false;}
	}

	public void mouseClicked(MouseEvent e)
	{
	int c=e.getClickCount();
	// A double click first arrives as a count-1 click, so it runs this as well.
	if(c==1){tnail.client.toFrontFNSFrame(tnail.SID);}
	if(c==2){tnail.toTop();}
	}
}
