/*
 * Hosts one FNodeSheet inside a scroll pane, with a toolbar of tool buttons, mode toggles, a
 * link-width volume and a colour palette, plus a popup menu that opens over the toolbar.
 * Scroll-bar moves are passed to the client through setSheetPoint, and dragSheet moves the bars
 * from outside while isJsbUnderControll suppresses that echo. Button and menu actions are
 * dispatched to sheet methods by source identity or component name. Other users' mouse positions
 * are kept per UID in mouseInfos and painted over the frame as fading cursor trails. The sheet's
 * offset inside the frame (sx, sy) and the scroll origin (sheetX0, sheetY0) together map sheet
 * coordinates to frame coordinates when painting.
 */
package kd;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import kd.balloonhelp.BHButton;
import kd.balloonhelp.BHRadioButton;

public class FNSFrame extends JInternalFrame {
	ClientPanel client;
  JLayeredPane pane;
	FNodeSheet sheet;
	/**
	 * The sheet is the viewport view of this scroll pane; its two bars are cached in jsbv and jsbh
	 * so listeners and dragSheet can read and set them directly.
	 */
	JScrollPane jsp = new JScrollPane();
	JScrollBar jsbv, jsbh;
	JPanel toolBar = new JPanel();
	/**
	 * Each ToolButton forwards its clicks to buttonAction, which tells the buttons apart by
	 * comparing the event source against these fields.
	 */
	JButton
		btnGroup = new ToolButton(this,"image/btnGroup.gif","グループにする"),
		btnGroupOff = new ToolButton(this,"image/btnGroupOff.gif","グループを解除する"),
		btnDelete = new ToolButton(this,"image/btnDelete.gif","消す"),
		btnFromLocal = new ToolButton(this,"image/btnFromLocal.gif","画像をローカルのファイルから読み込む"),
		btnFromServer = new ToolButton(this,"image/btnFromServer.gif","画像をサーバから読み込む"),
		btnCopy = new ToolButton(this,"image/btnCopy.gif","コピーする"),
		btnPaste = new ToolButton(this,"image/btnPaste.gif","貼り付ける"),
		btnReplay = new ToolButton(this,"image/btnReplay.gif","再生");

	/**
	 * rbtLWordVisible starts disabled and is switched on only through setLWordVisibleState when a
	 * link is selected on the sheet.
	 */
	RadioButton
		rbtLWordVisible = new RadioButton(""),
		rbtWorkMode = new RadioButton("");
	Icon
		icoWMLink,
		icoWMEdit,
		icoLWVVisible,
		icoLWVInvisible,
		icoLWVDisenabled;
	ColorPanel palet;

  /**
   * Background-scale menu items are named with this prefix followed by the percentage, so
   * "bgiScale125" is parsed back to 125 by cutting off the prefix's length.
   */
  String bgScaleValueHeader = "bgiScale";
	ButtonGroup bgScaleValues = new ButtonGroup();
	ButtonGroup bgDispNames = new ButtonGroup();
	/**
	 * Indexed by the FNodeSheet.DNM_None, DNM_OnSheet and DNM_OnToolTip constants, so those must
	 * lie in 0..2; the listener compares against these entries by identity.
	 */
	JRadioButtonMenuItem[] rmiDispNameMethod = new JRadioButtonMenuItem[3];
	Volume vlmLinkWidth = new Volume(FNodeSheet.ArrowWidthMax, FNodeSheet.ArrowWidthMin,2);
  JMenu
    mnuBGImage,
    mnuDispNames;

  /**
   * Maps a user's UID string to its MouseInfo; entries appear only through addMouseInfo, and
   * setMouseInfo ignores UIDs not yet added.
   */
  Hashtable mouseInfos = new Hashtable();
  boolean otherMouseCursorVisible = true;
  /**
   * Together with polY, these are the seven vertices of the arrow cursor, drawn with its tip at
   * the translated origin and fitting in a 16 by 16 box.
   */
  private int[] polX = {0,12,8,16,12,4,0};
  private int[] polY = {0,0,4,12,16,8,12};
  private Font mcFont = KDUtil.getFontForMouseCursor();
  /**
   * One opacity per trail step; mouseTrailTimes must not exceed this array's length of 5, since
   * paintMouseCursor indexes it by step.
   */
  private float[] alpha = {0.2f, 0.4f, 0.6f, 0.8f,1.0f};
  int mouseTrailTimes = 5;

	/**
	 * Non-null only while a node is being dragged out of the palette; it holds sheet coordinates
	 * and paint draws it as a shadow outline.
	 */
	Rectangle dragRect = null;

  int defaultX = 0, defaultY = 0, defaultWidth = 780, defaultHeight = 640, gap = 20;
  /**
   * Current scroll origin of the sheet, updated from the scroll bars or by dragSheet, and
   * subtracted when painting overlays.
   */
  int sheetX0 = 0, sheetY0 = 0;

	/**
	 * Shared by all frames and increased once per construction.
	 */
	static int count=0;
	public FNSFrame(ClientPanel in_client, JLayeredPane in_pane, FNodeSheet fnSheet) {
		client = in_client;
    pane = in_pane;
		sheet = fnSheet;
		// The sheet is told its parent frame before anything else so it can call back into this
		// frame.
		sheet.setParent(this);
    setTitle(sheet.getName()+" ["+sheet.SID+"]");
		setFrameIcon(KDUtil.kdIcon);
		setName(fnSheet.getName());

		JPanel cp = (JPanel)getContentPane();

		jsp.setViewportView(sheet);
		jsbv = jsp.getVerticalScrollBar();
		jsbh = jsp.getHorizontalScrollBar();
		// One block step moves 200 pixels and one unit step 20 pixels, on both bars.
		jsbv.setBlockIncrement(200);
		jsbv.setUnitIncrement(20);
		jsbh.setBlockIncrement(200);
		jsbh.setUnitIncrement(20);

 		cp.setLayout(new BorderLayout());
		cp.add(jsp,BorderLayout.CENTER);
		cp.add(toolBar,BorderLayout.NORTH);

		icoWMEdit	= KDUtil.createIcon("image/btnLink.gif");
		icoWMLink = KDUtil.createIcon("image/btnEdit.gif");
		// The unselected icon shows one mode and the selected icon the other;
		// setWorkModeButtonToolTip adds matching pressed and rollover icons.
		rbtWorkMode.setIcon(icoWMLink);
		rbtWorkMode.setSelectedIcon(icoWMEdit);
		rbtWorkMode.setPreferredSize(new Dimension(52, 32));

		icoLWVVisible = KDUtil.createIcon("image/btnLWVisible.gif");
		icoLWVInvisible = KDUtil.createIcon("image/btnLWInvisible.gif");
		icoLWVDisenabled = KDUtil.createIcon("image/btnLWIDisenabled.gif");
		rbtLWordVisible.setIcon(icoLWVInvisible);
		rbtLWordVisible.setSelectedIcon(icoLWVVisible);
		rbtLWordVisible.setDisabledIcon(icoLWVDisenabled);
		rbtLWordVisible.setDisabledSelectedIcon(icoLWVDisenabled);
		rbtLWordVisible.setPreferredSize(new Dimension(52, 32));
		rbtLWordVisible.setEnabled(false);
		rbtLWordVisible.setToolTipText("リンキングワードの表示・非表示");

		vlmLinkWidth.setEnabled(false);

		// Only sets the toggle and its icons to edit state; the sheet's own mode is not changed
		// here, and setSelected does not fire the action listener, which is also added later.
		setWorkMode_Link(false);

		palet = new ColorPanel();
		// Fixed size so the palette keeps its place in the left-aligned toolbar.
		palet.setPreferredSize(new Dimension(160, 31));

		toolBar.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		toolBar.setPreferredSize(new Dimension(16, 32));
		toolBar.add(rbtWorkMode);
		toolBar.add(Box.createHorizontalStrut(4));
		toolBar.add(rbtLWordVisible);
		toolBar.add(Box.createHorizontalStrut(4));
    vlmLinkWidth.setPreferredSize(new Dimension(20, 28));
    toolBar.add(vlmLinkWidth);
    toolBar.add(Box.createHorizontalStrut(12));
		toolBar.add(palet);
		toolBar.add(Box.createHorizontalStrut(8));
    toolBar.add(btnFromLocal);
		toolBar.add(btnFromServer);
		toolBar.add(Box.createHorizontalStrut(8));
		toolBar.add(btnGroup);
		toolBar.add(btnGroupOff);
    toolBar.add(Box.createHorizontalStrut(12));
		toolBar.add(btnCopy);
		toolBar.add(btnPaste);
		toolBar.add(Box.createHorizontalStrut(12));
		toolBar.add(btnDelete);
		toolBar.add(Box.createHorizontalStrut(8));
		toolBar.add(btnReplay);

		//メニュー
    JPopupMenu popup = new JPopupMenu();
    PopupActionListener pal = new PopupActionListener();

      // Eight scale choices sharing one ButtonGroup; PopupTriggerListener selects the one matching
      // the sheet's current scale each time the popup opens.
      mnuBGImage = new JMenu("背景画像");
          addRadioButtonMenuItem(mnuBGImage, bgScaleValues, pal,bgScaleValueHeader+"50" ,"50%");
          addRadioButtonMenuItem(mnuBGImage, bgScaleValues, pal,bgScaleValueHeader+"75" ,"75%");
          addRadioButtonMenuItem(mnuBGImage, bgScaleValues, pal,bgScaleValueHeader+"100","100%");
          addRadioButtonMenuItem(mnuBGImage, bgScaleValues, pal,bgScaleValueHeader+"125","125%");
          addRadioButtonMenuItem(mnuBGImage, bgScaleValues, pal,bgScaleValueHeader+"150","150%");
          addRadioButtonMenuItem(mnuBGImage, bgScaleValues, pal,bgScaleValueHeader+"200","200%");
          addRadioButtonMenuItem(mnuBGImage, bgScaleValues, pal,bgScaleValueHeader+"300","300%");
          addRadioButtonMenuItem(mnuBGImage, bgScaleValues, pal,bgScaleValueHeader+"400","400%");
          mnuBGImage.addSeparator();
        addMenuItem(mnuBGImage, pal, "bgiErase","背景画像を消す");
      popup.add(mnuBGImage);

		popup.addSeparator();

    // The four-argument overload used here starts these check boxes in the checked state.
    addCheckBoxMenuItem(popup, pal, "showGrid","グリッドの表示");
		addCheckBoxMenuItem(popup, pal, "adjustGrid","グリッドに合わせる");

    popup.addSeparator();

		// The check box and the sheet both take the client's setting, so menu and sheet agree from
		// the start.
		addCheckBoxMenuItem(popup, pal, "initLWordVisible","リンキングワードを最初から表示する",client.isInitLWordVisible());
    sheet.setInitLWordVisible(client.isInitLWordVisible());

    popup.addSeparator();

    addCheckBoxMenuItem(popup, pal, "doResizeInputBox","文字入力時に自動でサイズ変更する");

    // The JPEG export entry is only added when the client allows it.
    if (client.isCreateJpegEnabled()) {
      popup.addSeparator();
      addMenuItem(popup, pal, "jpeg", "シートをJPEG画像ファイルとして保存");
    }

    popup.addSeparator();

		mnuDispNames = new JMenu("作成・ロックしたユーザの名前の表示");
    // Each item is stored in rmiDispNameMethod inside the call so the listener can recognise it by
    // identity; these items get an empty name, so they fall to the non-scale branch of
    // PopupActionListener.
    addRadioButtonMenuItem(mnuDispNames, bgDispNames, pal, rmiDispNameMethod[FNodeSheet.DNM_None] = new JRadioButtonMenuItem("名前を表示しない"));
    addRadioButtonMenuItem(mnuDispNames, bgDispNames, pal, rmiDispNameMethod[FNodeSheet.DNM_OnSheet] = new JRadioButtonMenuItem("名前をシート上に表示する"));
    addRadioButtonMenuItem(mnuDispNames, bgDispNames, pal, rmiDispNameMethod[FNodeSheet.DNM_OnToolTip] = new JRadioButtonMenuItem("名前をバルーンヘルプで表示する"));
    JCheckBoxMenuItem mi = new JCheckBoxMenuItem("オブジェクトのIDを表示する");
    mi.setName("dispOID");
    mi.addActionListener(pal);
    mnuDispNames.add(mi);
    popup.add(mnuDispNames);
    // "No names" is the initial choice of the display-name group.
    rmiDispNameMethod[FNodeSheet.DNM_None].setSelected(true);

    // Unlock-all and the image-size limit entries are offered only in teacher mode.
    if (client.isTeacherMode()) {
      popup.addSeparator();
      addMenuItem(popup, pal, "unlock", "全てのロックを解除する");
    }

    if (client.isTeacherMode()) {
      popup.addSeparator();
      addCheckBoxMenuItem(popup, pal, "unlimitImgsize", "登録する画像のサイズを制限する");
    }

	  popup.addSeparator();
    addMenuItem(popup, pal, "about","KBの情報");

    // The popup is bound to the toolbar only; PopupTriggerListener decides which clicks open it.
    toolBar.addMouseListener(new PopupTriggerListener(this, popup));

		// User scrolling is reported to the client; while dragSheet is moving the bars,
		// isJsbUnderControll is true and the report is skipped so a remote move is not sent back.
		jsbh.addAdjustmentListener(
      new AdjustmentListener() {
  			public void adjustmentValueChanged(final AdjustmentEvent e) {
          if (!isJsbUnderControll)
            setSheetPoint(e.getValue(), sheetY0);
				}
			}
		);
		jsbv.addAdjustmentListener(
      new AdjustmentListener() {
  			public void adjustmentValueChanged(final AdjustmentEvent e) {
          if (!isJsbUnderControll)
            setSheetPoint(sheetX0, e.getValue());
				}
			}
		);

		// Each resize of the scroll pane sends the new viewport size to the client.
		jsp.addComponentListener(
      new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          setSheetSize();
        }
      }
    );

    rbtWorkMode.addActionListener(
      new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setWorkMode(rbtWorkMode.isSelected());
				}
			}
    );

		rbtLWordVisible.addActionListener(
      new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					FNodeSheet fns = sheet;
					// Acts only when a link is selected, applying the toggle to that link's
					// linking word by its OID.
					if (fns.selectedFLink != null)
						fns.setLWordVisible(
					    fns.selectedFLink.lWord.getOID(),
					    rbtLWordVisible.isSelected()
						);
				}
			}
    );

    addInternalFrameListener(
			new InternalFrameAdapter() {
				public void internalFrameClosed(InternalFrameEvent e) {
					// Closing the frame removes its sheet and thumbnail from the client by sheet
					// ID.
					client.removeSheetAndTNail(sheet.SID);
				}
			}
    );

    vlmLinkWidth.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
					FNodeSheet fns = sheet;
					// Applies the volume's value as the arrow width of the selected link; the
					// volume is enabled only while a link is selected.
					fns.setLinkWidth(fns.selectedFLink.getOID(), ((Volume)ae.getSource()).getValue());
        }
      });

		//Node作成関連
		MousePosiotionOnFNS mpofns = new MousePosiotionOnFNS(this);
		// Tracks the pointer over every component of the content pane so the sheet always knows
		// the pointer position in its own coordinates.
		addMousePosiotionOnFNS(this.getContentPane(), mpofns);

    // Dragging from the palette creates a node; the same listener handles press, drag and release.
    CreateNodeOnFNS cnofns = new CreateNodeOnFNS(this);
    palet.addMouseListener(cnofns);
    palet.addMouseMotionListener(cnofns);

    otherMouseCursorVisible = client.isOtherMouseCursorVisible();

		// Size, decorations and visibility are set last, once all children and listeners are in
		// place.
		count++;

		setSize(defaultWidth,defaultHeight);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    setResizable(true);
    setVisible(true);
  }//c'tor----------------------------------
	/**
	 * Records the new scroll origin and forwards it to the client with the sheet ID.
	 */
	final void setSheetPoint(int tX, int tY) {
		sheetX0 = tX;
		sheetY0 = tY;
		client.setSheetPoint(sheet.SID, sheetX0, sheetY0);
	}
  public void setSheetSize() {
    Dimension s = jsp.getViewport().getSize();
    client.setSheetSize(sheet.SID, s.width, s.height);
  }

	/**
	 * Sets the flag around setValue because each setValue fires the adjustment listeners at once;
	 * without it the moved position would be reported back through setSheetPoint.
	 */
	public void dragSheet(int tX, int tY) {
		isJsbUnderControll = true;
		sheetX0 = tX;
		sheetY0 = tY;
		jsbh.setValue(tX);
		jsbv.setValue(tY);
		isJsbUnderControll = false;
	}
	boolean isJsbUnderControll = false;
  /**
   * Scratch values for paintMouseCursor, kept as fields so painting allocates nothing.
   */
  private int dx, dy, zx, zy, bx, by;

	/**
	 * A selected toggle means link mode and an unselected one edit mode; the toolbar icons and
	 * tooltip are updated to match.
	 */
	public void setWorkMode(boolean selected) {
		if (selected)
			sheet.setWorkMode(FNodeSheet.WM_Link);
		else
			sheet.setWorkMode(FNodeSheet.WM_Edit);
		setWorkModeButtonToolTip(selected);
	}
	/**
	 * Changes only the toggle state and its icons, without telling the sheet, for callers that
	 * already set the sheet's mode.
	 */
	public void setWorkMode_Link(boolean selected) {
		rbtWorkMode.setSelected(selected);
		setWorkModeButtonToolTip(selected);
	}

	/**
	 * The pressed and rollover icons show the mode a click would switch to, and the tooltip names
	 * the current mode and the next one.
	 */
	public void setWorkModeButtonToolTip(boolean selected) {
		//ポインタを置いた時(Rollver時)のアイコンとツールチップの設定
		if (selected) {
			rbtWorkMode.setPressedIcon(icoWMLink);
			rbtWorkMode.setRolloverIcon(icoWMEdit);
			rbtWorkMode.setRolloverSelectedIcon(icoWMEdit);
			rbtWorkMode.setToolTipText("リンクを張る　（クリックすると、「通常の編集モード」へ）");
		} else {//Edit
			rbtWorkMode.setPressedIcon(icoWMEdit);
			rbtWorkMode.setRolloverIcon(icoWMLink);
			rbtWorkMode.setRolloverSelectedIcon(icoWMLink);
			rbtWorkMode.setToolTipText("通常の編集　（クリックすると、「リンクを張るモード」へ）");
		}
	}

	/**
	 * Enables both link controls together; fl is read only when enabled, so callers may pass null
	 * when disabling.
	 */
	public void setLWordVisibleState(boolean rbtEnabled, FNodeSheet.FLink fl) {
		rbtLWordVisible.setEnabled(rbtEnabled);
    vlmLinkWidth.setEnabled(rbtEnabled);
		if (rbtEnabled) {
			rbtLWordVisible.setSelected(fl.lWord.isVisible());
      vlmLinkWidth.setValue(fl.getArrowWidth());
		}
	}
	/**
	 * The top-left of the visible area in sheet coordinates, used as the drop point for images
	 * loaded from a file.
	 */
	public Point getViewScrollBarValue(){
		return new Point(jsbh.getValue(), jsbv.getValue());
	}

  class RadioButton extends BHRadioButton {
    public RadioButton(String t) {
      super(t);
    }
  }

	/**
	 * A balloon-help button of fixed 48 by 32 size that hands every click to the owning frame's
	 * buttonAction.
	 */
	static class ToolButton extends BHButton {
		final FNSFrame frame;
		public ToolButton(final FNSFrame frame, String image, String toolTipText) {
			super(image, toolTipText);
			this.frame = frame;
			setPreferredSize(new Dimension(48,32));
			addActionListener(
	      new ActionListener() {
	        public void actionPerformed(ActionEvent e) {
	          frame.buttonAction(e);
	        }
	      }
	    );
		}
	}//ToolButton
	/**
	 * Each check compares the source with one button field, so exactly one branch runs per click.
	 */
	void buttonAction(ActionEvent e){
		JButton b = (JButton)e.getSource();
		if (b == btnGroup) {
			sheet.createGroup();
		}
		if (b == btnGroupOff) {
			sheet.eraseGroup();
		}
		if (b == btnDelete) {
			sheet.erase();
		}
		if (b == btnFromLocal) {
			ImageFileDialog ifd = new ImageFileDialog(false);
			ifd.setVisible(true);
			client.repaint();
			String fileName = ifd.getSelectedFileName();
			// An empty file name means no file was chosen, and nothing is dropped.
			if (!fileName.equals("")) {
				sheet.dropImageFile(ifd.getSelectedFileName(), getViewScrollBarValue());
			}
			ifd.dispose();
		}
		if (b == btnFromServer) {
	    PVIViewer pvivr = new PVIViewer(client, PVIViewer.PV_SelectAndCreate, "");
	    pvivr.setVisible(true);
	    int IID = pvivr.getSelectedIID();
	    // Stops when the viewer was cancelled or no image ID was selected (-1); otherwise the
	    // image becomes either the background or a new node at the current scroll position.
	    if (pvivr.isCanceled() || IID == -1) return;
	    if (pvivr.isForBGImage())
				sheet.setBGImage(IID);
			else
		    sheet.createImageNode(jsbh.getValue(), jsbv.getValue(), IID);
		}
		if (b == btnCopy) {
	    sheet.copyFObjects();
		}
		if (b == btnPaste) {
	    sheet.pasteFObjects();
		}
		if (b == btnReplay) {
	    	// Opens a replay window for this sheet.
	    	new ReplayFNSFrame(sheet);
		}
	}//Action--------------------
	/**
	 * Tells the sheet whether to show this user's own cursor, according to whether the pointer is
	 * inside the frame.
	 */
	public void setMouseEntered(boolean e) {
		sheet.setShowMyMouseCursor(e);
	}

  private JMenuItem addMenuItem(JComponent p, PopupActionListener pal, String name, String caption) {
    JMenuItem mi = new JMenuItem(caption);
    addMenuItem(p, pal, name, mi);
    return mi;
  }
  private void addCheckBoxMenuItem(JComponent p, PopupActionListener pal, String name, String caption) {
    addCheckBoxMenuItem(p,pal,name,caption,true);
  }
  /**
   * All menu items pass through addMenuItem, which sets the component name that
   * PopupActionListener dispatches on.
   */
  private void addCheckBoxMenuItem(JComponent p, PopupActionListener pal, String name, String caption, boolean state) {
    JCheckBoxMenuItem mi = new JCheckBoxMenuItem(caption);
    mi.setState(state);//初期化
    addMenuItem(p, pal, name, mi);
  }
	private void addRadioButtonMenuItem(JComponent p, ButtonGroup bg, PopupActionListener pal, String name, String caption) {
		JRadioButtonMenuItem mi = new JRadioButtonMenuItem(caption);
		bg.add(mi);
		addMenuItem(p, pal, name, mi);
	}

	/**
	 * Used for the display-name items, which get an empty name and are recognised by identity
	 * instead.
	 */
	private void addRadioButtonMenuItem(JComponent p, ButtonGroup bg, PopupActionListener pal, JRadioButtonMenuItem mi) {
		bg.add(mi);
		addMenuItem(p, pal, "", mi);
	}

	private void addMenuItem(JComponent p, PopupActionListener pal, String name, JMenuItem mi) {
    mi.setName(name);
    mi.addActionListener(pal);
    p.add(mi);
  }

	/**
	 * Once the layout is done, finds where the sheet's origin sits inside this frame; while sx or
	 * sy is still 0 or below it is computed again on later validations, and after that it stays
	 * fixed.
	 */
	public void validate() {
		super.validate();
		if (sx <= 0 || sy <= 0) {
			Point p = SwingUtilities.convertPoint(sheet, new Point(0, 0), this);
			sx = p.x;
			sy = p.y;
		}
	}
	private int sx = -1, sy = -1;

  private int ii;
	private Enumeration men;
	private MouseInfo mmi;
  /**
   * Draws overlays over the children: the drag shadow first, then other users' cursors.
   */
  public void paint(Graphics g) {
		super.paint(g);
		if (dragRect != null) {//ノード作成のドラッグ中
			//シャドウ
			g.setColor(FNodeSheet.colorShadow);
			((Graphics2D)g).setStroke(FNodeSheet.bs2);
			// Converts sheet coordinates to frame coordinates; for example dragRect at (300, 200),
			// sx 5, sy 60 and scroll origin (100, 50) is drawn at (205, 210).
			g.drawRect(dragRect.x + sx - sheetX0, dragRect.y + sy - sheetY0, dragRect.width, dragRect.height);
			((Graphics2D)g).setStroke(FNodeSheet.bs1);
		}
		//他メンバーマウスカーソル
		if (otherMouseCursorVisible) {
      g.setFont(mcFont);
    	men = mouseInfos.elements();
    	while (men.hasMoreElements()) {
    		mmi = (MouseInfo)men.nextElement();
    		if (mmi.visible) {
    			// A negative y is drawn without scroll offset; otherwise a cursor is drawn only if
    			// it lies at or below the top of the visible area, shifted by the scroll origin.
    			if (mmi.y < 0) {
    				paintMouseCursor(g, 0, 0);
    			} else if (mmi.y >= sheetY0)
    				paintMouseCursor(g, sheetX0, sheetY0);
    		}
    	}
		}
	}

  /**
   * Draws a trail of mouseTrailTimes cursors from the previous to the current position; with prev
   * (100, 100), current (200, 200) and alphas 0.2 to 1.0 the copies land 20, 40, 60, 80 and 100
   * pixels along, and the last is fully opaque at the current point.
   */
  private void paintMouseCursor(Graphics g, int x0, int y0) {
    dx = mmi.x - mmi.prevX;
    dy = mmi.y - mmi.prevY;
    bx = mmi.prevX + sx - x0;
    by = mmi.prevY + sy - y0;
    for (ii = 0; ii < mouseTrailTimes; ii++) {
	    zx = bx + (int)(dx * alpha[ii]);
	    zy = by + (int)(dy * alpha[ii]);
      ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha[ii]));
    	// Moving the origin lets the fixed polygon and name be drawn at zx, zy; the matching
    	// reverse translate keeps later drawing in place.
    	g.translate(zx, zy);
      g.setColor(Color.white);
      g.fillPolygon(polX, polY, 7);
      g.setColor(Color.black);
      g.drawPolygon(polX, polY, 7);
      g.setColor(Color.darkGray);
      g.drawString(mmi.name, 0, 24);
    	g.translate(-zx, -zy);
    }
  }

  /**
   * Shifts the stored position into prev values and repaints only when position or visibility
   * actually changed.
   */
  public void setMouseInfo(String UID, int mx, int my, boolean visible) {
  	MouseInfo mi = (MouseInfo)mouseInfos.get(UID);
  	if (mi != null) {
  		mi.setInfo(mx, my, visible);
	    if (mi.prevX != mi.x || mi.prevY != mi.y || mi.prevVisible != mi.visible)
      	repaint();
    }
  }
  public void addMouseInfo(String UID, String name) {
  	MouseInfo mi = new MouseInfo();
  	mi.name = name;
    // The key stays the UID string, while the parsed number is stored in the MouseInfo; a
    // non-numeric UID makes parseInt throw before anything is stored.
    mi.UID = Integer.parseInt(UID);
  	mouseInfos.put(UID, mi);
  }

	public void removeMouseInfo(String UID) {
		// After removal the user's cursor is no longer drawn on the next repaint.
		mouseInfos.remove(UID);
	}

  /**
   * Lets the user drag a new node out of the palette: press starts a default-size rectangle, drag
   * moves it, release colours or creates.
   */
  static class CreateNodeOnFNS extends MouseAdapter implements MouseMotionListener {
    private final FNSFrame frame;
    CreateNodeOnFNS(FNSFrame frame) {
			this.frame = frame;
		}
		/**
		 * Centres the rectangle on the pointer, 8 pixels higher, with both coordinates snapped by
		 * the sheet's grid setting.
		 */
		private void setDragOnFNSF(MouseEvent e) {
			Point onFNS = frame.getPointOnFNS(e);
			frame.dragRect.setLocation(
				frame.sheet.adjustGrid(onFNS.x -frame.dragRect.width / 2),
				frame.sheet.adjustGrid(onFNS.y -frame.dragRect.height / 2 - 8));
		}
		public void mouseMoved( MouseEvent e ) {
		}
    public void mouseDragged( MouseEvent e ) {
			setDragOnFNSF(e);
		}
		public void mousePressed( MouseEvent e ) {
			// A fresh rectangle of the sheet's default object size; setDragOnFNSF positions it at
			// once so the first paint shows it under the pointer.
			frame.dragRect = new Rectangle(new Point(), frame.sheet.getDefaultFObjectSize());
			setDragOnFNSF(e);//マウス位置裏合わせ
		}
		public void mouseReleased( MouseEvent e ) {
			JComponent jc = (JComponent)e.getSource();
			// Only releases from the palette label or a tool button are handled; the palette gives
			// its colour and a tool button gives the default node background.
			if (!(jc instanceof JLabel) && !(jc instanceof ToolButton))//JLabel=Palet JButton
				return;
			Color col = jc instanceof JLabel ? frame.palet.getColor() : FNodeSheet.colorNodeBack;
			// Releasing inside the palette recolours the current selection; releasing over the
			// scroll pane creates a node with the dragged rectangle instead.
			if (jc instanceof JLabel && ((JLabel)jc).contains(e.getPoint())) {
				frame.sheet.setColor(col);
			} else {
				Point onJsp = SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), frame.jsp);
				if (frame.jsp.contains(onJsp))
					frame.sheet.createNode(
						frame.dragRect.x, frame.dragRect.y, frame.dragRect.width, frame.dragRect.height, col.getRGB());
			}
			// Cleared in every handled case so paint stops drawing the shadow.
			frame.dragRect = null;
    }
  }

	/**
	 * Returns sheet coordinates when the pointer is over the scroll pane, otherwise scroll-pane
	 * coordinates.
	 */
	private Point getPointOnFNS(MouseEvent e) {
		Point onJsp = SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), jsp);
		if (jsp.contains(onJsp))
			return SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), sheet);
		else
			return onJsp;
	}

  //無限階層探索 -----------------------------------------------------------
	public void addMousePosiotionOnFNS(Container c, MousePosiotionOnFNS m) {
		// Goes down through every nested container; the sheet itself receives the listener as a
		// child, but its own children do not.
		if (! (c instanceof FNodeSheet)) {//sheetの下にはもはや不要
			c.addMouseMotionListener(m);//containerにつける
			Component[] cs = c.getComponents();//containerのコンポーネントも再帰的につける
			for (int i=0; i<cs.length; i++) {
				cs[i].addMouseMotionListener(m);
				if (cs[i] instanceof Container)
					addMousePosiotionOnFNS((Container)cs[i], m);
			}
		}
	}

  /**
   * Sends every move or drag, converted by getPointOnFNS, to the sheet as the current pointer
   * position.
   */
  static class MousePosiotionOnFNS extends MouseMotionAdapter {
		private final FNSFrame frame;
		MousePosiotionOnFNS(FNSFrame frame) {
			this.frame = frame;
		}
    public void mouseMoved(MouseEvent e) {
      setMousePosition(e);
    }
    public void mouseDragged(MouseEvent e) {
      setMousePosition(e);
    }
    private void setMousePosition(MouseEvent e) {
      frame.sheet.setMousePosition(frame.getPointOnFNS(e));
    }
  }

  /**
   * Last two positions and visibility states of another user's cursor; paintMouseCursor draws the
   * trail between prev and current.
   */
  class MouseInfo {
    public int prevX = 100;
    public int prevY = 100;
    public int x = 200;
    public int y = 200;
    public int UID = -1;
    public boolean visible = false;
    public boolean prevVisible = false;
    public String name = "";
    public Color color = Color.black;
    /**
     * The current values move into the prev fields before being replaced, so a change can be
     * detected by comparing the two.
     */
    public void setInfo(int mx, int my, boolean v) {
      prevX = x;
      prevY = y;
      x = mx;
      y = my;
      prevVisible = visible;
      visible = v;
    }
  }

  static class PopupTriggerListener extends MouseAdapter {
    private JPopupMenu popup = null;
		private final FNSFrame frame;

		public PopupTriggerListener( final FNSFrame frame, JPopupMenu popup) {
			this.frame = frame;
			this.popup = popup;
		}
    public void mouseReleased(MouseEvent e) {
      // Opens on a right-button release or a left release with Control held.
      if (e.getButton() == MouseEvent.BUTTON3
      	|| (e.getButton() == MouseEvent.BUTTON1 && e.isControlDown())) {
				//mnuBGImageの使用可否と、背景画像スケールのradioの処理
					int bgScale = frame.sheet.getBGScale();
					// A scale of 0 means no background image, so the background menu is disabled;
					// otherwise the radio item with the same percentage is selected, and nothing
					// changes if none matches.
					if (bgScale != 0) {
						frame.mnuBGImage.setEnabled(true);
						Enumeration items = frame.bgScaleValues.getElements();
						JRadioButtonMenuItem mi;
						int miScale;
						while (items.hasMoreElements()) {
							mi = (JRadioButtonMenuItem)items.nextElement();
							miScale = Integer.parseInt(mi.getName().substring(frame.bgScaleValueHeader.length()));
							if (bgScale == miScale) {
								mi.setSelected(true);
								break;
							}
						}
					} else
						frame.mnuBGImage.setEnabled(false);
        // The cast holds because this listener is only added to the toolbar panel.
        popup.show((JPanel)e.getSource(), e.getX(), e.getY());
      }
    }
  }

  class PopupActionListener implements ActionListener {
    /**
     * Dispatches on component name; the three instanceof blocks are not exclusive, since check-box
     * and radio items are also JMenuItems, but their names match no entry of the last block.
     */
    public void actionPerformed(ActionEvent e) {//name分岐
      Object o = e.getSource();
      if (o == null) return;
      String name = ((JMenuItem)o).getName();
			if (o instanceof JCheckBoxMenuItem) {
        JCheckBoxMenuItem cbmi = (JCheckBoxMenuItem)o;
        if (name.equals("showGrid"))
          sheet.setShowGrid(cbmi.getState());
        if (name.equals("adjustGrid"))
          sheet.setAdjustGrid(cbmi.getState());
        if (name.equals("doResizeInputBox"))
          sheet.setDoResizeInputBox(cbmi.getState());
        // Checked restores the default image size limit; unchecked sets it to 2400 by 1800.
        if (name.equals("unlimitImgsize"))
	        if (cbmi.getState())
  	        ClientCore.setImageFileMaxSizeDefault();
	        else ClientCore.setImageFileMaxSize(2400,1800);
        if (name.equals("dispOID"))
          sheet.setDispNameMethod(FNodeSheet.DNM_DispOID);
        if (name.equals("initLWordVisible"))
          sheet.setInitLWordVisible(cbmi.getState());
      }
			if (o instanceof JRadioButtonMenuItem) {
				if (name.startsWith(bgScaleValueHeader)) {
					// For example "bgiScale75" becomes 75 and is applied as the background scale.
					int scale = Integer.parseInt(name.substring(bgScaleValueHeader.length()));
					sheet.setBGImageScale(scale);
				} else {
					JRadioButtonMenuItem rmi = (JRadioButtonMenuItem)o;
					if (o == rmiDispNameMethod[FNodeSheet. DNM_None])
						sheet.setDispNameMethod(FNodeSheet. DNM_None);
					else if (o == rmiDispNameMethod[FNodeSheet. DNM_OnSheet])
						sheet.setDispNameMethod(FNodeSheet. DNM_OnSheet);
					else if (o == rmiDispNameMethod[FNodeSheet. DNM_OnToolTip])
						sheet.setDispNameMethod(FNodeSheet. DNM_OnToolTip);
				}
			}
      if (o instanceof JMenuItem) {
        if (name.equals("bgiErase"))
          sheet.setBGImage();
        if (name.equals("jpeg")) {
					String ext = ".jpg";
			    // Opens in the folder used by the last accepted save and proposes the sheet's file
			    // name with ".jpg".
			    JFileChooser fc = new JFileChooser(lastSelectedFolder);
			    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			    fc.setSelectedFile(new File(sheet.getFileName()+ext));
			    fc.setDialogTitle("シートをJPEG画像ファイルとして保存");
			    fc.setFileFilter(new JpegFileFilter());
			    int v=fc.showSaveDialog((JMenuItem)o);
			    if(v==JFileChooser.APPROVE_OPTION) {
						String selectedFile = fc.getSelectedFile().getAbsolutePath();
						// The extension check ignores case; for example "map" becomes "map.jpg",
						// while "MAP.JPG" is kept.
						if (!selectedFile.toLowerCase().endsWith(ext))
							selectedFile += ext;
						// If the file exists and the user answers no, nothing is written and the
						// remembered folder stays the same.
						if (KDUtil.isFileExist(selectedFile)
							&& KDUtil.showConfirmYesNo((JMenuItem)o
							,"指定されたファイルはすでに存在します。"
							+"\t上書きしますか？")== KDUtil.NO_OPTION) {
							return;
						}
						// The folder is remembered only for saves that go ahead.
						lastSelectedFolder = fc.getCurrentDirectory();
						System.out.println("  jpegの書き出し> "+selectedFile);
						createJpegFile(sheet, selectedFile);
			    }
        }
        if (name.equals("unlock"))
          sheet.select(sheet.OID_All, false);
				if (name.equals("about")) {
	        KDAbout kda = new KDAbout();
  	      kda.dispose();
  	    }
      }
    }
  }
  /**
   * Static, so every frame shares the last folder chosen for JPEG export.
   */
  static File lastSelectedFolder = new File("~");

	class JpegFileFilter extends javax.swing.filechooser.FileFilter {
 		String[] extensions={"jpg","jpeg"};
		String description = "JPEGファイル";

		/**
		 * Directories always pass so the user can browse into them; files pass when their
		 * lower-cased name ends in jpg or jpeg.
		 */
		public boolean accept(File f) {
			if (f.isDirectory())
				return true;

			String fname = f.getName().toLowerCase();
			for (int i=0; i<extensions.length; i++)
				if (fname.endsWith(extensions[i]))
					return true;

			return false;
		}
		public String getDescription() {
			return description;
		}
	}

  /**
   * Paints the panel at its current size into an RGB image and saves it as the JPEG file fileName.
   */
  public void createJpegFile(JPanel p, String fileName) {
    // The image takes the panel's current size, so the panel must be laid out with a width and
    // height above zero.
    BufferedImage bi = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics big = bi.getGraphics();
    // Painting into the image's graphics captures the panel as it is shown, without scroll
    // offsets.
    p.paint(big);

    // The stream is closed even when encoding fails; any exception is printed and the user is told
    // the file could not be saved.
    try (FileOutputStream os = new FileOutputStream(fileName)) {
      JPEGImageEncoder encoder
        = JPEGCodec.createJPEGEncoder(os);
      JPEGEncodeParam param
        = encoder.getDefaultJPEGEncodeParam(bi);
      // Highest quality, without forcing baseline-only output.
      param.setQuality(1.0f,false);//画質
      encoder.setJPEGEncodeParam(param);
      encoder.encode(bi);
    } catch (Exception ex) {
      ex.printStackTrace();
      KDUtil.showConfirmOK(this, "JPEGファイルを保存できませんでした。");
    }
  }
}
