/*
 * Passes every resize of the thumbnail panel it is attached to on to relocateTNails, so the
 * stacked or overlapping layout follows the new height.
 */
package kd;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

////// ComponentLister ////////////////////////
class TNailPanelResizeListener extends ComponentAdapter {
	// メンバ・フィールド
	private final TNailPanel panel;	
	// コンストラクタ
	TNailPanelResizeListener(TNailPanel panel) {
		this.panel = panel;
	}
	// メソッド
	public void componentResized(ComponentEvent e)
	{
	panel.relocateTNails();
	}
}
