/*
 * Implements a shared sheet of nodes, image nodes, groups, links and link words, each a child
 * component stored in fobjects under its OID. Local mouse and keyboard actions mostly do not
 * change the model: send() turns them into tab-separated OID, operation and parameter strings for
 * ClientPanel, and the sheet changes when the command comes back through reflectCommand. There
 * getPrevParams captures the values about to be replaced, applyCommand makes the change, and both
 * are appended to doneCommands and prevParams for replay. Selecting an object locks it for the
 * user, shown as a coloured frame, and ResizeHandles are rebuilt from the selection. Copy and
 * paste travel as one compact string that expandPaste turns back into ordinary create and edit
 * commands.
 */
package kd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * 共同作業用のシート（キャンバス）.<br>
 * ユーザの操作はコマンドとしてClientPanelに渡し、サーバから戻ったコマンドを
 * reflectCommandで反映する。反映したコマンドは再生用に記録する。
 * @see KDAction
 */
public class FNodeSheet extends JPanel
{
  //オブジェクトの種類（OIDの接頭辞、作成オペレーションと同じ）
  public static final String FOT_FNode = "n";
  public static final String FOT_FGroup = "g";
  public static final String FOT_FLink = "l";
  public static final String FOT_FLWord = "w";
  //全オブジェクトを表すOID
  public static final String OID_All = "*";

  //作業モード
  public static final int WM_Edit = 0;
  public static final int WM_Link = 1;

  //作成者・ロックしたユーザの名前の表示方法
  public static final int DNM_None = 0;
  public static final int DNM_OnSheet = 1;
  public static final int DNM_OnToolTip = 2;
  public static final int DNM_DispOID = 3;

  //リンクの太さ
  public static final int ArrowWidthMax = 10;
  /**
   * setArrowWidth clamps every link width into this range.
   */
  public static final int ArrowWidthMin = 1;

  public static Color colorNodeBack = new Color(255, 255, 204);
  /**
   * Translucent black, used for the rubber-band line while a link is being dragged out.
   */
  public static Color colorShadow = new Color(0, 0, 0, 96);
  public static Color colorLink = Color.darkGray;
  /**
   * Group fill is translucent so the sheet background and grid show through.
   */
  public static Color colorGroupBack = new Color(204, 230, 255, 96);
  public static Color colorGrid = new Color(230, 230, 230);
  public static Color colorSelected = new Color(0, 0, 224);
  public static Color colorHighlight = new Color(255, 64, 0);
  public static BasicStroke bs1 = new BasicStroke(1);
  public static BasicStroke bs2 = new BasicStroke(2);
  /**
   * Dashed 1-pixel stroke, 4 pixels on and 4 off, for group outlines.
   */
  static BasicStroke bsGroup = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {4, 4}, 0);

  /**
   * Field separator of every command string; textChanged replaces tabs in captions so they cannot
   * split a command.
   */
  static final String PS = "\t";

  int UID = -1;
  int SID = -1;
  /**
   * initGridWidth keeps the width the sheet was created with; gridWidth is the one used for
   * snapping, sizes and drawing.
   */
  int initGridWidth = 20;
  int gridWidth = 20;
  int fontSize = 16;
  Font font;
  /**
   * Null for a sheet built with the no-argument constructor; send and several lookups then do
   * nothing.
   */
  ClientPanel client;
  FNSFrame parent;
  String groupName = "";
  String sheetName = "";

  /**
   * Erased objects are not removed; they stay here hidden with alive false, so their OIDs keep
   * resolving.
   */
  Hashtable fobjects = new Hashtable(); //OID -> FObject
  /**
   * Only this user's selection; other users' selections show as lockUID on the objects.
   */
  Vector selected = new Vector();       //自分が選択しているFObject
  FLink selectedFLink = null;
  /**
   * ResizeHandle components currently on the sheet, four per selected live object other than a
   * link.
   */
  Vector handles = new Vector();

  //再生用の記録
  boolean logging = true;
  /**
   * Each logged command and the KDCommand of values it replaced are appended together, so both
   * lists share one index per command.
   */
  StringDynamicArray doneCommands = new StringDynamicArray(100);
  Vector prevParams = new Vector();

  /**
   * Last positive CID seen by checkCID.
   */
  int lastCID = 0;
  int workMode = WM_Edit;
  int dispNameMethod = DNM_None;
  boolean dispOID = false;
  boolean showGrid = true;
  boolean adjustGrid = true;
  boolean doResizeInputBox = true;
  boolean initLWordVisible = true;
  /**
   * False suppresses every repaint request through the override below; setRepaintable(true)
   * repaints once to catch up.
   */
  boolean repaintable = true;

  //背景画像
  int bgIID = -1;
  /**
   * Background scale in percent; 0 hides the background even when an image is loaded.
   */
  int bgScale = 0;
  Image bgImage = null;
  /**
   * Shared by every sheet in the process and keyed by the IID as a string.
   */
  static Hashtable imageCache = new Hashtable(); //IID -> Image

  //自分のマウス
  int mouseX = 0, mouseY = 0, prevMouseX = 0, prevMouseY = 0;
  /**
   * The prev values are what was last reported, so getMouseStatus can skip unchanged states.
   */
  boolean mouseVisible = false, prevMouseVisible = false;

  //文字入力
  JTextArea inputBox = new JTextArea();
  /**
   * Non-null exactly while the in-place text editor is on the sheet.
   */
  FObject inputBoxTarget = null;

  //マウス操作
  Point pressPoint = null;
  Point lastPoint = null;
  /**
   * Set only once the pointer actually moves, so a plain click sends no Move commands.
   */
  boolean dragged = false;
  /**
   * Start node and current pointer position while a new link is dragged out in link mode.
   */
  FObject linkFrom = null;
  Point linkTo = null;

  public FNodeSheet()
  {
    // Null layout: every child is placed by its own setBounds, as the model requires.
    super(null);
    // Registration makes Swing ask getToolTipText for owner names.
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  public FNodeSheet(int UID, int SID, int width, int height, int gridWidth, int fontSize, ClientPanel client)
  {
    this();
    setProps(UID, SID, width, height, gridWidth, fontSize, client);
    addMouseListener(new FNodeSheetMouseAdapter(this));
    addMouseMotionListener(new FNodeSheetMouseMotionAdapter(this));
    inputBox.addKeyListener(new FNodeSheetKeyAdapter(this));
    inputBox.setLineWrap(true);
    // The input box uses the sheet font so its wrapping matches paintText.
    inputBox.setFont(font);
    inputBox.setBorder(javax.swing.BorderFactory.createLineBorder(colorSelected, 2));
    // Bound WHEN_FOCUSED, so Ctrl+A fires only while the sheet itself has focus, not while typing
    // in the input box.
    registerKeyboardAction(new FNodeSheetActionListener(this),
      KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK), WHEN_FOCUSED);
    // Needed so mPressed's requestFocusInWindow can take focus and the Ctrl+A binding can fire.
    setFocusable(true);
  }

  public void setProps(int UID, int SID, int width, int height, int gridWidth, int fontSize, ClientPanel client)
  {
    this.UID = UID;
    this.SID = SID;
    this.initGridWidth = gridWidth;
    this.gridWidth = gridWidth;
    this.fontSize = fontSize;
    this.client = client;
    // Only the family of the default font is used; the style is plain and the size is the sheet's
    // font size.
    font = new Font(KDUtil.getDefaultFont().getFontName(), Font.PLAIN, fontSize);
    setBackground(Color.white);
    setPreferredSize(new Dimension(width, height));
    setSize(width, height);
  }

  public void setName(String groupName, String sheetName)
  {
    this.groupName = groupName;
    this.sheetName = sheetName;
    // Calls the one-argument Component.setName with the combined title; this overload takes two
    // strings, so it does not recurse.
    setName(KDS.getSheetTitle(groupName, sheetName));
  }

  public void setParent(FNSFrame parent) { this.parent = parent; }
  public int getSID() { return SID; }
  public String getFileName() { return sheetName + "_" + KDUtil.getTimeFileName(); }

  public void setRepaintable(boolean r)
  {
    repaintable = r;
    if (r) repaint();
  }
  /**
   * Component.repaint() without arguments also ends in this method, so the one flag silences all
   * repaint requests.
   */
  public void repaint(long tm, int x, int y, int w, int h)
  {
    if (repaintable) super.repaint(tm, x, y, w, h);
  }

  //--------------------------------------------------------------------------
  // 設定
  public void setShowGrid(boolean b) { showGrid = b; repaint(); }
  public void setAdjustGrid(boolean b) { adjustGrid = b; }
  public void setDoResizeInputBox(boolean b) { doResizeInputBox = b; }
  public void setInitLWordVisible(boolean b) { initLWordVisible = b; }
  public void setShowMyMouseCursor(boolean b) { mouseVisible = b; }

  public void setDispNameMethod(int m)
  {
    // DNM_DispOID is a toggle kept apart from the name mode, so OIDs can be shown together with
    // owner names.
    if (m == DNM_DispOID) dispOID = !dispOID;
    else dispNameMethod = m;
    repaint();
  }

  public void setWorkMode(int m)
  {
    workMode = m;
    setCursor(m == WM_Link ? ClientPanel.CursorLink : ClientPanel.CursorDefault);
  }

  public int adjustGrid(int v)
  {
    // Rounds to the nearest grid multiple when snapping is on. Example at gridWidth 20: 29 gives
    // 20, while 30 and 31 give 40 since Math.round rounds halves up.
    if (!adjustGrid || gridWidth <= 0) return v;
    return Math.round((float)v / gridWidth) * gridWidth;
  }

  public Dimension getDefaultFObjectSize()
  {
    // Four by two grid cells, e.g. 80 by 40 at a grid of 20.
    return new Dimension(gridWidth * 4, gridWidth * 2);
  }

  //--------------------------------------------------------------------------
  // マウスの状態（他のユーザに送る）
  public void setMousePosition(Point p)
  {
    mouseX = p.x;
    mouseY = p.y;
  }

  public String getMouseStatus()
  {
    // Returns null while nothing changed since setPrevPoint, otherwise x, y and visibility joined
    // by tabs.
    if (mouseX == prevMouseX && mouseY == prevMouseY && mouseVisible == prevMouseVisible) return null;
    return mouseX + PS + mouseY + PS + KDAction.getBoolean(mouseVisible);
  }

  public void setPrevPoint()
  {
    prevMouseX = mouseX;
    prevMouseY = mouseY;
    prevMouseVisible = mouseVisible;
  }

  /**
   * 前回の正のCIDからの差を返す（欠落がなければ1）。0以下のCIDは無視して0を返す。
   */
  public int checkCID(int CID)
  {
    if (CID <= 0) return 0;
    // Example: lastCID 10 and CID 13 give 3, meaning 11 and 12 were not seen. lastCID is
    // overwritten even by a smaller CID, which yields a negative difference.
    int diff = CID - lastCID;
    lastCID = CID;
    return diff;
  }

  //--------------------------------------------------------------------------
  // コマンドの送信
  void send(String OID, String op, String params)
  {
    // Commands are only queued for the server together with the sheet's SID; nothing changes
    // locally until reflectCommand receives them back.
    if (client != null) client.addCommand(SID, OID + PS + op + PS + params);
  }

  public void createNode(int x, int y, int w, int h, int rgb)
  {
    // Creation commands are addressed to Sheet.OID_create; the OID slot of the reflected command
    // holds a number that applyCommand prefixes with the type letter.
    send(Sheet.OID_create, KDAction.CreateNode, x + PS + y + PS + w + PS + h + PS + rgb);
  }

  public void createImageNode(int x, int y, int IID)
  {
    // The node takes the image's pixel size; if the image cannot be loaded nothing is sent.
    Image img = getImage(IID);
    if (img == null) return;
    send(Sheet.OID_create, KDAction.CreateImageNode,
      x + PS + y + PS + img.getWidth(null) + PS + img.getHeight(null) + PS + IID);
  }

  public void dropImageFile(String fileName, Point p)
  {
    // The result is read as IID, width, height and a flag: flag 1 makes the image the background,
    // otherwise an image node is created at the drop point. A null result or a negative IID ends
    // silently.
    int[] r = client.registImage(new File(fileName), 0);
    if (r == null || r[0] < 0) return;
    if (r[3] == 1) setBGImage(r[0]);
    else send(Sheet.OID_create, KDAction.CreateImageNode, p.x + PS + p.y + PS + r[1] + PS + r[2] + PS + r[0]);
  }

  public void select(String OID, boolean b)
  {
    // OID_All first sends one deselect-all command; clearSelection then also sends a deselect for
    // each selected object.
    if (OID.equals(OID_All)) {
      send(OID, KDAction.Select, KDAction.False);
      clearSelection();
      return;
    }
    FObject fo = getFObject(OID);
    if (fo == null) return;
    // Selection is taken locally at once: it is refused when another user holds the lock or the
    // object is already selected, otherwise the object is locked with this UID before the command
    // goes out. Deselecting an object not in the list sends nothing.
    if (b) {
      if (fo.isLockedByOther() || selected.contains(fo)) return;
      selected.add(fo);
      fo.lockUID = Integer.toString(UID);
    } else {
      if (!selected.remove(fo)) return;
      fo.lockUID = null;
    }
    send(OID, KDAction.Select, KDAction.getBoolean(b));
    selectionChanged();
  }

  void clearSelection()
  {
    // Works on a copy because select(..., false) removes from the list being walked.
    Object[] os = selected.toArray();
    for (int i = 0; i < os.length; i++) select(((FObject)os[i]).OID, false);
    selected.clear();
    selectionChanged();
  }

  public void selectAllFObjects()
  {
    Object[] os = fobjects.values().toArray();
    for (int i = 0; i < os.length; i++) {
      FObject fo = (FObject)os[i];
      // Dead objects and link words are skipped, so select-all takes live nodes, groups and links.
      if (fo.alive && !(fo instanceof FLWord)) select(fo.OID, true);
    }
  }

  public void setColor(Color c)
  {
    // Only sends; colours change when each SetColor command is reflected.
    for (int i = 0; i < selected.size(); i++)
      send(((FObject)selected.get(i)).OID, KDAction.SetColor, Integer.toString(c.getRGB()));
  }

  /**
   * 選択されたオブジェクトを消す。ノードはそのリンクも、グループはそのメンバも消す。
   */
  public void erase()
  {
    // The input box is closed first so it is not left editing an object about to be erased.
    closeInputBox();
    Vector targets = new Vector();
    for (int i = 0; i < selected.size(); i++) {
      FObject fo = (FObject)selected.get(i);
      // A selected link word stands for its link, and a group brings its members. Example: erasing
      // a group of two linked nodes queues the link, the first node, the second node and the
      // group, in that order.
      if (fo instanceof FLWord) fo = ((FLWord)fo).link;
      if (fo instanceof FGroup) {
        for (int j = 0; j < ((FGroup)fo).members.size(); j++) addErased(targets, (FObject)((FGroup)fo).members.get(j));
      }
      addErased(targets, fo);
    }
    for (int i = 0; i < targets.size(); i++) send(((FObject)targets.get(i)).OID, KDAction.Erase, ".");
    clearSelection();
  }

  private void addErased(Vector targets, FObject fo)
  {
    // Skipping listed or dead objects prevents duplicates and stops the recursion through shared
    // links; a node's links are listed before the node.
    if (targets.contains(fo) || !fo.alive) return;
    if (fo instanceof FNode) {
      Vector links = getLinks((FNode)fo);
      for (int i = 0; i < links.size(); i++) addErased(targets, (FObject)links.get(i));
    }
    targets.add(fo);
  }

  public void createGroup()
  {
    Vector members = new Vector();
    Rectangle r = null;
    for (int i = 0; i < selected.size(); i++) {
      FObject fo = (FObject)selected.get(i);
      // Only nodes and groups define the bounds; links join afterwards when both their ends are
      // members.
      if (fo instanceof FNode || fo instanceof FGroup) {
        members.add(fo);
        r = (r == null) ? fo.getBounds() : r.union(fo.getBounds());
      }
    }
    // Nothing is sent when no node or group is selected.
    if (r == null) return;
    Object[] os = fobjects.values().toArray();
    for (int i = 0; i < os.length; i++) {
      if (os[i] instanceof FLink) {
        FLink fl = (FLink)os[i];
        if (fl.alive && members.contains(fl.from) && members.contains(fl.to)) members.add(fl);
      }
    }
    // The group rectangle is the members' union grown by half a grid on every side. Example: union
    // (100,100,80,40) at grid 20 gives (90,90,100,60). Member OIDs are joined with KDUtil.VS.
    int m = gridWidth / 2;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < members.size(); i++) {
      if (i > 0) sb.append(KDUtil.VS);
      sb.append(((FObject)members.get(i)).OID);
    }
    send(Sheet.OID_create, KDAction.CreateGroup,
      (r.x - m) + PS + (r.y - m) + PS + (r.width + m * 2) + PS + (r.height + m * 2) + PS + sb);
  }

  public void eraseGroup()
  {
    for (int i = 0; i < selected.size(); i++) {
      FObject fo = (FObject)selected.get(i);
      // Only the groups are erased; eraseFObject releases their members, which stay on the sheet.
      if (fo instanceof FGroup) send(fo.OID, KDAction.Erase, ".");
    }
  }

  public void setLWordVisible(String OID, boolean visible)
  {
    send(OID, KDAction.SetLWordVisible, KDAction.getBoolean(visible));
  }

  public void setLinkWidth(String OID, int width)
  {
    FObject fo = getFObject(OID);
    // Nothing is sent when the object is not a link or already has that width.
    if (fo instanceof FLink && ((FLink)fo).arrowWidth != width)
      send(OID, KDAction.SetLinkWidth, Integer.toString(width));
  }

  public void setHighlight(String OID, int level)
  {
    send(OID, KDAction.Highlight, Integer.toString(level));
  }

  public void setBGImage(int IID)
  {
    // Background changes address the whole sheet; a new image starts at 100 percent.
    send(OID_All, KDAction.SetBGImage, KDAction.BGImageUpdate + PS + IID + PS + 100);
  }
  public void setBGImageScale(int scale)
  {
    send(OID_All, KDAction.SetBGImage, KDAction.BGImageResize + PS + scale);
  }
  public void setBGImage()
  {
    // The erase form carries no IID; applying it clears the image and sets the scale to 0.
    send(OID_All, KDAction.SetBGImage, KDAction.BGImageErase);
  }
  public int getBGScale() { return bgScale; }

  public void textChanged(FObject fo, String text)
  {
    // Tabs become spaces because a tab would split the command string. The caption is set locally
    // at once and sent; the reflected EditCaption records it again as ltext.
    text = text.replace('\t', ' ');
    fo.setText(text);
    send(fo.OID, KDAction.EditCaption, text);
    // Image nodes never grow. Width grows toward the unwrapped text width, rounded up to the grid
    // and capped at the maximum, and never shrinks; height is then fitted at that width. Example:
    // grid 20 without a client caps at 120; a node 80 wide with text needing 150 gets 160, capped
    // to 120.
    if (doResizeInputBox && fo instanceof FNode && !((FNode)fo).isImageNode()) {
      Dimension d = getTextSize(text, fo.getWidth());
      int maxW = gridWidth * (client == null ? 6 : client.gridNumForMaxNodeWidth);
      int w = Math.max(fo.getWidth(), Math.min(maxW, adjustGridUp(d.width)));
      int h = Math.max(fo.getHeight(), adjustGridUp(getTextSize(text, w).height));
      // Only a real size change moves the input box and sends Arrange with the current position.
      if (w != fo.getWidth() || h != fo.getHeight()) {
        fo.setSize(w, h);
        inputBox.setBounds(fo.getBounds());
        send(fo.OID, KDAction.Arrange, fo.getX() + PS + fo.getY() + PS + w + PS + h);
      }
    }
  }

  private int adjustGridUp(int v)
  {
    // Rounds up to a grid multiple: at grid 20, 41 becomes 60 and 40 stays 40; a grid of 0 or less
    // returns v unchanged.
    return (gridWidth <= 0) ? v : ((v + gridWidth - 1) / gridWidth) * gridWidth;
  }

  Dimension getTextSize(String text, int width)
  {
    // Width is the widest unwrapped line plus 12; height is the number of lines wrapped to width
    // minus 8, the inner width paintText uses, times the line height plus 8.
    FontMetrics fm = getFontMetrics(font);
    String[] lines = wrap(text, fm, Integer.MAX_VALUE);
    int w = 0;
    for (int i = 0; i < lines.length; i++) w = Math.max(w, fm.stringWidth(lines[i]));
    int n = wrap(text, fm, width - 8).length;
    return new Dimension(w + 12, n * fm.getHeight() + 8);
  }

  //--------------------------------------------------------------------------
  // コピーと貼り付け
  public void copyFObjects()
  {
    // Selected groups bring their member nodes, and positions are stored relative to the top-left
    // of the union of all copied nodes and groups. Links are copied only when both ends are copied
    // nodes.
    Vector nodes = new Vector(), groups = new Vector(), links = new Vector();
    Rectangle r = null;
    for (int i = 0; i < selected.size(); i++) {
      FObject fo = (FObject)selected.get(i);
      if (fo instanceof FGroup) {
        for (int j = 0; j < ((FGroup)fo).members.size(); j++) {
          FObject m = (FObject)((FGroup)fo).members.get(j);
          if (m instanceof FNode && !nodes.contains(m)) nodes.add(m);
        }
        groups.add(fo);
      } else if (fo instanceof FNode && !nodes.contains(fo)) {
        nodes.add(fo);
      }
    }
    for (int i = 0; i < nodes.size(); i++) r = (r == null) ? ((FObject)nodes.get(i)).getBounds() : r.union(((FObject)nodes.get(i)).getBounds());
    for (int i = 0; i < groups.size(); i++) r = (r == null) ? ((FObject)groups.get(i)).getBounds() : r.union(((FObject)groups.get(i)).getBounds());
    if (r == null) return;
    Object[] os = fobjects.values().toArray();
    for (int i = 0; i < os.length; i++) {
      if (os[i] instanceof FLink) {
        FLink fl = (FLink)os[i];
        if (fl.alive && nodes.contains(fl.from) && nodes.contains(fl.to)) links.add(fl);
      }
    }
    // Every item begins with a semicolon, so the paste point prepended later becomes the first
    // item. Node items are op, dx, dy, width, height, IID or RGB, and URL-encoded text.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < nodes.size(); i++) {
      FNode fn = (FNode)nodes.get(i);
      sb.append(";").append(fn.isImageNode() ? KDAction.CreateImageNode : KDAction.CreateNode).append(",")
        .append(fn.getX() - r.x).append(",").append(fn.getY() - r.y).append(",")
        .append(fn.getWidth()).append(",").append(fn.getHeight()).append(",")
        .append(fn.isImageNode() ? fn.IID : fn.getBackground().getRGB()).append(",").append(encode(fn.text));
    }
    // Link items are l, from ref, to ref, width, word visibility, word percent, encoded word text,
    // word width, word height and RGB.
    for (int i = 0; i < links.size(); i++) {
      FLink fl = (FLink)links.get(i);
      sb.append(";l,").append(ref(fl.from, nodes, groups, links)).append(",").append(ref(fl.to, nodes, groups, links))
        .append(",").append(fl.arrowWidth).append(",").append(KDAction.getBoolean(fl.lWord.lwVisible))
        .append(",").append(fl.lWord.getPercent()).append(",").append(encode(fl.lWord.text))
        .append(",").append(fl.lWord.getWidth()).append(",").append(fl.lWord.getHeight())
        .append(",").append(fl.getBackground().getRGB());
    }
    for (int i = 0; i < groups.size(); i++) {
      FGroup fg = (FGroup)groups.get(i);
      sb.append(";g,").append(fg.getX() - r.x).append(",").append(fg.getY() - r.y).append(",")
        .append(fg.getWidth()).append(",").append(fg.getHeight()).append(",").append(fg.getBackground().getRGB()).append(",");
      // Members without a ref, i.e. objects not in the copy, are left out; refs are joined with
      // colons.
      for (int j = 0; j < fg.members.size(); j++) {
        String ref = ref((FObject)fg.members.get(j), nodes, groups, links);
        if (ref != null) sb.append(j > 0 ? ":" : "").append(ref);
      }
    }
    // Clipboard layout: data, source SID, then the counts of nodes, groups and links;
    // pasteFObjects requires all five.
    Vector cb = new Vector();
    cb.add(sb.toString());
    cb.add(Integer.toString(SID));
    cb.add(Integer.toString(nodes.size()));
    cb.add(Integer.toString(groups.size()));
    cb.add(Integer.toString(links.size()));
    client.setClipBoard(cb);
  }

  private static String ref(FObject fo, Vector nodes, Vector groups, Vector links)
  {
    // Refs look like n0, g1 or l2: the type prefix and the index in the matching copied list, or
    // null when the object is not copied.
    if (nodes.contains(fo)) return FOT_FNode + nodes.indexOf(fo);
    if (groups.contains(fo)) return FOT_FGroup + groups.indexOf(fo);
    if (links.contains(fo)) return FOT_FLink + links.indexOf(fo);
    return null;
  }

  public void pasteFObjects()
  {
    Vector cb = client.getClipBoard();
    if (cb == null || cb.size() < 5) return;
    Rectangle v = getVisibleRect();
    // The paste point is one grid cell inside the visible area's top-left, snapped; a visible rect
    // at (0,0) with grid 20 gives "20,20". It is glued in front of the data, which begins with a
    // semicolon.
    String point = adjustGrid(v.x + gridWidth) + "," + adjustGrid(v.y + gridWidth);
    send(Sheet.OID_create, KDAction.CreateObjects,
      point + cb.get(0) + PS + cb.get(1) + PS + cb.get(2) + PS + cb.get(3) + PS + cb.get(4));
  }

  static String encode(String s)
  {
    // Any encoding failure yields an empty string.
    try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; }
  }
  static String decode(String s)
  {
    try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return ""; }
  }

  /**
   * 貼り付けコマンドのパラメータ（data, sid, 各種類の最初の番号, 各種類の数）を、
   * 同じ結果になる作成・変更コマンドの列（UID PS OID PS op PS params）に展開する。
   */
  public static Vector expandPaste(String sUID, String[] p)
  {
    // Each node takes the next number from its type's base, so with node base 7 the pasted nodes
    // become 7, 8 and so on. The create line uses the bare number, and a caption line follows only
    // for non-empty text.
    Vector lines = new Vector();
    String[] items = p[0].split(";");
    String[] pt = items[0].split(",");
    int px = Integer.parseInt(pt[0]), py = Integer.parseInt(pt[1]);
    int[] base = {Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4])};
    int[] count = new int[3];
    Vector groupLines = new Vector();
    for (int i = 1; i < items.length; i++) {
      // A limit of -1 keeps empty trailing fields such as an empty text.
      String[] f = items[i].split(",", -1);
      String op = f[0];
      if (op.equals(KDAction.CreateNode) || op.equals(KDAction.CreateImageNode)) {
        String num = Integer.toString(base[0] + count[0]++);
        lines.add(sUID + PS + num + PS + op + PS + (px + toInt(f[1])) + PS + (py + toInt(f[2])) + PS + f[3] + PS + f[4] + PS + f[5]);
        if (f[6].length() > 0) lines.add(sUID + PS + FOT_FNode + num + PS + KDAction.EditCaption + PS + decode(f[6]));
      } else if (op.equals(KDAction.CreateLink)) {
        String num = Integer.toString(base[2] + count[2]++);
        // The link word shares the link's number; its visibility, position, caption and size, and
        // the link colour, follow the create as separate commands.
        String lw = FOT_FLWord + num;
        lines.add(sUID + PS + num + PS + op + PS + pasteRef(f[1], base) + PS + pasteRef(f[2], base) + PS + f[3]);
        lines.add(sUID + PS + lw + PS + KDAction.SetLWordVisible + PS + f[4]);
        lines.add(sUID + PS + lw + PS + KDAction.SetLWordPos + PS + f[5]);
        lines.add(sUID + PS + lw + PS + KDAction.EditCaption + PS + decode(f[6]));
        // x and y are sent as 0 because applying Arrange to a link word re-centres it on its link.
        lines.add(sUID + PS + lw + PS + KDAction.Arrange + PS + "0" + PS + "0" + PS + f[7] + PS + f[8]);
        lines.add(sUID + PS + FOT_FLink + num + PS + KDAction.SetColor + PS + f[9]);
      } else if (op.equals(KDAction.CreateGroup)) {
        String num = Integer.toString(base[1] + count[1]++);
        String[] refs = f[6].split(":");
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < refs.length; j++) {
          // Member refs are renumbered by pasteRef; with bases {7, 3, 5} the refs n0:n1:l0 become
          // n7, n8 and l5, joined with KDUtil.VS.
          String r = pasteRef(refs[j], base);
          if (r != null) sb.append(sb.length() > 0 ? KDUtil.VS : "").append(r);
        }
        groupLines.add(sUID + PS + num + PS + op + PS + (px + toInt(f[1])) + PS + (py + toInt(f[2])) + PS + f[3] + PS + f[4] + PS + sb);
        groupLines.add(sUID + PS + FOT_FGroup + num + PS + KDAction.SetColor + PS + f[5]);
      }
    }
    // Group lines go last so the nodes and links they list already exist when applyCommand
    // resolves the members.
    lines.addAll(groupLines);
    return lines;
  }

  private static String pasteRef(String ref, int[] base)
  {
    // Refs shorter than two characters give null and are skipped; any type letter other than n or
    // g is read as a link.
    if (ref.length() < 2) return null;
    String t = ref.substring(0, 1);
    int i = toInt(ref.substring(1));
    if (t.equals(FOT_FNode)) return FOT_FNode + (base[0] + i);
    if (t.equals(FOT_FGroup)) return FOT_FGroup + (base[1] + i);
    return FOT_FLink + (base[2] + i);
  }

  //--------------------------------------------------------------------------
  // コマンドの反映
  public static int toInt(String s)
  {
    // Whitespace is trimmed; other bad input throws NumberFormatException, which reflectCommand
    // catches as a RuntimeException.
    return Integer.parseInt(s.trim());
  }

  public FObject getFObject(String OID)
  {
    return (OID == null) ? null : (FObject)fobjects.get(OID);
  }

  /**
   * サーバから戻ったコマンド UID PS OID PS op PS params... を反映する。
   */
  public void reflectCommand(String command)
  {
    // Limit -1 keeps trailing empty fields, so an emptied caption still arrives as an empty
    // parameter; commands with fewer than three fields are ignored.
    String[] a = command.split(PS, -1);
    if (a.length < 3) return;
    String sUID = a[0], OID = a[1], op = a[2];
    String[] p = new String[a.length - 3];
    System.arraycopy(a, 3, p, 0, p.length);
    try {
      if (op.equals(KDAction.MouseStatus)) {
        // Mouse positions are forwarded only for other users; this user's own echo is ignored.
        if (parent != null && !sUID.equals(Integer.toString(UID)))
          parent.setMouseInfo(sUID, toInt(p[0]), toInt(p[1]), KDAction.isTrue(p[2]));
      } else if (op.equals(KDAction.Login) || op.equals(KDAction.Logout)) {
        reflectLogin(sUID, op.equals(KDAction.Login));
      } else if (op.equals(KDAction.Select)) {
        reflectSelect(sUID, OID, KDAction.isTrue(p[0]));
      } else {
        // A null previous value means the target is missing or the operation is unknown; the
        // command is then neither applied nor logged.
        KDCommand prev = getPrevParams(OID, op, p);
        if (prev == null) return;
        applyCommand(sUID, OID, op, p);
        // When logging, the raw command string and its previous values are appended as a pair.
        if (logging) {
          doneCommands.add(command);
          prevParams.add(prev);
        }
        if (selectedFLink != null && parent != null) parent.setLWordVisibleState(true, selectedFLink);
      }
    } catch (RuntimeException e) {
      System.out.println("FNodeSheet.reflectCommand() " + command);
      e.printStackTrace();
    }
    repaint();
  }

  void reflectLogin(String sUID, boolean login)
  {
    // Login and logout update the users panel for everyone and the remote-cursor list only for
    // other users.
    if (client == null) return;
    User u = client.getUser(sUID);
    UsersInfo ui = client.getUsersInfo();
    if (ui != null) {
      if (login) ui.login(u, this); else ui.logout(u, this);
    }
    if (parent != null && !sUID.equals(Integer.toString(UID))) {
      if (login) parent.addMouseInfo(sUID, u.name); else parent.removeMouseInfo(sUID);
    }
  }

  void reflectSelect(String sUID, String OID, boolean b)
  {
    FObject fo = getFObject(OID);
    if (fo == null) return;
    boolean mine = sUID.equals(Integer.toString(UID));
    if (b) {
      // The lock always goes to the selecting user. Another user's selection takes the object out
      // of this user's list, and a deselect from anyone clears the lock.
      fo.lockUID = sUID;
      if (mine && fo.alive && !selected.contains(fo)) selected.add(fo);
      if (!mine) selected.remove(fo);
    } else {
      fo.lockUID = null;
      selected.remove(fo);
    }
    selectionChanged();
  }

  /**
   * 記録用に、コマンドを反映する前の値をKDCommandにして返す。対象がなければnull。
   */
  KDCommand getPrevParams(String OID, String op, String[] p)
  {
    // Creates need no previous values; CreateObjects keeps p[2] to p[7], the first numbers and
    // counts that expandPaste reads.
    KDCommand k = new KDCommand(OID, op);
    if (op.equals(KDAction.CreateNode) || op.equals(KDAction.CreateImageNode)
        || op.equals(KDAction.CreateLink) || op.equals(KDAction.CreateGroup)) {
      return k;
    }
    if (op.equals(KDAction.CreateObjects)) {
      k.params = new String[] {p[2], p[3], p[4], p[5], p[6], p[7]};
      return k;
    }
    // The current IID and scale, or just the scale for a resize, are recorded before the command
    // overwrites them.
    if (op.equals(KDAction.SetBGImage)) {
      if (p[0].equals(KDAction.BGImageResize)) k.setParams(p[0], bgScale);
      else k.setParams(p[0], bgIID, bgScale);
      return k;
    }
    FObject fo = getFObject(OID);
    // A missing object yields null, so the command is dropped.
    if (fo == null) return null;
    // Positions come from lx, ly, lw and lh, the last reflected geometry, not the live bounds,
    // because local dragging moves components before the command comes back.
    if (op.equals(KDAction.Move)) k.setParams(fo.lx, fo.ly);
    else if (op.equals(KDAction.Arrange)) k.setParams(fo.lx, fo.ly, fo.lw, fo.lh);
    else if (op.equals(KDAction.SetColor)) k.setParams(fo.getBackground().getRGB());
    else if (op.equals(KDAction.EditCaption)) k.setParams(fo.ltext);
    else if (op.equals(KDAction.Highlight)) k.setParams(fo.highlight);
    else if (op.equals(KDAction.SetLWordVisible) && fo instanceof FLWord) k.setParams(((FLWord)fo).lwVisible);
    else if (op.equals(KDAction.SetLWordPos) && fo instanceof FLWord) k.setParams(((FLWord)fo).lpos);
    else if (op.equals(KDAction.SetLinkWidth) && fo instanceof FLink) k.setParams(((FLink)fo).arrowWidth);
    else if (!op.equals(KDAction.Erase)) return null;
    return k;
  }

  void applyCommand(String sUID, String OID, String op, String[] p)
  {
    if (op.equals(KDAction.CreateNode) || op.equals(KDAction.CreateImageNode)) {
      // The reflected OID is a bare number; the type letter is added here.
      FNode fn = new FNode(FOT_FNode + OID);
      if (op.equals(KDAction.CreateImageNode)) fn.setImage(toInt(p[4]));
      else fn.setBackground(new Color(toInt(p[4]), true));
      // The object is registered before setBounds, so moved() can already look up the sheet's
      // links.
      addFObject(fn, sUID);
      fn.setBounds(toInt(p[0]), toInt(p[1]), toInt(p[2]), toInt(p[3]));
      fn.syncLogged();
    } else if (op.equals(KDAction.CreateLink)) {
      FObject from = getFObject(p[0]), to = getFObject(p[1]);
      // A link whose ends are missing or are not nodes is ignored.
      if (!(from instanceof FNode) || !(to instanceof FNode)) return;
      FLink fl = new FLink(FOT_FLink + OID, (FNode)from, (FNode)to, toInt(p[2]));
      addFObject(fl, sUID);
      // The link word is registered as an object of its own, so it can be found, selected and
      // edited by its own OID.
      addFObject(fl.lWord, sUID);
      fl.lWord.setVisible(initLWordVisible);
      fl.reshape();
      fl.lWord.syncLogged();
    } else if (op.equals(KDAction.CreateGroup)) {
      FGroup fg = new FGroup(FOT_FGroup + OID);
      addFObject(fg, sUID);
      // Bounds are set before members are attached, so FGroup.setBounds moves nobody here.
      fg.setBounds(toInt(p[0]), toInt(p[1]), toInt(p[2]), toInt(p[3]));
      if (p.length > 4 && p[4].length() > 0) {
        String[] ms = p[4].split(KDUtil.VS);
        for (int i = 0; i < ms.length; i++) {
          FObject m = getFObject(ms[i]);
          // Member OIDs that do not resolve, and the group itself, are skipped.
          if (m != null && m != fg) fg.addGroupedObject(m);
        }
      }
      fg.syncLogged();
    } else if (op.equals(KDAction.CreateObjects)) {
      // Expanded lines pass the same getPrevParams check before being applied, but only the single
      // CreateObjects command is logged by reflectCommand.
      Vector lines = expandPaste(sUID, p);
      for (int i = 0; i < lines.size(); i++) {
        String[] a = ((String)lines.get(i)).split(PS, -1);
        String[] q = new String[a.length - 3];
        System.arraycopy(a, 3, q, 0, q.length);
        if (getPrevParams(a[1], a[2], q) != null) applyCommand(a[0], a[1], a[2], q);
      }
    } else if (op.equals(KDAction.SetBGImage)) {
      if (p[0].equals(KDAction.BGImageErase)) {
        setBGImageFile(-1);
        // The scale is set to 0 as well as the image cleared.
        setBGScale(0);
      } else if (p[0].equals(KDAction.BGImageUpdate)) {
        setBGImageFile(toInt(p[1]));
        setBGScale(toInt(p[2]));
      } else if (p[0].equals(KDAction.BGImageResize)) {
        setBGScale(toInt(p[1]));
      }
    } else {
      // In the shown callers getPrevParams has already confirmed that the object exists.
      FObject fo = getFObject(OID);
      if (op.equals(KDAction.Move)) {
        fo.setLocation(toInt(p[0]), toInt(p[1]));
        fo.syncLogged();
      } else if (op.equals(KDAction.Arrange)) {
        int x = toInt(p[0]), y = toInt(p[1]), w = toInt(p[2]), h = toInt(p[3]);
        // A link word takes the new size but not x and y; it is re-centred on its link.
        if (fo instanceof FLWord) {
          ((FLWord)fo).setSizeWithoutReshapeLinks(w, h);
          ((FLWord)fo).setLocationByCenter();
        } else {
          fo.setBounds(x, y, w, h);
          // After a group is moved or resized, its membership is recomputed from what now lies
          // inside it.
          if (fo instanceof FGroup) ((FGroup)fo).updateGroupedObjects();
        }
        fo.syncLogged();
      } else if (op.equals(KDAction.SetColor)) {
        fo.setBackground(new Color(toInt(p[0]), true));
      } else if (op.equals(KDAction.EditCaption)) {
        fo.setText(p[0]);
        // ltext records the reflected caption, which getPrevParams uses as the previous text.
        fo.ltext = p[0];
      } else if (op.equals(KDAction.Erase)) {
        eraseFObject(fo);
      } else if (op.equals(KDAction.Highlight)) {
        setHighlight(fo, toInt(p[0]));
      } else if (op.equals(KDAction.SetLWordVisible)) {
        ((FLWord)fo).setVisible(KDAction.isTrue(p[0]));
      } else if (op.equals(KDAction.SetLWordPos)) {
        ((FLWord)fo).setPosition(toInt(p[0]) / 100f);
      } else if (op.equals(KDAction.SetLinkWidth)) {
        ((FLink)fo).setArrowWidth(toInt(p[0]));
        ((FLink)fo).reshape();
      }
    }
  }

  void addFObject(FObject fo, String creatorUID)
  {
    fo.creatorUID = creatorUID;
    Object old = fobjects.put(fo.OID, fo);
    // An object already stored under the OID is replaced and its component removed.
    if (old != null) remove((Component)old);
    // Swing paints index 0 on top: nodes and link words go to 0, links just above the first group,
    // groups to the end. So groups lie under links, and links under nodes.
    int index = 0;
    if (fo instanceof FGroup) {
      index = getComponentCount();
    } else if (fo instanceof FLink) {
      index = getComponentCount();
      for (int i = 0; i < getComponentCount(); i++) {
        if (getComponent(i) instanceof FGroup) { index = i; break; }
      }
    }
    add(fo, index);
  }

  /**
   * オブジェクトを消す。グループは解散し（メンバは残る）、グループのメンバはグループを抜ける。
   */
  void eraseFObject(FObject fo)
  {
    // Erasing a group only clears its members' GID; erasing a member takes it out of its group's
    // list.
    if (fo instanceof FGroup) {
      ((FGroup)fo).releaseGroupedObjects();
    } else if (fo.isGrouped()) {
      FObject g = getFObject(fo.getGID());
      if (g instanceof FGroup) ((FGroup)g).members.remove(fo);
    }
    // The object stays in fobjects, hidden; its lock and selection go, and the input box closes if
    // it was editing it.
    fo.setAlive(false);
    fo.lockUID = null;
    selected.remove(fo);
    if (fo == inputBoxTarget) closeInputBox();
    selectionChanged();
  }

  public void setHighlight(FObject fo, int level)
  {
    fo.highlight = level;
    fo.repaint();
  }

  public void setBGImageFile(int IID)
  {
    bgIID = IID;
    bgImage = (IID < 0) ? null : getImage(IID);
    repaint();
  }

  public void setBGScale(int scale)
  {
    bgScale = scale;
    repaint();
  }

  Image getImage(int IID)
  {
    // Images are cached by IID string. A missing reply or one shorter than two bytes returns null
    // without caching, so a later call asks again; without a client only the cache is consulted.
    Image img = (Image)imageCache.get(Integer.toString(IID));
    if (img == null && client != null) {
      byte[] b = client.getImage(IID);
      if (b == null || b.length < 2) return null;
      img = new ImageIcon(b).getImage();
      imageCache.put(Integer.toString(IID), img);
    }
    return img;
  }

  Vector getLinks(FNode fn)
  {
    // Linear scan over all objects, keeping live links that start or end at the node.
    Vector v = new Vector();
    Object[] os = fobjects.values().toArray();
    for (int i = 0; i < os.length; i++) {
      if (os[i] instanceof FLink) {
        FLink fl = (FLink)os[i];
        if (fl.alive && (fl.from == fn || fl.to == fn)) v.add(fl);
      }
    }
    return v;
  }

  void reshapeLinks(FNode fn)
  {
    Vector v = getLinks(fn);
    for (int i = 0; i < v.size(); i++) ((FLink)v.get(i)).reshape();
  }

  //--------------------------------------------------------------------------
  // 選択状態の表示
  void selectionChanged()
  {
    // Handles are rebuilt from scratch. Links get none and only set selectedFLink; a link word
    // gets handles and also marks its link; dead objects get none. Added at index 0, handles are
    // drawn and hit above everything.
    for (int i = 0; i < handles.size(); i++) remove((Component)handles.get(i));
    handles.clear();
    selectedFLink = null;
    for (int i = 0; i < selected.size(); i++) {
      FObject fo = (FObject)selected.get(i);
      if (fo instanceof FLink) {
        selectedFLink = (FLink)fo;
        continue;
      }
      if (fo instanceof FLWord) selectedFLink = ((FLWord)fo).link;
      if (fo.alive) for (int c = 0; c < 4; c++) handles.add(new ResizeHandle(fo, c));
    }
    for (int i = 0; i < handles.size(); i++) add((Component)handles.get(i), 0);
    // The frame's link-word toggle follows the last link or link word in selection order.
    if (parent != null) parent.setLWordVisibleState(selectedFLink != null, selectedFLink);
    repaint();
  }

  void relocateHandles()
  {
    for (int i = 0; i < handles.size(); i++) ((ResizeHandle)handles.get(i)).relocate();
  }

  //--------------------------------------------------------------------------
  // マウス操作
  FObject getFObjectAt(Point p)
  {
    // Index 0 is the top of the paint order, so the first hit is the topmost visible live object.
    // Handles and the input box are not FObjects and are skipped; links use their own
    // segment-based contains.
    for (int i = 0; i < getComponentCount(); i++) {
      Component c = getComponent(i);
      if (c instanceof FObject && c.isVisible() && ((FObject)c).alive
          && c.contains(p.x - c.getX(), p.y - c.getY())) return (FObject)c;
    }
    return null;
  }

  public void mPressed(MouseEvent e)
  {
    // Focus is taken so the Ctrl+A binding works after a click.
    requestFocusInWindow();
    Point p = e.getPoint();
    setMousePosition(p);
    FObject fo = getFObjectAt(p);
    // Pressing anywhere ends in-place editing.
    if (inputBoxTarget != null) closeInputBox();
    pressPoint = p;
    lastPoint = p;
    dragged = false;
    if (workMode == WM_Link) {
      // In link mode the press only records the start node, or null on empty space or a non-node.
      linkFrom = (fo instanceof FNode) ? fo : null;
      return;
    }
    if (fo == null) {
      // Shift keeps the current selection, both on empty space and when adding an object.
      if (!e.isShiftDown()) clearSelection();
      return;
    }
    if (!selected.contains(fo)) {
      if (!e.isShiftDown()) clearSelection();
      select(fo.OID, true);
    }
    // select may refuse a locked object, so the menu opens only if the object really ended up
    // selected.
    if (SwingUtilities.isRightMouseButton(e) && selected.contains(fo)) showHighlightMenu(fo, p);
  }

  public void mDragged(MouseEvent e)
  {
    Point p = e.getPoint();
    setMousePosition(p);
    if (pressPoint == null) return;
    if (workMode == WM_Link) {
      linkTo = p;
      repaint();
      return;
    }
    // Movement is incremental from the previous event, so every selected object moves by the same
    // delta.
    int dx = p.x - lastPoint.x, dy = p.y - lastPoint.y;
    lastPoint = p;
    if (dx == 0 && dy == 0) return;
    dragged = true;
    // Link words slide along their link, links follow their nodes, and members of a selected group
    // are skipped because setLocation on the group moves them through FGroup.setBounds.
    for (int i = 0; i < selected.size(); i++) {
      FObject fo = (FObject)selected.get(i);
      if (fo instanceof FLWord) {
        ((FLWord)fo).dragTo(p);
      } else if (!(fo instanceof FLink) && !isMovedWithGroup(fo)) {
        fo.setLocation(fo.getX() + dx, fo.getY() + dy);
      }
    }
    relocateHandles();
  }

  private boolean isMovedWithGroup(FObject fo)
  {
    return fo.isGrouped() && selected.contains(getFObject(fo.getGID()));
  }

  public void mReleased(MouseEvent e)
  {
    Point p = e.getPoint();
    if (workMode == WM_Link) {
      FObject to = getFObjectAt(p);
      // A link needs a start node and a different end node; it is created with width 2.
      if (linkFrom != null && to instanceof FNode && to != linkFrom)
        send(Sheet.OID_create, KDAction.CreateLink, linkFrom.OID + PS + to.OID + PS + 2);
      linkFrom = null;
      linkTo = null;
      pressPoint = null;
      repaint();
      return;
    }
    if (dragged) {
      for (int i = 0; i < selected.size(); i++) {
        FObject fo = (FObject)selected.get(i);
        if (fo instanceof FLWord) {
          send(fo.OID, KDAction.SetLWordPos, Integer.toString(((FLWord)fo).getPercent()));
        } else if (!(fo instanceof FLink) && !isMovedWithGroup(fo)) {
          // Each moved object is snapped locally and its final position sent; snapping a group
          // shifts its members by the same delta. Link words send their position in percent
          // instead.
          int x = adjustGrid(fo.getX()), y = adjustGrid(fo.getY());
          fo.setLocation(x, y);
          send(fo.OID, KDAction.Move, x + PS + y);
        }
      }
      relocateHandles();
    }
    pressPoint = null;
    dragged = false;
  }

  public void mClicked(MouseEvent e)
  {
    // Only double clicks in edit mode open the editor, and only on text nodes and link words.
    if (workMode != WM_Edit || e.getClickCount() != 2) return;
    FObject fo = getFObjectAt(e.getPoint());
    if ((fo instanceof FNode && !((FNode)fo).isImageNode()) || fo instanceof FLWord) openInputBox(fo);
  }

  public void mMoved(MouseEvent e)
  {
    setMousePosition(e.getPoint());
  }

  void openInputBox(FObject fo)
  {
    // select may be refused because of another user's lock; the editor then stays closed.
    if (!selected.contains(fo)) select(fo.OID, true);
    if (!selected.contains(fo)) return;
    inputBoxTarget = fo;
    inputBox.setText(fo.text);
    inputBox.setBounds(fo.getBounds());
    // Index 0 puts the editor above every object.
    add(inputBox, 0);
    inputBox.requestFocusInWindow();
    repaint();
  }

  void closeInputBox()
  {
    if (inputBoxTarget == null) return;
    inputBoxTarget = null;
    remove(inputBox);
    repaint();
  }

  void showHighlightMenu(final FObject fo, Point p)
  {
    JPopupMenu menu = new JPopupMenu();
    JMenuItem on = new JMenuItem("ハイライトする");
    JMenuItem off = new JMenuItem("ハイライトを消す");
    // Level 1 or 0 is sent as a Highlight command; nothing changes until it is reflected.
    on.addActionListener((ActionEvent ae) -> setHighlight(fo.OID, 1));
    off.addActionListener((ActionEvent ae) -> setHighlight(fo.OID, 0));
    menu.add(on);
    menu.add(off);
    menu.show(this, p.x, p.y);
  }

  public String getToolTipText(MouseEvent e)
  {
    // Owner names are shown as tooltips only in DNM_OnToolTip mode.
    if (dispNameMethod != DNM_OnToolTip) return null;
    FObject fo = getFObjectAt(e.getPoint());
    return (fo == null) ? null : fo.getOwnerName();
  }

  //--------------------------------------------------------------------------
  // 描画
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (bgImage != null && bgScale > 0) {
      // Scale is a percent of the image's pixel size: an 800-pixel-wide image at 50 is drawn 400
      // wide from the top-left corner.
      g.drawImage(bgImage, 0, 0, bgImage.getWidth(null) * bgScale / 100, bgImage.getHeight(null) * bgScale / 100, this);
    }
    if (showGrid && gridWidth > 0) {
      g.setColor(colorGrid);
      // Lines start at one grid width, so none is drawn along the top or left edge.
      for (int x = gridWidth; x < getWidth(); x += gridWidth) g.drawLine(x, 0, x, getHeight());
      for (int y = gridWidth; y < getHeight(); y += gridWidth) g.drawLine(0, y, getWidth(), y);
    }
  }

  protected void paintChildren(Graphics g)
  {
    // Drawn after the children, so the link preview and labels appear above every object.
    super.paintChildren(g);
    Graphics2D g2 = (Graphics2D)g;
    if (linkFrom != null && linkTo != null) {
      g2.setColor(colorShadow);
      g2.setStroke(bs2);
      g2.drawLine(linkFrom.getX() + linkFrom.getWidth() / 2, linkFrom.getY() + linkFrom.getHeight() / 2, linkTo.x, linkTo.y);
      g2.setStroke(bs1);
    }
    if (dispNameMethod != DNM_OnSheet && !dispOID) return;
    g2.setFont(KDUtil.getFontForMouseCursor());
    g2.setColor(Color.darkGray);
    for (int i = 0; i < getComponentCount(); i++) {
      Component c = getComponent(i);
      if (!(c instanceof FObject) || !c.isVisible() || c instanceof FLink) continue;
      FObject fo = (FObject)c;
      // Labels sit 2 pixels above each object, links excluded; the OID and the owner name can
      // appear together.
      String s = (dispOID ? fo.OID + " " : "") + (dispNameMethod == DNM_OnSheet ? fo.getOwnerName() : "");
      g2.drawString(s, fo.getX(), fo.getY() - 2);
    }
  }

  static String[] wrap(String text, FontMetrics fm, int width)
  {
    Vector v = new Vector();
    // Limit -1 keeps empty lines, including one after a final newline.
    String[] ls = text.split("\n", -1);
    for (int i = 0; i < ls.length; i++) {
      String l = ls[i];
      while (l.length() > 1 && fm.stringWidth(l) > width) {
        // Greedy wrapping: the longest prefix no wider than width is cut off, but at least one
        // character, so a single character wider than width still advances. Integer.MAX_VALUE as
        // width disables wrapping.
        int n = l.length() - 1;
        while (n > 1 && fm.stringWidth(l.substring(0, n)) > width) n--;
        v.add(l.substring(0, n));
        l = l.substring(n);
      }
      v.add(l);
    }
    return (String[])v.toArray(new String[v.size()]);
  }

  //==========================================================================
  /**
   * シート上のオブジェクトの基底クラス
   */
  public class FObject extends JComponent
  {
    /**
     * OID is the type letter plus number, e.g. n12; GID is the OID of the group the object belongs
     * to, or null.
     */
    String OID;
    String text = "";
    /**
     * ltext is the caption of the last reflected EditCaption, while text can change locally first.
     */
    String ltext = "";
    boolean alive = true;
    String GID = null;
    String creatorUID = null;
    /**
     * UID, as a string, of whoever has selected the object, or null.
     */
    String lockUID = null;
    int highlight = 0;
    /**
     * Replay flag; it outranks every other mark colour.
     */
    boolean nowBeReplaying = false;
    int lx, ly, lw, lh; //最後に反映したコマンドでの位置と大きさ

    FObject(String OID)
    {
      this.OID = OID;
      setOpaque(false);
      // Objects are inner to the sheet and share its font.
      setFont(font);
    }

    public String getOID() { return OID; }
    public String getGID() { return GID; }
    public boolean isGrouped() { return GID != null; }
    public String getText() { return text; }
    public void setText(String t) { text = t; repaint(); }
    public void setNowBeReplaying(boolean b) { nowBeReplaying = b; repaint(); }

    public void setAlive(boolean b)
    {
      alive = b;
      // A dead object is hidden, so getFObjectAt and painting skip it.
      setVisible(b);
    }

    void syncLogged()
    {
      lx = getX(); ly = getY(); lw = getWidth(); lh = getHeight();
    }

    boolean isLockedByOther()
    {
      // A lock counts as foreign only when it is set and differs from this sheet's UID.
      return lockUID != null && !lockUID.equals(Integer.toString(UID));
    }

    String getOwnerName()
    {
      // A lock holder's name wins over the creator's; both are UIDs kept as strings.
      String u = (lockUID != null) ? lockUID : creatorUID;
      if (client == null || u == null) return "";
      return client.getOwnerName(Integer.parseInt(u));
    }

    public void setBounds(int x, int y, int w, int h)
    {
      super.setBounds(x, y, w, h);
      // setLocation and setSize also end here in AWT, so every bounds change calls moved, the hook
      // subclasses use to follow up.
      moved();
    }

    void moved() {}

    /**
     * 再生中・ハイライト・選択・他のユーザのロック（そのユーザの色）の印の色。印がなければnull
     */
    Color markColor()
    {
      // Priority: replay red, then highlight, then own selection, then another user's colour. The
      // highlight colour appears only while client.highlightBlinkCount is below 6, or always
      // without a client.
      if (nowBeReplaying) return Color.red;
      if (highlight > 0 && (client == null || client.highlightBlinkCount < 6)) return colorHighlight;
      if (selected.contains(this)) return colorSelected;
      if (lockUID != null && client != null) return client.getUser(lockUID).color;
      return null;
    }

    /**
     * 選択・ロック・ハイライト・再生中の印の枠を描く
     */
    void paintMarks(Graphics2D g2, Rectangle r)
    {
      Color c = markColor();
      if (c == null) return;
      g2.setColor(c);
      g2.setStroke(new BasicStroke(3));
      // A 3-pixel frame inset by one pixel inside the object's bounds.
      g2.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
      g2.setStroke(bs1);
    }

    void paintText(Graphics g, Rectangle r)
    {
      g.setColor(Color.black);
      g.setFont(font);
      FontMetrics fm = g.getFontMetrics();
      String[] lines = wrap(text, fm, r.width - 8);
      // Lines are centred horizontally and the block vertically: three lines of height 20 in a
      // 100-high box start 20 down plus the ascent.
      int y = r.y + (r.height - lines.length * fm.getHeight()) / 2 + fm.getAscent();
      for (int i = 0; i < lines.length; i++) {
        g.drawString(lines[i], r.x + (r.width - fm.stringWidth(lines[i])) / 2, y);
        y += fm.getHeight();
      }
    }
  }

  /**
   * ノード（画像ノードを含む）
   */
  public class FNode extends FObject
  {
    /**
     * IID -1 marks a plain node; an IID of 0 or more makes it an image node.
     */
    int IID = -1;
    Image image = null;

    FNode(String OID)
    {
      super(OID);
      setBackground(colorNodeBack);
    }

    void setImage(int IID)
    {
      this.IID = IID;
      image = getImage(IID);
    }

    boolean isImageNode() { return IID >= 0; }

    void moved()
    {
      // Moving or resizing a node re-routes its links and keeps its handles on its corners.
      reshapeLinks(this);
      if (selected.contains(this)) relocateHandles();
    }

    protected void paintComponent(Graphics g)
    {
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
      if (image != null) {
        // An image node draws the image stretched to its bounds instead of the rounded box; its
        // text is still drawn on top.
        g.drawImage(image, 0, 0, r.width, r.height, this);
      } else {
        g.setColor(getBackground());
        g.fillRoundRect(0, 0, r.width - 1, r.height - 1, 8, 8);
        g.setColor(Color.gray);
        g.drawRoundRect(0, 0, r.width - 1, r.height - 1, 8, 8);
      }
      paintText(g, r);
      paintMarks(g2, r);
    }
  }

  /**
   * グループ
   */
  public class FGroup extends FObject
  {
    /**
     * Kept after dissolution; each member's GID tells whether it still belongs.
     */
    Vector members = new Vector();

    FGroup(String OID)
    {
      super(OID);
      setBackground(colorGroupBack);
    }

    public void setBounds(int x, int y, int w, int h)
    {
      int dx = x - getX(), dy = y - getY();
      // Same size means a move: members other than links shift by the same delta and their logged
      // positions follow. Example: a group moved from (100,100) to (120,90) shifts each member by
      // (20,-10). A resize leaves members in place.
      boolean move = (w == getWidth() && h == getHeight());
      super.setBounds(x, y, w, h);
      if (move && (dx != 0 || dy != 0)) {
        for (int i = 0; i < members.size(); i++) {
          FObject m = (FObject)members.get(i);
          if (!(m instanceof FLink)) {
            m.setLocation(m.getX() + dx, m.getY() + dy);
            m.syncLogged();
          }
        }
      }
      if (selected.contains(this)) relocateHandles();
    }

    public void addGroupedObject(FObject fo)
    {
      // Adding twice keeps one entry; the member's GID is set either way.
      if (!members.contains(fo)) members.add(fo);
      fo.GID = OID;
    }

    /**
     * メンバの所属をこのグループにする
     */
    public void updateGID()
    {
      for (int i = 0; i < members.size(); i++) ((FObject)members.get(i)).GID = OID;
    }

    /**
     * 解散：メンバの所属を外す（メンバの一覧は再生のために残す）
     */
    void releaseGroupedObjects()
    {
      for (int i = 0; i < members.size(); i++) {
        FObject fo = (FObject)members.get(i);
        // Only members still pointing at this group are released, so one that has joined another
        // group keeps that GID.
        if (OID.equals(fo.GID)) fo.GID = null;
      }
    }

    public void removeAllGroupedObject()
    {
      releaseGroupedObjects();
      members.clear();
    }

    /**
     * グループの範囲に入っているオブジェクトをメンバにし直す
     */
    public void updateGroupedObjects()
    {
      // Objects in another group and link words are skipped; a link counts as inside when both end
      // nodes are. Former members now outside are removed and their GID cleared.
      Rectangle r = getBounds();
      Object[] os = fobjects.values().toArray();
      for (int i = 0; i < os.length; i++) {
        FObject fo = (FObject)os[i];
        if (fo == this || !fo.alive || fo instanceof FLWord || (fo.isGrouped() && !OID.equals(fo.GID))) continue;
        boolean in = (fo instanceof FLink)
          ? r.contains(((FLink)fo).from.getBounds()) && r.contains(((FLink)fo).to.getBounds())
          : r.contains(fo.getBounds());
        if (in) addGroupedObject(fo);
        else if (members.remove(fo)) fo.GID = null;
      }
    }

    protected void paintComponent(Graphics g)
    {
      Graphics2D g2 = (Graphics2D)g;
      Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
      g.setColor(getBackground());
      g.fillRect(0, 0, r.width, r.height);
      g2.setColor(Color.gray);
      g2.setStroke(bsGroup);
      g2.drawRect(0, 0, r.width - 1, r.height - 1);
      g2.setStroke(bs1);
      paintMarks(g2, r);
    }
  }

  /**
   * ノード間のリンク（矢印）
   */
  public class FLink extends FObject
  {
    /**
     * p1 and p2 are endpoints in sheet coordinates, on the borders of the two nodes.
     */
    FNode from, to;
    int arrowWidth = 2;
    FLWord lWord;
    Point p1 = new Point(), p2 = new Point(); //シート上の端点

    FLink(String OID, FNode from, FNode to, int arrowWidth)
    {
      super(OID);
      this.from = from;
      this.to = to;
      this.arrowWidth = arrowWidth;
      setBackground(colorLink);
      // The link word reuses the link's number with the word prefix: l12 gets w12.
      lWord = new FLWord(FOT_FLWord + OID.substring(FOT_FLink.length()), this);
    }

    public int getArrowWidth() { return arrowWidth; }
    /**
     * Clamped to 1..10, so 0 becomes 1 and 15 becomes 10.
     */
    public void setArrowWidth(int w) { arrowWidth = Math.max(ArrowWidthMin, Math.min(ArrowWidthMax, w)); }

    public void setAlive(boolean b)
    {
      super.setAlive(b);
      // Erasing or restoring a link does the same to its word.
      lWord.setAlive(b);
    }

    /**
     * 両端のノードに合わせて位置と大きさを決め直す
     */
    public void reshape()
    {
      // Bounds are the segment's box grown by three times the width plus 8 on each side, room for
      // the arrowhead of length three times the width plus 6; width 2 gives a margin of 14 and a
      // head of 12.
      Point c1 = center(from), c2 = center(to);
      p1 = clip(from, c2, c1);
      p2 = clip(to, c1, c2);
      int m = arrowWidth * 3 + 8;
      Rectangle r = new Rectangle(p1);
      r.add(p2);
      r.grow(m, m);
      super.setBounds(r.x, r.y, r.width, r.height);
      // The word is re-centred because its position is a fraction along the new segment.
      lWord.setLocationByCenter();
      repaint();
    }

    private Point center(FObject fo)
    {
      return new Point(fo.getX() + fo.getWidth() / 2, fo.getY() + fo.getHeight() / 2);
    }

    /**
     * ノードの中心からoutsideへの線がノードの枠と交わる点
     */
    private Point clip(FObject fo, Point outside, Point c)
    {
      // Scales the ray from the centre until it meets the nearer border. Example: an 80x40 node
      // centred at (100,100) aiming at (300,100): t = 40/200 = 0.2, point (140,100) on the right
      // edge. t is capped at 1, so a target inside the node is returned as is.
      double dx = outside.x - c.x, dy = outside.y - c.y;
      // Coinciding centres return the centre itself.
      if (dx == 0 && dy == 0) return c;
      double hw = fo.getWidth() / 2.0, hh = fo.getHeight() / 2.0;
      double t = Math.min(dx == 0 ? Double.MAX_VALUE : hw / Math.abs(dx), dy == 0 ? Double.MAX_VALUE : hh / Math.abs(dy));
      t = Math.min(t, 1);
      return new Point((int)Math.round(c.x + dx * t), (int)Math.round(c.y + dy * t));
    }

    Point pointAt(float pos)
    {
      return new Point(Math.round(p1.x + (p2.x - p1.x) * pos), Math.round(p1.y + (p2.y - p1.y) * pos));
    }

    public boolean contains(int x, int y)
    {
      // Hits are points within the width plus 3 pixels of the segment, not the whole bounding box,
      // so clicks beside a diagonal link reach objects below.
      return Line2D.ptSegDist(p1.x - getX(), p1.y - getY(), p2.x - getX(), p2.y - getY(), x, y) <= arrowWidth + 3;
    }

    protected void paintComponent(Graphics g)
    {
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int x1 = p1.x - getX(), y1 = p1.y - getY(), x2 = p2.x - getX(), y2 = p2.y - getY();
      Color c = markColor();
      g2.setColor(c == null ? getBackground() : c);
      g2.setStroke(new BasicStroke(arrowWidth));
      g2.drawLine(x1, y1, x2, y2);
      double a = Math.atan2(y2 - y1, x2 - x1);
      int len = arrowWidth * 3 + 6;
      // The arrowhead is a triangle at the target end, its sides 0.4 radians either side of the
      // line.
      int[] xs = {x2, (int)(x2 - len * Math.cos(a - 0.4)), (int)(x2 - len * Math.cos(a + 0.4))};
      int[] ys = {y2, (int)(y2 - len * Math.sin(a - 0.4)), (int)(y2 - len * Math.sin(a + 0.4))};
      g2.fillPolygon(xs, ys, 3);
      g2.setStroke(bs1);
    }
  }

  /**
   * リンキングワード（リンク上の文字）
   */
  public class FLWord extends FObject
  {
    FLink link;
    /**
     * position is the fraction along the link, 0 at the source; lpos is the same value in percent
     * as last applied.
     */
    float position = 0.5f;
    int lpos = 50;
    boolean lwVisible = true;

    FLWord(String OID, FLink link)
    {
      super(OID);
      this.link = link;
      setBackground(Color.white);
      // Three by one grid cells, e.g. 60 by 20.
      setSize(gridWidth * 3, gridWidth);
    }

    public void setVisible(boolean b)
    {
      lwVisible = b;
      // Shown only when both visible and alive; setAlive below applies the same rule.
      super.setVisible(b && alive);
    }

    public void setAlive(boolean b)
    {
      alive = b;
      super.setVisible(b && lwVisible);
    }

    public void setPosition(float pos)
    {
      // Clamped to 0..1, so a reflected 150 percent becomes 1.0.
      position = Math.max(0, Math.min(1, pos));
      lpos = getPercent();
      setLocationByCenter();
    }

    /**
     * Rounded percent: 0.337 gives 34.
     */
    int getPercent() { return Math.round(position * 100); }

    public void setSizeWithoutReshapeLinks(int w, int h)
    {
      // FObject.setBounds calls moved, which link words leave empty, so their link is not touched.
      super.setBounds(getX(), getY(), w, h);
    }

    public void setLocationByCenter()
    {
      Point c = link.pointAt(position);
      super.setBounds(c.x - getWidth() / 2, c.y - getHeight() / 2, getWidth(), getHeight());
      if (selected.contains(this)) relocateHandles();
    }

    /**
     * ドラッグした点に一番近いリンク上の位置に動かす
     */
    void dragTo(Point p)
    {
      // Projects the pointer onto the segment and clamps the fraction; a zero-length link leaves
      // the word in place. Example: link (0,0) to (100,0) and pointer (30,40) give 0.3.
      double dx = link.p2.x - link.p1.x, dy = link.p2.y - link.p1.y;
      double l2 = dx * dx + dy * dy;
      if (l2 == 0) return;
      position = (float)Math.max(0, Math.min(1, ((p.x - link.p1.x) * dx + (p.y - link.p1.y) * dy) / l2));
      setLocationByCenter();
    }

    protected void paintComponent(Graphics g)
    {
      Graphics2D g2 = (Graphics2D)g;
      Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
      g.setColor(getBackground());
      g.fillRect(0, 0, r.width - 1, r.height - 1);
      g.setColor(Color.lightGray);
      g.drawRect(0, 0, r.width - 1, r.height - 1);
      paintText(g, r);
      paintMarks(g2, r);
    }
  }

  /**
   * 選択されたオブジェクトの角にある大きさ変更用のつまみ
   */
  public class ResizeHandle extends JComponent
  {
    /**
     * Handles are 8 pixels square and centred on their corner.
     */
    static final int SIZE = 8;
    FObject target;
    int corner; //0:左上 1:右上 2:右下 3:左下
    Rectangle startBounds;
    Point startPoint;

    ResizeHandle(FObject target, int corner)
    {
      this.target = target;
      this.corner = corner;
      setSize(SIZE, SIZE);
      // Corners 0 and 2 share one diagonal and use the NW cursor; 1 and 3 use NE.
      setCursor(Cursor.getPredefinedCursor(corner == 0 || corner == 2 ? Cursor.NW_RESIZE_CURSOR : Cursor.NE_RESIZE_CURSOR));
      addMouseListener(new ResizeHandleMouseAdapter(this));
      addMouseMotionListener(new ResizeHandleMouseMotionAdapter(this));
      relocate();
    }

    void relocate()
    {
      Rectangle r = target.getBounds();
      int x = (corner == 1 || corner == 2) ? r.x + r.width - SIZE / 2 : r.x - SIZE / 2;
      int y = (corner >= 2) ? r.y + r.height - SIZE / 2 : r.y - SIZE / 2;
      setLocation(x, y);
    }

    public void mPressed(MouseEvent e)
    {
      startBounds = target.getBounds();
      // Positions are converted to sheet coordinates because the handle itself moves during the
      // drag.
      startPoint = SwingUtilities.convertPoint(this, e.getPoint(), FNodeSheet.this);
    }

    public void mDragged(MouseEvent e)
    {
      if (startPoint == null) return;
      Point p = SwingUtilities.convertPoint(this, e.getPoint(), FNodeSheet.this);
      Rectangle r = getResized(p.x - startPoint.x, p.y - startPoint.y);
      // Bounds change locally while dragging; nothing is sent until release.
      if (target instanceof FLWord) {
        ((FLWord)target).setSizeWithoutReshapeLinks(r.width, r.height);
        ((FLWord)target).setLocationByCenter();
      } else {
        target.setBounds(r.x, r.y, r.width, r.height);
      }
      relocateHandles();
    }

    public void mReleased(MouseEvent e)
    {
      if (startPoint == null) return;
      Rectangle r = target.getBounds();
      int x = adjustGrid(r.x), y = adjustGrid(r.y);
      // Left and top edges are snapped, and width and height reach to the snapped right and bottom
      // edges, at least one grid cell. Example at grid 20: (93,48,77,31) gives x 100, y 40, width
      // 180 - 100 = 80, height 80 - 40 = 40.
      int w = Math.max(gridWidth, adjustGrid(r.x + r.width) - x), h = Math.max(gridWidth, adjustGrid(r.y + r.height) - y);
      if (target instanceof FLWord) {
        // Link words keep their raw size; their position comes from the link.
        w = r.width;
        h = r.height;
      }
      startPoint = null;
      // Arrange is sent only if the bounds differ from the press; the local bounds stay until the
      // reflected command sets them.
      if (!r.equals(startBounds)) send(target.OID, KDAction.Arrange, x + PS + y + PS + w + PS + h);
    }

    Rectangle getResized(int dx, int dy)
    {
      Rectangle r = new Rectangle(startBounds);
      // The minimum side is half a grid or the handle size, whichever is larger. Dragging a left
      // or top edge past it pins the opposite edge: corner 0 of (100,100,80,40) dragged 90 right
      // at grid 20 ends at x 170, width 10, keeping the right edge at 180.
      int min = Math.max(gridWidth / 2, SIZE);
      if (corner == 0 || corner == 3) { r.x += dx; r.width -= dx; }
      else r.width += dx;
      if (corner <= 1) { r.y += dy; r.height -= dy; }
      else r.height += dy;
      if (r.width < min) { if (corner == 0 || corner == 3) r.x -= min - r.width; r.width = min; }
      if (r.height < min) { if (corner <= 1) r.y -= min - r.height; r.height = min; }
      return r;
    }

    protected void paintComponent(Graphics g)
    {
      g.setColor(colorSelected);
      g.fillRect(0, 0, SIZE, SIZE);
    }
  }
}
