/*
 * Shows a modal dialog for picking an image group, and in some modes an image, from the client's
 * stored images, either to register a new image or to use an existing one. The constructor builds
 * one of two layouts from the type argument. Clicking the group tree reloads the image view
 * through refreshPVIView. The three button actions set the result fields and hide the dialog,
 * after which the caller reads isCanceled, isForBGImage and the selection getters. The static
 * dialogBounds and selectedGID carry the dialog's bounds and last group from one instance to the
 * next.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PVIViewer extends JDialog {
  JButton btnImgNode = new JButton(new ImgNodeAction(this));
  JButton btnBGImg = new JButton(new BGImgAction(this));
  JButton btnCancel = new JButton(new CancelAction(this));
  JTextField txtName = new JTextField(20);

  PVIView pviv;
  GroupTree gt;
  ClientCore client;
  ResultSet rset;

  /**
   * Stays true unless selectImageCreation accepts a non-root group, so closing the window or
   * pressing cancel both report a cancel.
   */
  boolean canceled = true;
  boolean forBGImage = false;
  /**
   * Shared by all instances: the resize listener copies the whole bounds into it, and hide copies
   * the location, so the next dialog reopens at the same size and place.
   */
  static Rectangle dialogBounds = null;
  static int selectedGID = -1; // 選択したGID を保持しておいて、次に同じダイアログを開いたときにそのGID が選択されているようにするために使う

  /**
   * The two registration types show a thumbnail and a name field and disable selection in the
   * image view; only the two create types restore a previous group selection.
   */
  public static int PV_Regist = 3;
  public static int PV_RegistAndCreate = 1;
  public static int PV_SelectAndCreate = 2;

  public PVIViewer(ClientCore client, int type, String fileName) {
    this.client = client;
    setModal(true);
    JPanel cp = (JPanel)getContentPane();
    JPanel pnlCL = new JPanel(new BorderLayout());
    JPanel pnlCR = new JPanel(new BorderLayout(4, 0));
    FPanel pnlC = new FPanel(4,4,4,4, new GridLayout(1, 2, 4, 0));
    FPanel pnlBtns = new FPanel(4,4,4,4, new FlowLayout(FlowLayout.RIGHT));
    cp.setLayout(new BorderLayout());
    pnlBtns.add(btnImgNode, null);
    pnlBtns.add(btnBGImg, null);
    pnlBtns.add(btnCancel, null);
    cp.add(pnlBtns, BorderLayout.SOUTH);
    pviv = new PVIView();
    gt = new GroupTree();
    gt.addGroups(client.getGroups(0));
    gt.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e) {refreshPVIView();}});
    JLabel lblGt, lblPviv;
    if (type == PV_RegistAndCreate  ||  type == PV_Regist) {
      setTitle("画像を登録するグループの選択");
      lblGt = new JLabel("登録するグループ");
      lblPviv = new JLabel("既に登録されている画像");
      JLabel lblPv, lblName;
      lblPv = new JLabel("登録する画像");
      lblName = new JLabel("画像の名前を付けて下さい");
      FPanel pnlCRT = new FPanel(new BorderLayout());
      FPanel pnlCRB = new FPanel(new BorderLayout());
      FPanel pnlPv = new FPanel(new FlowLayout(FlowLayout.LEFT));
      FPanel pnlPvName = new FPanel(new GridLayout(2, 1));
      pnlPv.setPreferredSize(new Dimension(96, 96));
      txtName.setText(KDUtil.extractFileName(fileName));
      pnlCRT.add(lblPv, BorderLayout.NORTH);
      pnlCRT.add(pnlPv, BorderLayout.CENTER);
      pnlPvName.add(lblName);
      pnlPvName.add(txtName);
      pnlPv.add(new JLabel(PVIView.getThumbnail(fileName, 80, 80, this)));
      pnlPv.add(Box.createHorizontalStrut(4));
      pnlPv.add(pnlPvName);
      pnlCRB.add(lblPviv, BorderLayout.NORTH);
      pnlCRB.add(pviv, BorderLayout.CENTER);
      pnlCR.add(pnlCRT, BorderLayout.NORTH);
      pnlCR.add(pnlCRB, BorderLayout.CENTER);
      pviv.setEnableSelection(false);
    } else {
      setTitle("貼り付ける画像の選択");
      lblGt = new JLabel("グループ");
      lblPviv = new JLabel("画像");
      pnlCR.add(lblPviv, BorderLayout.NORTH);
      pnlCR.add(pviv, BorderLayout.CENTER);
    }
    pnlCL.add(lblGt, BorderLayout.NORTH);
    pnlCL.add(gt, BorderLayout.CENTER);
    pnlC.add(pnlCL);
    pnlC.add(pnlCR);
    cp.add(pnlC, BorderLayout.CENTER);
    // Writes into the shared rectangle in place rather than replacing it, so a later dialog sees
    // the last size.
    addComponentListener(new java.awt.event.ComponentAdapter() {
        public void componentResized(ComponentEvent e) { dialogBounds.setBounds(e.getComponent().getBounds()); }});
    // An x of -1 marks bounds that have never been placed, which sends the dialog to KDUtil.center
    // on its first opening.
    if (dialogBounds == null) dialogBounds = new Rectangle(-1, -1, PVIView.pvWidth*8, PVIView.pvHeight*5);
    setSize(dialogBounds.getSize());
    validate();
    // Called after validate so the image view lays out its entries with its final size.
    pviv.arrangePVFs();
    if (type == PV_RegistAndCreate  ||  type == PV_SelectAndCreate) {
      // A group remembered from a previous dialog wins over the client's current GID; a negative
      // value in either means there is nothing to select.
      if (selectedGID > -1) {
        gt.setSelected(selectedGID);
        refreshPVIView();
      } else {
        if (client.GID > -1) {
          gt.setSelected(client.GID);
          System.out.println("PVIViewer.selectedGID=" + client.GID);
          refreshPVIView();
        }
      }
    }
    if (dialogBounds.getX() < 0) KDUtil.center(this); else setBounds(dialogBounds);
  }
  /**
   * Starts from the three-argument layout, then forces the given group, relabels the node button
   * and hides the background button, so only one way of confirming remains.
   */
  public PVIViewer(ClientCore client, int type, String fileName, int GID) {
    this(client, type, fileName);
    gt.setSelected(GID);
    refreshPVIView();
    btnImgNode.setText("登録");
    btnBGImg.setVisible(false);
  }

  /**
   * Rebuilds the image view from the client's images for the selected group. A negative GID
   * returns early and leaves the previous images on screen.
   */
  void refreshPVIView() {
    int GID = gt.getSelectedGID();
    System.out.println("refreshPVIView: " + GID);
    if (GID < 0) return;
    gt.getGroupNode(GID);
    pviv.removeAllPVImages();
    Vector pvs = client.getPVImages(GID);
    for (int i = 0; i < pvs.size(); i++) pviv.addPVImage((PVImage)pvs.get(i));
    pviv.arrangePVFs();
  }

  public boolean isCanceled() { return canceled; }
  public boolean isForBGImage() { return forBGImage; }
  public String getSelectedName() { return txtName.getText(); }
  public int getSelectedGID() { return gt.getSelectedGID(); }
  /**
   * Returns -1 when no image is selected, as after a cancel.
   */
  public int getSelectedIID() {
    PVImage selected = pviv.getSelectedPVI();
    if (selected == null) System.out.println("PVIViewer.getSelectedIID() null"); else System.out.println("PVIViewer.getSelectedIID() [" + selected.IID + "]" + selected.name);
    if (selected == null) return -1; else return selected.IID;
  }
  /**
   * Saves the location and the selected group into the statics before hiding; hiding ends the
   * modal wait of the code that opened the dialog.
   */
  public void hide() {
    dialogBounds.setLocation(getX(), getY());
    selectedGID = gt.getSelectedGID();
    super.hide();
  }
  /**
   * A root selection keeps the dialog open and canceled unchanged.
   */
  public void selectImageCreation() {
    if (gt.isRootSelected()) KDUtil.showConfirmOK(this, "ルートが選択されています。\nいずれかのグループを選択して下さい。");
    else { canceled = false; hide(); }
  }

  static class ImgNodeAction extends AbstractAction {
    private final PVIViewer viewer;

    ImgNodeAction(PVIViewer viewer) {
      this.viewer = viewer;
      this.putValue(NAME, "画像ノードを作る");
    }

    public void actionPerformed(ActionEvent e) {
      viewer.forBGImage = false;
      viewer.selectImageCreation();
    }
  }

  static class BGImgAction extends AbstractAction {
    private final PVIViewer viewer;

    BGImgAction(PVIViewer viewer) {
      this.viewer = viewer;
      this.putValue(NAME, "背景に貼り付ける");
    }

    public void actionPerformed(ActionEvent e) {
      viewer.forBGImage = true;
      viewer.selectImageCreation();
    }
  }

  static class CancelAction extends AbstractAction {
    private final PVIViewer viewer;

    CancelAction(PVIViewer viewer) {
      this.viewer = viewer;
      this.putValue(NAME, "やめる");
    }

    /**
     * Passes null to the view's selection, and canceled is never set here, so it keeps the true it
     * was built with.
     */
    public void actionPerformed(ActionEvent e) {
      viewer.pviv.setSelected(null);
      viewer.hide();
    }
  }
}
