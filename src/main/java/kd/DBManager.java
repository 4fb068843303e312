/*
 * Builds the administration window that registers, edits and removes groups, users, sheets and
 * images on the server. The constructor loads the group tree through ClientCore and wires twelve
 * button listeners, each of which only forwards to one action method; a click on the tree reloads
 * the user list, sheet list and image view for the selected GID. Most actions collect input in the
 * modal InfoDialog and send a dbGroup, dbUser, dbSheet or dbImage request through call(), which
 * always puts the caller's UID first as AUID. On success the tree or list is updated, otherwise a
 * refusal message is shown. The add, edit and remove requests share one method name each and
 * differ only in the number, order and types of their arguments.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.im.InputContext;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import org.apache.soap.rpc.Parameter;

/**
 * データベース管理ツール.<br>
 * グループ・ユーザ・シート・画像を登録、編集、削除する。
 * iniファイルでDBAdmin=onのとき、またはサーバ上で実行したときはrootとして、
 * それ以外はadminauthに登録されたユーザとしてログインする。
 */
public class DBManager extends JFrame
{
  /**
   * Server connection, created in the constructor and used for every lookup, for the UID sent as
   * AUID and for image registration.
   */
  ClientCore cc;
  /**
   * Group tree on the left; its selected GID decides which group the three tabs show and where new
   * items go.
   */
  GroupTree gt = new GroupTree();
  JList lstUsers = new JList();
  JList lstSheets = new JList();
  PVIView pviv = new PVIView();

  public DBManager()
  {
    setTitle(KDS.SystemName + " [DB管理]");
    setIconImage(KDUtil.kdIcon.getImage());
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

    // ClientCore must exist before getGroups below and before any action, since all server traffic
    // goes through it.
    cc = new ClientCore(this);

    // Top-level groups are requested with 0 as the parent GID, the same parent actionAddGroup uses
    // for top-level additions.
    gt.addGroups(cc.getGroups(0));
    // Starting on the root means item actions refuse with a message until a real group is chosen,
    // because getSelectedGroup rejects the root.
    gt.setRootSelected();
    // Mouse clicks on the tree, not selection events, trigger the reload of all three tabs.
    gt.addMouseListener(new GroupTreeMouseAdapter(this));

    JPanel pnlGroups = new JPanel(new BorderLayout());
    pnlGroups.add(new JLabel("グループ"), BorderLayout.NORTH);
    pnlGroups.add(gt, BorderLayout.CENTER);
    // The group panel and each tab get the same add, edit and remove row, built by buttons() in
    // that fixed order.
    pnlGroups.add(buttons(new AddGroupListener(this), new EditGroupListener(this), new RemoveGroupListener(this)), BorderLayout.SOUTH);
    pnlGroups.setPreferredSize(new Dimension(260, 400));

    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab("ユーザ", panel(new JScrollPane(lstUsers),
      buttons(new AddUserListener(this), new EditUserListener(this), new RemoveUserListener(this))));
    tabs.addTab("シート", panel(new JScrollPane(lstSheets),
      buttons(new AddSheetListener(this), new EditSheetListener(this), new RemoveSheetListener(this))));
    tabs.addTab("画像", panel(pviv,
      buttons(new AddImageListener(this), new EditImageListener(this), new RemoveImageListener(this))));

    JPanel cp = (JPanel)getContentPane();
    cp.setLayout(new BorderLayout(8, 8));
    cp.add(pnlGroups, BorderLayout.WEST);
    cp.add(tabs, BorderLayout.CENTER);

    setSize(760, 520);
    KDUtil.center(this);
    // The frame shows itself here, so constructing it is enough to open the tool.
    setVisible(true);
  }

  private JPanel buttons(ActionListener add, ActionListener edit, ActionListener remove)
  {
    // Captions and listeners are matched by index, so the first listener is always the add button,
    // the second edit and the third remove.
    JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    String[] captions = {"追加", "編集", "削除"};
    ActionListener[] als = {add, edit, remove};
    for (int i = 0; i < 3; i++) {
      JButton b = new JButton(captions[i]);
      b.addActionListener(als[i]);
      p.add(b);
    }
    return p;
  }

  private JPanel panel(java.awt.Component center, JPanel south)
  {
    JPanel p = new JPanel(new BorderLayout());
    p.add(center, BorderLayout.CENTER);
    p.add(south, BorderLayout.SOUTH);
    return p;
  }

  //--------------------------------------------------------------------------
  // 一覧の更新
  void refreshUserList(int GID)
  {
    // Rebuilds the user list for one group; a GID of 0 or less just clears it. Each record is a
    // tab-separated string, and a tab and a dot are appended before splitting because String.split
    // drops trailing empty strings; this keeps every real field at a fixed index. Example:
    // "5\tbob\tpw\t255" becomes [5, bob, pw, 255, .]. The first and fourth fields are parsed as
    // integers, the second and third passed as strings.
    Vector v = new Vector();
    if (GID > 0) {
      String[] users = cc.getUsers(GID);
      for (int i = 0; i < users.length; i++) {
        String[] ss = (users[i] + PS + ".").split(PS);
        v.add(new User(Integer.parseInt(ss[0]), GID, ss[1], ss[2], Integer.parseInt(ss[3])));
      }
    }
    lstUsers.setListData(v);
  }

  /**
   * Each server string is parsed by SheetInfo and stamped with the GID it was fetched for, which
   * the sheet edit and remove actions later use to reload the right list.
   */
  void refreshSheetList(int GID)
  {
    Vector v = new Vector();
    if (GID > 0) {
      String[] sheets = cc.getSheets(GID);
      for (int i = 0; i < sheets.length; i++) {
        SheetInfo si = new SheetInfo(sheets[i]);
        si.GID = GID;
        v.add(si);
      }
    }
    lstSheets.setListData(v);
  }

  /**
   * The view is always emptied first and refilled only for a positive GID; arrangePVFs runs in
   * both cases to lay out what remains.
   */
  void refreshPVIView(int GID)
  {
    pviv.removeAllPVImages();
    if (GID > 0) {
      Vector pvs = cc.getPVImages(GID);
      for (int i = 0; i < pvs.size(); i++) pviv.addPVImage((PVImage)pvs.get(i));
    }
    pviv.arrangePVFs();
  }

  //--------------------------------------------------------------------------
  // サーバの呼び出し
  static final String PS = "\t";

  /**
   * Integer and Boolean values are declared with their primitive types, so they reach the server
   * as int and boolean; any other value is declared with its own runtime class.
   */
  private Parameter param(String name, Object value)
  {
    Class c = (value instanceof Integer) ? Integer.TYPE
      : (value instanceof Boolean) ? Boolean.TYPE : value.getClass();
    return new Parameter(name, c, value, null);
  }

  /**
   * Slot 0 is always AUID carrying cc.UID, followed by the given values named p0, p1 and so on.
   * Example: values {7, "A"} give three parameters: AUID, p0 = 7 and p1 = "A".
   */
  private Object call(String method, Object[] values)
  {
    Parameter[] params = new Parameter[values.length + 1];
    params[0] = param("AUID", Integer.valueOf(cc.UID));
    for (int i = 0; i < values.length; i++) params[i + 1] = param("p" + i, values[i]);
    return cc.callServerMethod(method, params);
  }

  /**
   * A null reply becomes -1, so callers that accept only positive IDs also treat a failed call as
   * failure; any other reply is parsed from its string form.
   */
  private int callInt(String method, Object[] values)
  {
    Object ret = call(method, values);
    return (ret == null) ? -1 : Integer.parseInt(ret.toString());
  }

  /**
   * A null reply counts as false; otherwise the reply's text must read true, with case ignored by
   * Boolean.valueOf.
   */
  private boolean callBoolean(String method, Object[] values)
  {
    Object ret = call(method, values);
    return (ret != null) && Boolean.valueOf(ret.toString()).booleanValue();
  }

  /**
   * Every failure and missing-selection message of the tool goes through this one dialog.
   */
  private void refused(String message)
  {
    KDUtil.showConfirmOK(this, message);
  }

  /**
   * グループが選ばれていればそのGID、ルートや未選択なら知らせて-1
   */
  private int getSelectedGroup()
  {
    if (gt.isRootSelected()) {
      refused("グループを選択して下さい。");
      return -1;
    }
    return gt.getSelectedGID();
  }

  //--------------------------------------------------------------------------
  // グループ
  void actionAddGroup()
  {
    // getSelectedGID is used directly here, so the root is allowed; a negative value becomes 0,
    // the parent used to load the top level.
    int parentGID = gt.getSelectedGID();
    if (parentGID < 0) parentGID = 0;
    InfoDialog d = new InfoDialog("グループの追加", InfoDialog.GROUP);
    if (!d.ask()) return;
    // The add form of dbGroup is parent GID then name, and the reply is the new GID; a positive
    // GID is inserted into the tree without reloading it.
    int GID = callInt("dbGroup", new Object[] {Integer.valueOf(parentGID), d.getItemName()});
    if (GID > 0) gt.addGroup(GID, parentGID, d.getItemName());
    else refused("グループを追加できませんでした。");
  }

  void actionEditGroup()
  {
    int GID = getSelectedGroup();
    if (GID < 0) return;
    InfoDialog d = new InfoDialog("グループの編集", InfoDialog.GROUP);
    // The dialog is prefilled with the tree node's display text as the current name.
    d.txtName.setText(gt.getSelectedGroupNode().toString());
    if (!d.ask()) return;
    // The edit form puts the name first and the GID last, the reverse of the add form.
    if (callBoolean("dbGroup", new Object[] {d.getItemName(), Integer.valueOf(GID)})) gt.updateGroup(GID, d.getItemName());
    else refused("グループを変更できませんでした。");
  }

  void actionRemoveGroup()
  {
    int GID = getSelectedGroup();
    if (GID < 0) return;
    if (KDUtil.showConfirmYesNo(this, "選択されたグループを削除しますか？") != KDUtil.YES_OPTION) return;
    // Removal passes the GID with Boolean.FALSE. After success the root is reselected, so no later
    // action works on the removed node's GID.
    if (callBoolean("dbGroup", new Object[] {Integer.valueOf(GID), Boolean.FALSE})) {
      gt.removeGroup(GID);
      gt.setRootSelected();
    } else {
      refused("グループを削除できませんでした。\tグループの中にグループ・ユーザ・シート・画像が残っていないか確かめて下さい。");
    }
  }

  //--------------------------------------------------------------------------
  // ユーザ
  private User getSelectedUser()
  {
    // Returns null after showing a message when nothing is selected; callers simply return on
    // null.
    User u = (User)lstUsers.getSelectedValue();
    if (u == null) refused("ユーザを選択して下さい。");
    return u;
  }

  void actionAddUser()
  {
    int GID = getSelectedGroup();
    if (GID < 0) return;
    InfoDialog d = new InfoDialog("ユーザの追加", InfoDialog.USER);
    if (!d.ask()) return;
    // The chosen colour travels as the packed ARGB int from Color.getRGB.
    int UID = callInt("dbUser", new Object[] {Integer.valueOf(GID), d.getItemName(), d.getPassword(),
      Integer.valueOf(d.color.getRGB())});
    // New users are not added locally; the list is reloaded from the server so the entry carries
    // the server's fields.
    if (UID > 0) refreshUserList(GID);
    else refused("ユーザを追加できませんでした。");
  }

  void actionEditUser()
  {
    User u = getSelectedUser();
    if (u == null) return;
    InfoDialog d = new InfoDialog("ユーザの編集", InfoDialog.USER);
    d.txtName.setText(u.name);
    // The stored password is put into the password field, so leaving it untouched sends the same
    // password back.
    d.txtPassword.setText(u.password);
    d.setColor(u.color);
    if (!d.ask()) return;
    // The list reloaded afterwards is the one for the tree's current selection.
    if (callBoolean("dbUser", new Object[] {d.getItemName(), d.getPassword(), Integer.valueOf(d.color.getRGB()),
        Integer.valueOf(u.UID)})) refreshUserList(gt.getSelectedGID());
    else refused("ユーザを変更できませんでした。");
  }

  void actionRemoveUser()
  {
    User u = getSelectedUser();
    if (u == null) return;
    if (KDUtil.showConfirmYesNo(this, "ユーザ [" + u.name + "] を削除しますか？") != KDUtil.YES_OPTION) return;
    // Like the other removals, the user's ID is paired with Boolean.FALSE.
    if (callBoolean("dbUser", new Object[] {Integer.valueOf(u.UID), Boolean.FALSE})) refreshUserList(gt.getSelectedGID());
    else refused("ユーザを削除できませんでした。");
  }

  //--------------------------------------------------------------------------
  // シート
  private SheetInfo getSelectedSheet()
  {
    SheetInfo si = (SheetInfo)lstSheets.getSelectedValue();
    if (si == null) refused("シートを選択して下さい。");
    return si;
  }

  void actionAddSheet()
  {
    int GID = getSelectedGroup();
    if (GID < 0) return;
    InfoDialog d = new InfoDialog("シートの追加", InfoDialog.SHEET);
    // A new sheet starts from a default SheetInfo named untitled with -1 as its SID; setSheetInfo
    // copies its numbers into the four number boxes.
    d.setSheetInfo(new SheetInfo(-1, GID, "untitled", 800, 600, 20, 20));
    if (!d.ask()) return;
    // Unparsable numbers arrive here as -1 from getInt and are sent as given; only a positive SID
    // counts as success.
    int SID = callInt("dbSheet", new Object[] {Integer.valueOf(GID), d.getItemName(), Integer.valueOf(d.getInt(d.txtWidth)),
      Integer.valueOf(d.getInt(d.txtHeight)), Integer.valueOf(d.getInt(d.txtGridWidth)), Integer.valueOf(d.getInt(d.txtFontSize))});
    if (SID > 0) refreshSheetList(GID);
    else refused("シートを追加できませんでした。");
  }

  void actionEditSheet()
  {
    SheetInfo si = getSelectedSheet();
    if (si == null) return;
    InfoDialog d = new InfoDialog("シートの編集", InfoDialog.SHEET);
    d.setSheetInfo(si);
    if (!d.ask()) return;
    // The edit form lists the name and the four numbers first and the sheet's SID last.
    if (callBoolean("dbSheet", new Object[] {d.getItemName(), Integer.valueOf(d.getInt(d.txtWidth)), Integer.valueOf(d.getInt(d.txtHeight)),
        Integer.valueOf(d.getInt(d.txtGridWidth)), Integer.valueOf(d.getInt(d.txtFontSize)), Integer.valueOf(si.SID)}))
      refreshSheetList(si.GID);
    else refused("シートを変更できませんでした。");
  }

  void actionRemoveSheet()
  {
    SheetInfo si = getSelectedSheet();
    if (si == null) return;
    if (KDUtil.showConfirmYesNo(this, "シート [" + si.name + "] を削除しますか？") != KDUtil.YES_OPTION) return;
    if (callBoolean("dbSheet", new Object[] {Integer.valueOf(si.SID), Boolean.FALSE})) refreshSheetList(si.GID);
    else refused("シートを削除できませんでした。");
  }

  //--------------------------------------------------------------------------
  // 画像
  private PVImage getSelectedImage()
  {
    PVImage pvi = pviv.getSelectedPVI();
    if (pvi == null) refused("画像を選択して下さい。");
    return pvi;
  }

  void actionAddImage()
  {
    int GID = getSelectedGroup();
    if (GID < 0) return;
    // An empty file name from the dialog means nothing was chosen, and the action ends.
    ImageFileDialog ifd = new ImageFileDialog(false);
    ifd.setVisible(true);
    String fileName = ifd.getSelectedFileName();
    ifd.dispose();
    if (fileName.equals("")) return;
    // Registration goes through ClientCore rather than call(). A null result ends silently, while
    // a first element of 0 or less is reported as failure.
    int[] r = cc.registImage(new File(fileName), GID);
    if (r == null) return;
    if (r[0] > 0) refreshPVIView(gt.getSelectedGID());
    else refused("画像を登録できませんでした。");
  }

  void actionEditImage()
  {
    PVImage pvi = getSelectedImage();
    if (pvi == null) return;
    // The group form is reused because renaming an image needs only the name field.
    InfoDialog d = new InfoDialog("画像の名前の変更", InfoDialog.GROUP);
    d.txtName.setText(pvi.name);
    if (!d.ask()) return;
    // After the server accepts the name, the PVImage, the view's label and ClientCore's cached
    // entry are all updated, so no reload is needed.
    if (callBoolean("dbImage", new Object[] {d.getItemName(), Integer.valueOf(pvi.IID)})) {
      pvi.name = d.getItemName();
      pviv.setPVImageName(pvi);
      cc.setCachePVImageName(pvi);
    } else {
      refused("画像の名前を変更できませんでした。");
    }
  }

  void actionRemoveImage()
  {
    PVImage pvi = getSelectedImage();
    if (pvi == null) return;
    if (KDUtil.showConfirmYesNo(this, "画像 [" + pvi.name + "] を削除しますか？") != KDUtil.YES_OPTION) return;
    // The view reloaded is the image's own group, taken from the PVImage.
    if (callBoolean("dbImage", new Object[] {Integer.valueOf(pvi.IID), Boolean.FALSE})) refreshPVIView(pvi.GID);
    else refused("画像を削除できませんでした。");
  }

  //--------------------------------------------------------------------------
  /**
   * 追加・編集する項目を入力するダイアログ
   */
  class InfoDialog extends JDialog
  {
    /**
     * The kind chooses the extra rows: GROUP shows only the name, USER adds password and colour,
     * SHEET adds four number fields.
     */
    static final int GROUP = 0;
    static final int USER = 1;
    static final int SHEET = 2;

    /**
     * -1 means no OK; OKListener sets it to 0 before hiding the dialog.
     */
    int response = -1;
    JTextField txtName = new JTextField(16);
    JPasswordField txtPassword = new JPasswordField(16);
    JButton btnColor = new JButton("  ");
    /**
     * Starts white and changes only through setColor, which also paints the colour button.
     */
    Color color = Color.white;
    JTextField txtWidth = new JTextField(6);
    JTextField txtHeight = new JTextField(6);
    JTextField txtGridWidth = new JTextField(6);
    JTextField txtFontSize = new JTextField(6);

    InfoDialog(String title, int kind)
    {
      // Modal, so setVisible(true) in ask() blocks until OK or Cancel hides the dialog.
      super(DBManager.this, title, true);
      JPanel pnlItems = new JPanel(new GridLayout(0, 2, 4, 4));
      // Only the name field turns the input method on when focused; the password and number fields
      // turn it off.
      addItem(pnlItems, "名前", txtName, true);
      if (kind == USER) {
        addItem(pnlItems, "パスワード", txtPassword, false);
        pnlItems.add(new JLabel("色"));
        pnlItems.add(btnColor);
        // A cancelled colour chooser returns null and leaves the colour unchanged.
        btnColor.addActionListener(e -> {
          Color c = JColorChooser.showDialog(this, "色", color);
          if (c != null) setColor(c);
        });
        setColor(color);
      } else if (kind == SHEET) {
        addItem(pnlItems, "幅", txtWidth, false);
        addItem(pnlItems, "高さ", txtHeight, false);
        addItem(pnlItems, "グリッドの幅", txtGridWidth, false);
        addItem(pnlItems, "文字の大きさ", txtFontSize, false);
      }
      JButton btnOK = new JButton("OK");
      JButton btnCancel = new JButton("キャンセル");
      btnOK.addActionListener(new OKListener(this));
      btnCancel.addActionListener(new CancelListener(this));
      JPanel pnlBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      pnlBtns.add(btnOK);
      pnlBtns.add(btnCancel);
      // Enter triggers OK.
      getRootPane().setDefaultButton(btnOK);
      JPanel cp = (JPanel)getContentPane();
      cp.setLayout(new BorderLayout(8, 8));
      cp.add(pnlItems, BorderLayout.CENTER);
      cp.add(pnlBtns, BorderLayout.SOUTH);
      pack();
      setLocationRelativeTo(DBManager.this);
    }

    private void addItem(JPanel p, String caption, JTextComponent c, boolean ime)
    {
      p.add(new JLabel(caption));
      p.add(c);
      c.addFocusListener(new IMEFocusListener(this, c, ime));
    }

    /**
     * 入力メソッド（IME）をオン・オフする
     */
    void setIME(JTextComponent c, boolean on)
    {
      // Components without an input context are skipped, and a platform that cannot switch
      // composition throws UnsupportedOperationException, which is ignored so the dialog still
      // works.
      InputContext ic = c.getInputContext();
      if (ic == null) return;
      try {
        ic.setCompositionEnabled(on);
      } catch (UnsupportedOperationException e) {
      }
    }

    void setColor(Color c)
    {
      color = c;
      btnColor.setBackground(c);
    }

    void setSheetInfo(SheetInfo si)
    {
      txtName.setText(si.name);
      txtWidth.setText(Integer.toString(si.width));
      txtHeight.setText(Integer.toString(si.height));
      txtGridWidth.setText(Integer.toString(si.gridWidth));
      txtFontSize.setText(Integer.toString(si.fontSize));
    }

    /**
     * Names are trimmed, so an all-space name counts as empty in ask().
     */
    String getItemName() { return txtName.getText().trim(); }
    String getPassword() { return new String(txtPassword.getPassword()); }

    /**
     * Returns -1 for empty or non-numeric text such as "" or "12a"; surrounding spaces are trimmed
     * first.
     */
    int getInt(JTextField t)
    {
      try {
        return Integer.parseInt(t.getText().trim());
      } catch (NumberFormatException e) {
        return -1;
      }
    }

    /**
     * 表示してOKが押されたらtrue
     */
    boolean ask()
    {
      // response is reset before showing, so a dialog shown again after an OK does not report OK
      // again. The result is true only for OK with a non-empty trimmed name; OK with "  " gives
      // false.
      response = -1;
      setVisible(true);
      dispose();
      return response == 0 && getItemName().length() > 0;
    }
  }

  //--------------------------------------------------------------------------
  // リスナ
  /**
   * Listener that only delegates to the manager's add-group action.
   */
  static class AddGroupListener implements ActionListener {
    private final DBManager dbManager;

    AddGroupListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionAddGroup();
    }
  }

  /**
   * Listener that only delegates to the manager's edit-group action.
   */
  static class EditGroupListener implements ActionListener {
    private final DBManager dbManager;

    EditGroupListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionEditGroup();
    }
  }

  /**
   * Listener that only delegates to the manager's remove-group action.
   */
  static class RemoveGroupListener implements ActionListener {
    private final DBManager dbManager;

    RemoveGroupListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionRemoveGroup();
    }
  }

  /**
   * Listener that only delegates to the manager's add-user action.
   */
  static class AddUserListener implements ActionListener {
    private final DBManager dbManager;

    AddUserListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionAddUser();
    }
  }

  /**
   * Listener that only delegates to the manager's edit-user action.
   */
  static class EditUserListener implements ActionListener {
    private final DBManager dbManager;

    EditUserListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionEditUser();
    }
  }

  /**
   * Listener that only delegates to the manager's remove-user action.
   */
  static class RemoveUserListener implements ActionListener {
    private final DBManager dbManager;

    RemoveUserListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionRemoveUser();
    }
  }

  /**
   * Listener that only delegates to the manager's add-sheet action.
   */
  static class AddSheetListener implements ActionListener {
    private final DBManager dbManager;

    AddSheetListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionAddSheet();
    }
  }

  /**
   * Listener that only delegates to the manager's edit-sheet action.
   */
  static class EditSheetListener implements ActionListener {
    private final DBManager dbManager;

    EditSheetListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionEditSheet();
    }
  }

  /**
   * Listener that only delegates to the manager's remove-sheet action.
   */
  static class RemoveSheetListener implements ActionListener {
    private final DBManager dbManager;

    RemoveSheetListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionRemoveSheet();
    }
  }

  /**
   * Listener that only delegates to the manager's add-image action.
   */
  static class AddImageListener implements ActionListener {
    private final DBManager dbManager;

    AddImageListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionAddImage();
    }
  }

  /**
   * Listener that only delegates to the manager's edit-image action.
   */
  static class EditImageListener implements ActionListener {
    private final DBManager dbManager;

    EditImageListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionEditImage();
    }
  }

  /**
   * Listener that only delegates to the manager's remove-image action.
   */
  static class RemoveImageListener implements ActionListener {
    private final DBManager dbManager;

    RemoveImageListener(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void actionPerformed(ActionEvent e) {
      dbManager.actionRemoveImage();
    }
  }

  /**
   * Reloads all three tabs for the tree's selection on every click, including clicks that do not
   * change the selection.
   */
  static class GroupTreeMouseAdapter extends MouseAdapter {
    private final DBManager dbManager;

    GroupTreeMouseAdapter(DBManager dbManager) {
      this.dbManager = dbManager;
    }

    public void mouseClicked(MouseEvent e) {
      // The selected GID is read once, so all three refreshes use the same value.
      int GID = dbManager.gt.getSelectedGID();
      dbManager.refreshUserList(GID);
      dbManager.refreshSheetList(GID);
      dbManager.refreshPVIView(GID);
    }
  }

  /**
   * Sets the component's IME state to on while focused and to the opposite value when focus leaves.
   */
  static class IMEFocusListener implements FocusListener {
    private final JTextComponent component;
    private final boolean on;
    private final DBManager.InfoDialog infoDialog;

    IMEFocusListener(DBManager.InfoDialog infoDialog, JTextComponent component, boolean on) {
      this.infoDialog = infoDialog;
      this.component = component;
      this.on = on;
    }

    public void focusGained(FocusEvent e) {
      infoDialog.setIME(component, on);
    }

    public void focusLost(FocusEvent e) {
      infoDialog.setIME(component, !on);
    }
  }

  /**
   * Together with ask(), this handler forms the dialog's result: response 0 after hiding means OK.
   */
  static class OKListener implements ActionListener {
    private final DBManager.InfoDialog infoDialog;

    OKListener(DBManager.InfoDialog infoDialog) {
      this.infoDialog = infoDialog;
    }

    public void actionPerformed(ActionEvent e) {
      // Response is set before hiding, so code reading it after close sees 0.
      infoDialog.response = 0;
      infoDialog.setVisible(false);
    }
  }

  /**
   * Because ask() resets response to -1 before showing, Cancel and closing the window both make
   * ask() return false.
   */
  static class CancelListener implements ActionListener {
    private final DBManager.InfoDialog infoDialog;

    CancelListener(DBManager.InfoDialog infoDialog) {
      this.infoDialog = infoDialog;
    }

    public void actionPerformed(ActionEvent e) {
      // Hides without touching response, so it keeps its earlier value.
      infoDialog.setVisible(false);
    }
  }

  public static void main(String[] args)
  {
    // KDUtil is instantiated before the frame, whose constructor reads KDUtil.kdIcon and calls
    // KDUtil.center.
    new KDUtil();
    new DBManager();
  }
}
