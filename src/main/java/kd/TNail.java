/*
 * Keeps a scaled-down copy of one sheet. reflectCommand parses the same command strings the sheet
 * receives and creates, moves, resizes, recolours or hides FObject children, which are kept in
 * fobjects by key. Each FObject's rescale then maps its sheet rectangle into thumbnail pixels
 * below a dark title strip. setScale fixes the ratio from TNailWidth and the sheet width and must
 * run before any coordinate is trusted; the constructor calls it. setViewPoint and setViewSize
 * track the sheet frame's visible range, which is painted as a red rectangle over the children,
 * and dragView turns drags of that rectangle back into sheet scroll positions through the
 * ClientPanel.
 */
package kd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 開いているシートのサムネイル.<br>
 * シートと同じコマンドを受け取ってオブジェクトを縮小表示し、
 * シートのフレームが表示している範囲を四角で示す。
 */
public class TNail extends JPanel
{
  /**
   * Shared by every thumbnail, but a changed value only takes effect in thumbnails whose setScale
   * runs afterwards.
   */
  public static int TNailWidth = 160;

  ClientPanel client;
  TNailPanel panel;
  int SID;
  Dimension sheetSize;
  String title;
  Font titleFont = KDUtil.getFontForTNail();
  /**
   * Font height plus 4; every y drawn inside the thumbnail is shifted down by it, so the title
   * strip never overlaps objects.
   */
  int titleHeight;
  float scale = 1;

  /**
   * Keys are the command's OID with a type prefix (node, group or link) in front, so the same key
   * string also tells the object's kind.
   */
  Hashtable fobjects = new Hashtable(); //OID -> FObject
  /**
   * While false, the repaint override drops requests, so a burst of commands can be applied
   * without repeated painting.
   */
  boolean repaintable = true;

  //シートの表示範囲（シートの座標）
  int sheetViewX = 0, sheetViewY = 0, sheetViewW = 0, sheetViewH = 0;
  //シートの表示範囲（サムネイルの座標）
  int viewX, viewY, viewW, viewH;
  /**
   * Mouse position and rectangle origin captured at press time; dragView measures the drag from
   * these.
   */
  int xPressedOnTNail, yPressedOnTNail;
  int viewXPressedOnTNail, viewYPressedOnTNail;
  boolean allowDraggingView = false;

  static Color colorView = new Color(224, 0, 0);

  public TNail(ClientPanel client, TNailPanel panel, int UID, int SID, Dimension sheetSize, int fontSize,
               String groupName, String sheetName)
  {
    // A null layout lets each FObject keep exactly the bounds its rescale sets.
    super(null);
    this.client = client;
    this.panel = panel;
    this.SID = SID;
    this.sheetSize = sheetSize;
    title = KDS.getSheetTitle(groupName, sheetName);
    titleHeight = getFontMetrics(titleFont).getHeight() + 4;
    setBackground(Color.white);
    setBorder(BorderFactory.createLineBorder(Color.black));
    addMouseListener(new TNailMouseListener(this));
    addMouseMotionListener(new TNailDragListener(this));
    setScale();
  }

  public void setScale()
  {
    // For a sheet 800 wide and 600 high, scale is 160/800 = 0.2 and the height becomes titleHeight
    // + 120.
    scale = (float)TNailWidth / sheetSize.width;
    setSize(TNailWidth, titleHeight + Math.round(sheetSize.height * scale));
    relayout();
    // Reapplies the stored sheet-coordinate view so the red rectangle matches the new scale.
    setViewPoint(sheetViewX, sheetViewY);
    setViewSize(sheetViewW, sheetViewH);
  }

  public void setViewPoint(int x, int y)
  {
    sheetViewX = x;
    sheetViewY = y;
    viewX = Math.round(x * scale);
    // viewX and viewY are thumbnail pixels, with the title strip added to y; sheetViewX and
    // sheetViewY keep the unscaled values for later rescaling.
    viewY = titleHeight + Math.round(y * scale);
    repaint();
  }

  public void setViewSize(int w, int h)
  {
    sheetViewW = w;
    sheetViewH = h;
    viewW = Math.round(w * scale);
    viewH = Math.round(h * scale);
    repaint();
  }

  /**
   * 表示範囲の四角をドラッグして、シートのフレームをスクロールする
   */
  public void dragView(int x, int y)
  {
    // Moves the pressed rectangle origin by the mouse delta and divides by scale. Example at scale
    // 0.2: origin 40, pressed at 41, now at 61, so (40 + 61 - 41) / 0.2 = 300. Negative results
    // clamp to 0, and y first removes the title strip height.
    int sx = Math.max(0, Math.round((viewXPressedOnTNail + x - xPressedOnTNail) / scale));
    int sy = Math.max(0, Math.round((viewYPressedOnTNail + y - yPressedOnTNail - titleHeight) / scale));
    client.dragSheet(SID, sx, sy);
    // The rectangle follows the scroll value the frame reports after dragSheet rather than sx and
    // sy, so it shows where the frame actually ended up.
    java.awt.Point p = client.getSheet(SID).parent.getViewScrollBarValue();
    setViewPoint(p.x, p.y);
  }

  public void toTop()
  {
    panel.toTop(this);
  }

  public void setRepaintable(boolean r)
  {
    repaintable = r;
    if (r) repaint();
  }

  /**
   * Component.repaint() goes through this overload, so gating it here also silences plain
   * repaint() calls.
   */
  public void repaint(long tm, int x, int y, int w, int h)
  {
    if (repaintable) super.repaint(tm, x, y, w, h);
  }

  FObject getFObject(String OID)
  {
    // A null key would make Hashtable.get throw, so a missing OID maps to null first.
    return (OID == null) ? null : (FObject)fobjects.get(OID);
  }

  /**
   * シートと同じコマンド UID PS OID PS op PS params... を反映する
   */
  public void reflectCommand(String command)
  {
    // The -1 limit keeps trailing empty fields, so an empty last parameter still counts. A command
    // of only UID, OID and op yields 3 fields and is ignored.
    String[] a = command.split(FNodeSheet.PS, -1);
    if (a.length < 4) return;
    String OID = a[1], op = a[2];
    String[] p = new String[a.length - 3];
    System.arraycopy(a, 3, p, 0, p.length);
    try {
      if (op.equals(KDAction.CreateObjects)) {
        // A multi-object creation is expanded into one command line per object, and each line is
        // fed back through this method.
        Vector lines = FNodeSheet.expandPaste(a[0], p);
        for (int i = 0; i < lines.size(); i++) reflectCommand((String)lines.get(i));
      } else if (op.equals(KDAction.CreateNode) || op.equals(KDAction.CreateImageNode)) {
        // p[0] to p[3] are x, y, width and height in sheet coordinates. Plain nodes take p[4] as
        // an ARGB value with alpha kept, while image nodes are drawn light grey.
        FObject fo = addFObject(FNodeSheet.FOT_FNode + OID, new Rectangle(FNodeSheet.toInt(p[0]), FNodeSheet.toInt(p[1]),
          FNodeSheet.toInt(p[2]), FNodeSheet.toInt(p[3])));
        fo.color = op.equals(KDAction.CreateNode) ? new Color(FNodeSheet.toInt(p[4]), true) : Color.lightGray;
      } else if (op.equals(KDAction.CreateGroup)) {
        FObject fo = addFObject(FNodeSheet.FOT_FGroup + OID, new Rectangle(FNodeSheet.toInt(p[0]), FNodeSheet.toInt(p[1]),
          FNodeSheet.toInt(p[2]), FNodeSheet.toInt(p[3])));
        fo.color = FNodeSheet.colorGroupBack;
        // Member keys are separated by KDUtil.VS and looked up as given; entries that match no
        // existing key are dropped.
        String[] ms = (p.length > 4 && p[4].length() > 0) ? p[4].split(KDUtil.VS) : new String[0];
        for (int i = 0; i < ms.length; i++) if (getFObject(ms[i]) != null) fo.members.add(getFObject(ms[i]));
      } else if (op.equals(KDAction.CreateLink)) {
        FObject from = getFObject(p[0]), to = getFObject(p[1]);
        // A link is skipped when either end is unknown. This return also skips the final repaint.
        if (from == null || to == null) return;
        // A link's rectangle stays empty because rescale takes its bounds from the two end
        // centres.
        FObject fo = addFObject(FNodeSheet.FOT_FLink + OID, new Rectangle());
        fo.from = from;
        fo.to = to;
        fo.color = FNodeSheet.colorLink;
        fo.rescale();
      } else {
        // Edits look up the command's OID as given, without adding a type prefix.
        FObject fo = getFObject(OID);
        if (fo == null) return;
        if (op.equals(KDAction.Move)) {
          // Moving by the delta rather than setting the position lets the group's members shift by
          // the same amount. Example: a node at (40, 40) moved to (140, 100) gives dx 100 and dy
          // 60.
          int dx = FNodeSheet.toInt(p[0]) - fo.r.x, dy = FNodeSheet.toInt(p[1]) - fo.r.y;
          fo.r.translate(dx, dy);
          for (int i = 0; i < fo.members.size(); i++) ((FObject)fo.members.get(i)).r.translate(dx, dy);
        } else if (op.equals(KDAction.Arrange)) {
          fo.r.setBounds(FNodeSheet.toInt(p[0]), FNodeSheet.toInt(p[1]), FNodeSheet.toInt(p[2]), FNodeSheet.toInt(p[3]));
          // After a group is resized, its members are recomputed from which nodes it now contains.
          if (OID.startsWith(FNodeSheet.FOT_FGroup)) updateMembers(fo);
        } else if (op.equals(KDAction.SetColor)) {
          fo.color = new Color(FNodeSheet.toInt(p[0]), true);
        } else if (op.equals(KDAction.Erase)) {
          // Erased objects stay in fobjects with alive false, so a later rescale keeps them hidden
          // and updateMembers skips them.
          fo.alive = false;
          fo.members.clear();
          fo.setVisible(false);
        } else {
          // Unknown operations change nothing and neither relayout nor repaint.
          return;
        }
        // Everything is rescaled because link bounds depend on the nodes they join.
        relayout();
      }
    } catch (RuntimeException e) {
      System.out.println("TNail.reflectCommand() " + command);
      e.printStackTrace();
    }
    repaint();
  }

  FObject addFObject(String OID, Rectangle r)
  {
    FObject fo = new FObject(OID, r);
    fobjects.put(OID, fo);
    //グループは一番下、リンクはノードの下
    add(fo, OID.startsWith(FNodeSheet.FOT_FNode) ? 0 : getComponentCount());
    fo.rescale();
    return fo;
  }

  void updateMembers(FObject group)
  {
    // Membership is rebuilt from scratch: only live nodes whose rectangle lies fully inside the
    // group's rectangle are kept.
    group.members.clear();
    Object[] os = fobjects.values().toArray();
    for (int i = 0; i < os.length; i++) {
      FObject fo = (FObject)os[i];
      if (fo != group && fo.alive && fo.OID.startsWith(FNodeSheet.FOT_FNode) && group.r.contains(fo.r)) group.members.add(fo);
    }
  }

  void relayout()
  {
    Object[] os = fobjects.values().toArray();
    for (int i = 0; i < os.length; i++) ((FObject)os[i]).rescale();
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    g.setColor(Color.darkGray);
    g.fillRect(0, 0, getWidth(), titleHeight);
    g.setColor(Color.white);
    g.setFont(titleFont);
    // Puts the text baseline so that the descenders end 4 pixels above the bottom of the strip.
    g.drawString(title, 4, titleHeight - 4 - g.getFontMetrics().getDescent());
  }

  /**
   * Drawing after the children keeps the view rectangle above every object.
   */
  protected void paintChildren(Graphics g)
  {
    super.paintChildren(g);
    g.setColor(colorView);
    // drawRect covers w+1 pixels, so the -1 makes the outline exactly viewW wide. Math.max keeps a
    // 1-pixel mark even before any view size is set.
    g.drawRect(viewX, viewY, Math.max(1, viewW - 1), Math.max(1, viewH - 1));
  }

  /**
   * サムネイル上のオブジェクト
   */
  class FObject extends JComponent
  {
    TNail tnail = TNail.this;
    String OID;
    Rectangle r;   //シートの座標
    Color color = Color.gray;
    boolean alive = true;
    /**
     * Non-null from and to make this object a link; nodes and groups leave them null.
     */
    FObject from, to;
    Vector members = new Vector();

    FObject(String OID, Rectangle r)
    {
      this.OID = OID;
      this.r = r;
      addMouseListener(new TNailReleaseListener(this));
    }

    void rescale()
    {
      if (from != null) {
        Rectangle c = new Rectangle(center(from));
        c.add(center(to));
        // Bounds are the box spanning both centres, padded so the line's pixels fit. Example:
        // centres (10, 20) and (30, 25) give bounds (9, 19, 23, 8).
        setBounds(c.x - 1, c.y - 1, c.width + 3, c.height + 3);
      } else {
        // At scale 0.2 an 80x40 node becomes 16x8; Math.max keeps at least 2 pixels so tiny
        // objects stay visible.
        setBounds(Math.round(r.x * scale), titleHeight + Math.round(r.y * scale),
          Math.max(2, Math.round(r.width * scale)), Math.max(2, Math.round(r.height * scale)));
      }
      setVisible(alive);
    }

    java.awt.Point center(FObject fo)
    {
      // Halves are taken as floats and rounding happens after scaling, so odd sizes do not drift
      // by a pixel.
      return new java.awt.Point(Math.round((fo.r.x + fo.r.width / 2f) * scale),
        titleHeight + Math.round((fo.r.y + fo.r.height / 2f) * scale));
    }

    public boolean contains(int x, int y)
    {
      // A link never reports a hit, so mouse events over its bounding box reach the objects
      // beneath it.
      return (from == null) && super.contains(x, y);
    }

    protected void paintComponent(Graphics g)
    {
      g.setColor(color);
      if (from != null) {
        java.awt.Point a = center(from), b = center(to);
        // End centres are in thumbnail coordinates and are shifted by this component's origin to
        // draw locally.
        g.drawLine(a.x - getX(), a.y - getY(), b.x - getX(), b.y - getY());
      } else {
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Color.gray);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
      }
    }
  }
}
