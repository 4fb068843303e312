/*
 * Shows a clickable palette of eighteen color cells beside three transparency buttons, and tracks
 * the color last picked. Pressing a cell stores that cell's RGB combined with the current alpha,
 * then passes the mouse event on to every mouse listener registered on this panel, so outside code
 * only needs to listen here and call getColor. Choosing a transparency button sets the panel's
 * alpha and pushes it to every cell, so cells preview the translucent color and later picks carry
 * the same alpha.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kd.balloonhelp.BHRadioButton;

public class ColorPanel extends JPanel {
	/**
	 * Each constant is used once in colorCell in this order, filling the 2x9 grid row by row:
	 * White through DarkRed form the top row, Pink through DarkGreen the bottom row.
	 */
	public static final Color White = Color.white;
	public static final Color LightGray = new Color(0xc0,0xc0,0xc0);
	public static final Color Gray = new Color(0xa0,0xa0,0xa0);
	public static final Color Black = Color.black;
	public static final Color Yellow = new Color(240,240,96);
	public static final Color Gold = new Color(255,215,0);
	public static final Color Orange = new Color(255,160,0);
	public static final Color Red = new Color(255,50,50);
	public static final Color DarkRed = new Color(160,50,50);
	public static final Color Pink = new Color(0xff,0xc0,0xcb);
	public static final Color Magenta = new Color(255,50,255);
	public static final Color Purple = new Color(128,50,128);
	public static final Color Blue = new Color(50,50,255);
	public static final Color DarkBlue = new Color(50,50,160);
	public static final Color SkyBlue = new Color(0x99,0xcc,0xf0);
	public static final Color Cyan = new Color(0,205,205);
	public static final Color Green = new Color(50,255,50);
	public static final Color DarkGreen = new Color(50,160,50);

	/**
	 * Starts as opaque white; after a press it always carries the panel's current alpha.
	 */
	Color color = White;
	ColorCell[] colorCell = {
		new ColorCell(this,White),
		new ColorCell(this,LightGray),
		new ColorCell(this,Gray),
		new ColorCell(this,Black),
		new ColorCell(this,Yellow),
		new ColorCell(this,Gold),
		new ColorCell(this,Orange),
		new ColorCell(this,Red),
		new ColorCell(this,DarkRed),
		new ColorCell(this,Pink),
		new ColorCell(this,Magenta),
		new ColorCell(this,Purple),
		new ColorCell(this,Blue),
		new ColorCell(this,DarkBlue),
		new ColorCell(this,SkyBlue),
		new ColorCell(this,Cyan),
		new ColorCell(this,Green),
		new ColorCell(this,DarkGreen),
	};
	/**
	 * Takes 0x00, 0x80 or 0xff from the selected button; it is applied to the cells and to every
	 * later setColor call.
	 */
	int alpha = 0xff;
	/**
	 * While false, repaint() on this panel does nothing, so the cell updates in AlphaListener end
	 * with a single repaint.
	 */
	boolean repaintable = true;
	public ColorPanel() {
		setBackground(Color.black);
		setLayout(new BorderLayout());
		// The 1-pixel gaps let the black panel background show through as grid lines between
		// cells.
		JPanel cc = new JPanel(new GridLayout(2,9,1,1));	//色パネル
		JPanel ac = new JPanel(new GridLayout(3,1,1,1));	//アルファ

		cc.setBackground(Color.black);
		ac.setBackground(Color.black);
		for (int i=0;i < colorCell.length;i++) {
			cc.add(colorCell[i]);
		}
		add(cc,"Center");
		add(ac,"East");
		AlphaListener al = new AlphaListener();
		new AlphaButton(0x00,ac,al,"カラーパネルの色を透明にする");
		new AlphaButton(0x80,ac,al,"カラーパネルの色を半透明にする");
		// Starting with the opaque button selected matches the initial alpha of 0xff.
		AlphaButton abtOpaque = new AlphaButton(0xff,ac,al,"カラーパネルの色を不透明にする");
		abtOpaque.setSelected(true);
	}
	/**
	 * Leaves no bottom inset, so the black background frames the cells on the top, left and right
	 * only.
	 */
	public Insets getInsets() {
		return new Insets(1,1,0,1);
	}
	public void repaint() {
		if (repaintable) {
			super.repaint();
		}
	}
	/**
	 * The argument's own alpha is discarded: with the half-transparent button selected, passing
	 * Red gives (255,50,50,128).
	 */
	public void setColor(Color color) {
		this.color = new Color(color.getRed(),color.getGreen(),color.getBlue(),alpha);
	}
	public Color getColor() {
		return color;
	}
	/**
	 * Field initializers run before the constructor body, so this group exists when the
	 * AlphaButtons add themselves to it.
	 */
	ButtonGroup bgrAlpha = new ButtonGroup();
	class AlphaButton extends BHRadioButton {
		int alpha = 0xff;
		Icon iconNormal;
		Icon iconSelected;
		public AlphaButton(int alpha,JPanel ac,AlphaListener al,String toolTipText) {
			super(toolTipText);
			this.alpha = alpha;
			addActionListener(al);
			setFocusPainted(false);
			ac.add(this);
			bgrAlpha.add(this);
			setPreferredSize(new Dimension(32,9));
			// The alpha value goes into the file name in decimal, so 0x80 loads
			// "image/btnAlpha128.gif" and "image/btnAlpha128on.gif".
			iconNormal = createIcon("image/btnAlpha"+alpha+".gif");
			iconSelected = createIcon("image/btnAlpha"+alpha+"on.gif");
		}
		/**
		 * Draws only the icon at the origin, replacing the radio button's normal look; the 32x9
		 * preferred size should match the images.
		 */
		public void paint(Graphics g) {
			if (isSelected()) {
				iconSelected.paintIcon(this,g,0,0);
			} else {
				iconNormal.paintIcon(this,g,0,0);
			}
		}
	}
	class AlphaListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			AlphaButton abt = (AlphaButton)e.getSource();
			alpha = abt.alpha;
			// Every cell runs setBackground in this loop, and any repaint() on the panel meanwhile
			// is dropped until the flag is restored.
			repaintable = false;
			for (int i=0;i < colorCell.length;i++) {
				colorCell[i].setAlpha(alpha);
			}
			repaintable = true;
			repaint();
		}
	}
	/**
	 * The event is forwarded unchanged, so its source is the cell and its coordinates are relative
	 * to that cell, not to the panel.
	 */
	void colorCellPressed(MouseEvent e) {
		MouseListener[] ml = getMouseListeners();
		for (int i=0;i < ml.length;i++) {
			ml[i].mousePressed(e);
		}
	}
	void colorCellReleased(MouseEvent e) {
		MouseListener[] ml = getMouseListeners();
		for (int i=0;i < ml.length;i++) {
			ml[i].mouseReleased(e);
		}
	}
	void colorCellMoved(MouseEvent e) {
		MouseMotionListener[] mml = getMouseMotionListeners();
		for (int i=0;i < mml.length;i++) {
			mml[i].mouseMoved(e);
		}
	}
	void colorCellDragged(MouseEvent e) {
		MouseMotionListener[] mml = getMouseMotionListeners();
		for (int i=0;i < mml.length;i++) {
			mml[i].mouseDragged(e);
		}
	}
//===========================================================================================
//  色パネルの色のセル
//===========================================================================================
	static class ColorCell extends JLabel {
		final ColorPanel colorPanel;
		Color cellColor;
		boolean hasAlpha;

		public ColorCell(final ColorPanel colorPanel,Color color) {
			this.colorPanel = colorPanel;
			hasAlpha = false;
			cellColor = color;
			// Discards the alpha so the first display is opaque, matching the panel's initial
			// alpha of 0xff.
			setBackground(new Color(cellColor.getRGB(),false));
			setOpaque(true);
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// The color is set before listeners hear of the press, so a listener calling
					// getColor sees the new choice.
					colorPanel.setColor(cellColor);
					colorPanel.colorCellPressed(e);
				}
				public void mouseReleased(MouseEvent e) {
					colorPanel.colorCellReleased(e);
				}
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
					colorPanel.colorCellMoved(e);
				}
				public void mouseDragged(MouseEvent e) {
					colorPanel.colorCellDragged(e);
				}
			});
		}
		public void setAlpha(int alpha) {
			if (alpha == 0xff) {
				hasAlpha = false;
				// Rebuilding from the stored RGB with alpha forced to 255 restores the solid color
				// after a translucent setting.
				cellColor = new Color(cellColor.getRGB(),false);
			} else {
				hasAlpha = true;
				cellColor = new Color(cellColor.getRed(),cellColor.getGreen(),cellColor.getBlue(),alpha);
			}
			setBackground(cellColor);
		}
		/**
		 * A translucent cell is first filled white, so it shows the color blended over white
		 * rather than the black behind it; at alpha 0x00 the cell looks plain white.
		 */
		public void paint(Graphics g) {
			if (hasAlpha) {
				int w = getWidth();
				int h = getHeight();
				g.setColor(Color.white);
				g.fillRect(0,0,w,h);
				g.setColor(cellColor);
				g.fillRect(0,0,w,h);
			} else {
				super.paint(g);
			}
		}
	}
//===========================================================================================
//  アイコンを作成
//===========================================================================================
	ImageIcon createIcon(String fname) {
		// The path resolves against this class's package, so "image/..." is looked up beside
		// kd/ColorPanel.
		return new ImageIcon(getClass().getResource(fname));
	}
}
