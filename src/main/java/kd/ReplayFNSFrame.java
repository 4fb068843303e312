/*
 * Opens an internal frame that replays a sheet's command history. A ReplayFNSheet built from the
 * source sheet is shown in a scroll pane, and a ReplayPanel above it drives the replay: each
 * adjustment becomes a call to replay, which hands the sheet both the last and the new end index.
 * Radio buttons and a check box choose how creator names and object ids are shown and repaint the
 * sheet. Bookmark add and delete events are only printed.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import kd.replay.BookMarkListener;
import kd.replay.ReplayPanel;

public class ReplayFNSFrame extends JInternalFrame {
  ReplayPanel rPanel;
  ReplayFNSheet rfns;
  /**
   * The last replayed end index, -1 before any replay; it becomes the start index of the next
   * replay call.
   */
  int prevIndex = -1;
  JPanel toolBar = new JPanel();
  JScrollPane jsp = new JScrollPane();
  ButtonGroup bgDispNames = new ButtonGroup();
  RRadioButton rbtDispNone = new RRadioButton("作成者名を表示しない");
  RRadioButton rbtDispOnSheet = new RRadioButton("作成者名をシート上に表示する");
  RRadioButton rbtDispOnToolTip = new RRadioButton("作成者名をバルーンヘルプで表示する");
  JCheckBox chbDispOID = new JCheckBox("オブジェクトのIDを表示する");

  public ReplayFNSFrame(FNodeSheet fns) {
    rfns = new ReplayFNSheet(fns);
    setTitle(fns.parent.getTitle() + " －再生－");
    // The panel gets one more position than there are done commands, and the listener subtracts
    // one. With 3 done commands the panel is given 4, and a value of 3 replays up to index 2.
    rPanel = new ReplayPanel(fns.doneCommands.size()+1, fns.client.areScrollArrowsGrouped());
    rPanel.addAdjustmentListener(new AdjustmentListener() {
        public void adjustmentValueChanged(AdjustmentEvent e) { replay(e.getValue()-1); }});
    rPanel.addBookMarkListener(new BookMarkListener() {
        public void bookMarkAdded(int position, int id, String caption) { bmAdded(position, id, caption); }
        public void bookMarkDeleted(int position, int id, String caption) { bmDeleted(position, id, caption); }});
    bgDispNames.add(rbtDispNone);
    bgDispNames.add(rbtDispOnSheet);
    bgDispNames.add(rbtDispOnToolTip);
    rbtDispNone.setSelected(true);
    chbDispOID.setSelected(false);
    DispNameActionListener dnal = new DispNameActionListener();
    rbtDispNone.addActionListener(dnal);
    rbtDispOnSheet.addActionListener(dnal);
    rbtDispOnToolTip.addActionListener(dnal);
    chbDispOID.addActionListener(dnal);
    chbDispOID.setFocusPainted(false);
    setFrameIcon(KDUtil.kdIcon);
    setName(rfns.getName());
    JPanel cp = (JPanel)getContentPane();
    jsp.setViewportView(rfns);
    cp.setLayout(new BorderLayout());
    cp.add(jsp, BorderLayout.CENTER);
    cp.add(toolBar, BorderLayout.NORTH);
    toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
    toolBar.setPreferredSize(new Dimension(16, 72));
    rPanel.setPreferredSize(new Dimension(320, 72));
    toolBar.add(Box.createHorizontalStrut(8));
    toolBar.add(rPanel);
    toolBar.add(Box.createHorizontalStrut(16));
    // Empty boxes fill the second column of the first two rows, so the check box sits beside the
    // third radio button.
    JPanel pnlDispName = new JPanel(new GridLayout(3, 2));
    pnlDispName.add(rbtDispNone);
    pnlDispName.add(Box.createHorizontalBox());
    pnlDispName.add(rbtDispOnSheet);
    pnlDispName.add(Box.createHorizontalBox());
    pnlDispName.add(rbtDispOnToolTip);
    pnlDispName.add(chbDispOID);
    toolBar.add(pnlDispName);
    FNSFrame fnsf = fns.parent;
    // Opens offset from the source frame by the client's gap and at the same size, so both frames
    // stay visible.
    int gap = fns.client.fnsGap;
    setLocation(fnsf.getX() + gap, fnsf.getY() + gap);
    setSize(fnsf.getSize());
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
    setResizable(true);
    setVisible(true);
    rfns.client.setCursorOfComponents(this, ClientPanel.CursorDefault);
    // The frame must be added to the client's desktop to appear there; toFront then raises it
    // above the source frame.
    rfns.client.desktop.add(this,JLayeredPane.DEFAULT_LAYER);
    toFront();
  }


  final void bmAdded(int position, int id, String caption) {
    System.out.println(">> bookMarkAdded(" + position + ", " + id + ", " + caption + ")");
  }
  final void bmDeleted(int position, int id, String caption) {
    System.out.println(">> bookMarkDeleted(" + position + ", " + id + ", " + caption + ")");
  }

  class RRadioButton extends JRadioButton {
    public RRadioButton(String c) { super(c); setFocusPainted(false); }
  }

  /**
   * Each source maps to its own FNodeSheet display constant, and the check box goes through the
   * same setter. The sheet is repainted so the change shows at once.
   */
  class DispNameActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      Object o = e.getSource();
      if (o == null) return;
      if (o == rbtDispNone) rfns.setDispNameMethod(FNodeSheet.DNM_None);
      else if (o == rbtDispOnSheet) rfns.setDispNameMethod(FNodeSheet.DNM_OnSheet);
      else if (o == rbtDispOnToolTip) rfns.setDispNameMethod(FNodeSheet.DNM_OnToolTip);
      else if (o == chbDispOID) rfns.setDispNameMethod(FNodeSheet.DNM_DispOID);
      rfns.repaint();
    }
  }

  /**
   * The previous end index is sent along with the new one, and it is stored only after the sheet
   * has replayed.
   */
  public void replay(int endIndex) {
    rfns.replay(prevIndex, endIndex);
    prevIndex = endIndex;
  }
}
