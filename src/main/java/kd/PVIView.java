/*
 * Shows a vertically scrolling grid of thumbnail labels, each with an image above its name. Each
 * image becomes a PVLabel on a null-layout panel inside the viewport, and building a label bumps
 * numPvl. On every resize, arrangePVFs places that many labels into as many pvWidth columns as fit
 * and sizes the panel for scrolling. While selection is enabled, pressing a label highlights it
 * through setSelected and notifies the single registered ActionListener; pressing the empty panel
 * clears the selection.
 */
package kd;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import kd.balloonhelp.BHLabel;

public class PVIView extends JScrollPane{
	JPanel pnlPVLs = new JPanel();
	/**
	 * Cell size and font size are static, so every view and every PVLabel shares them, and the
	 * three-argument constructor changes them for all.
	 */
	static int pvWidth = 88;
	static int pvHeight = 92;
	static int pvFontSize = 12;
	/**
	 * Bounds for thumbnails of file-based labels; they must be set before those images are added
	 * to take effect.
	 */
	public int iconWidth = 64;
	public int iconHeight = 64;
	/**
	 * Holds one listener only; addActionListener replaces any earlier one.
	 */
	ActionListener al = null;
	Color unselectedColor = SystemColor.scrollbar;
	Color selectedColor = new Color(0,0,160);
	Color unselectedTextColor = Color.black;
	Color selectedTextColor = Color.white;
	/**
	 * Built from pvFontSize when the instance is created, and again by the three-argument
	 * constructor once it assigns it.
	 */
	Font pvFont = new Font("Dialog", Font.PLAIN, pvFontSize);
	/**
	 * Count of labels added since the last removeAllPVImages; PVLabel.init increments it.
	 */
	int numPvl = 0;
	PVLabel selected = null;
	boolean enableSelection = true;

	public PVIView() {
		// Viewport内にパネルを作成
		pnlPVLs.setLayout(null);
		pnlPVLs.setBackground(unselectedColor);
		setViewportView(pnlPVLs);
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);	//常に垂直スクロールバーを表示させる
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);	//水平スクロールバーは表示させない
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				arrangePVFs();
			}
		});
		pnlPVLs.setBackground(unselectedColor);
		// A press on the panel background, not on a label, clears the selection.
		pnlPVLs.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				setSelected(null);
    		}
		});
	}
	public PVIView(int pvw, int pvh, int pvfs) {
		// The no-arg constructor runs first and builds pvFont from the old static size, so the
		// font is rebuilt once the new size is assigned.
		this();
		pvWidth = pvw;
		pvHeight = pvh;
		pvFontSize = pvfs;
		pvFont = new Font("Dialog", Font.PLAIN, pvFontSize);
	}
	public void setIconSize(int width, int height) {
		iconWidth = width;
		iconHeight = height;
	}
	public void addActionListener(ActionListener al) {
		this.al = al;
	}
	public void addPVImage(PVImage pvi) {
		// The image bytes become the icon directly; the label stays unplaced until arrangePVFs
		// runs.
		pnlPVLs.add(new PVLabel(this, pvi.imgData, pvi.IID, pvi.GID, pvi.UID, pvi.name));
	}
	public void addPVImage(String fileName, String name) {
		pnlPVLs.add(new PVLabel(this, fileName, name));
	}
	public void addPVImages(PVImage[] pvis) {
		// Adds labels in ascending IID order. The map is keyed by the IID as a string, so for
		// duplicate IIDs only the last image is kept, and it is added once for each duplicate.
		int[] IIDs = new int[pvis.length];
		Hashtable h = new Hashtable();
		for (int i = 0; i < pvis.length; ++i) {
			h.put(Integer.toString(pvis[i].IID), pvis[i]);
			IIDs[i] = pvis[i].IID;
		}
		Arrays.sort(IIDs);
		for (int i = 0; i < IIDs.length; ++i) {
			PVImage pvi = (PVImage)h.get(Integer.toString(IIDs[i]));
			addPVImage(pvi);
		}
	}
	public void removeAllPVImages() {
		// Resetting the counter and selection makes the next arrangement start again from index 0.
		pnlPVLs.removeAll();
		numPvl = 0;
		selected = null;
	}
	public void arrangePVFs() {
		if (numPvl > 0) {
			// Width left beside the always-visible vertical scroll bar. For 400 − 17 = 383 there
			// are 383/88 = 4 columns, 10 labels need (10−1)/4+1 = 3 rows, and label 5 sits at (88,
			// 92).
			int pnlWidth = getWidth() - getVerticalScrollBar().getWidth();
			int cols = pnlWidth/pvWidth;
			// In a view narrower than one cell, labels keep their current positions.
			if (cols > 0) {
				int rows = (numPvl-1)/cols + 1;
				PVLabel pv;
				for (int i = 0; i < numPvl; ++i) {
					// Assumes the first numPvl components of the panel are all PVLabels.
					pv = (PVLabel)pnlPVLs.getComponent(i);
					pv.setLocation(pvWidth*(i%cols), pvHeight*(i/cols));
				}
				// The preferred height sets the scroll range.
				pnlPVLs.setPreferredSize(new Dimension(pnlWidth,pvHeight*rows));
			}
		}
		repaint();
		validate();
	}
	public void setEnableSelection(boolean e) {
		enableSelection = e;
	}
	public boolean isEnableSelection() {
		return enableSelection;
	}

	void setSelected(PVLabel pvl) {
		// Restores the previous label's colours before highlighting the new one; passing null only
		// clears the selection.
		if (selected != null) {
			selected.setBackground(unselectedColor);
			selected.setForeground(unselectedTextColor);
		}
		selected = pvl;
		if (selected != null) {
			selected.setBackground(selectedColor);
			selected.setForeground(selectedTextColor);
			System.out.println("selectedPVIID = " + pvl.IID);
		}
	}
	public PVImage getSelectedPVI() {
		// Builds a new PVImage from the label's IDs and current text; no image data is passed.
		return (selected==null ? null : new PVImage(selected.IID,selected.GID,selected.UID,selected.getText()));
	}
	public PVLabel getPVLabel(int IID) {
		Component[] cs = pnlPVLs.getComponents();
		// Linear search that returns the first label with a matching IID, or null.
		for (int i = 0; i < cs.length; ++i) {
			if (cs[i] instanceof PVLabel) {
				PVLabel pvl;
				if ((pvl = (PVLabel)cs[i]).IID == IID) {
					return pvl;
				}
			}
		}
		return null;
	}

	public void setPVImageName(PVImage pvi) {
		PVLabel pvl = getPVLabel(pvi.IID);
		if (pvl != null) {
			pvl.setText(pvi.name);
		}
	}

	public static ImageIcon getThumbnail(String fileName, int maxWidth, int maxHeight, Component io) {
		System.out.println("getThumbnail() fileName=" + fileName);
		// Hands thumbnail creation to ImageFile with the given bounds and wraps its result in an
		// ImageIcon.
		return new ImageIcon(new ImageFile(maxWidth, maxHeight).createPVFile(fileName));
	}
	/**
	 * One grid cell. Labels built from image data carry IDs, while file-based labels keep their
	 * IDs at -1 and store the file name, also set as the component name.
	 */
	static class PVLabel extends BHLabel {
		int IID = -1;
		int GID = -1;
		int UID = -1;
		final PVIView view;
		String fileName = "";

		public PVLabel(PVIView view, byte[] imgData, int IID, int GID, int UID, String name) {
			super(name);
			this.view = view;
			setIcon(new ImageIcon(imgData));
			this.IID = IID;
			this.GID = GID;
			this.UID = UID;
			init(name);
		}

		public PVLabel(PVIView view, String fileName, String name) {
			super(name);
			this.view = view;
			this.fileName = fileName;
			setIcon(PVIView.getThumbnail(fileName, view.iconWidth, view.iconHeight, this));
			setName(fileName);
			init(name);
		}

		private void init(String name) {
			// Each label counts itself into its owning view, and arrangePVFs iterates over that
			// count.
			++view.numPvl;
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorder(BorderFactory.createEtchedBorder());
			// Uses the static cell size shared by all views.
			setSize(pvWidth, pvHeight);
			setBackground(view.unselectedColor);
			setForeground(view.unselectedTextColor);
			setOpaque(true);
			setFont(view.pvFont);
			setText(name);
			setVerticalAlignment(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			addMouseListener(new MouseAdapter() {
				public void mousePressed(final MouseEvent e) {
					if (view.enableSelection) {
						view.setSelected(PVLabel.this);
						if (view.al != null) {
							// The action command is the file name, so labels built from image data
							// send an empty string; the event id is -1.
							view.al.actionPerformed(new ActionEvent(PVLabel.this, -1, fileName));
						}
					}

    			}
			});
		}

		public String getFileName() {
			return fileName;
		}
	}
}
