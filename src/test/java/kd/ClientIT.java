/*
 * Integration tests that start two KDS clients against one server core, each logged in as a
 * different user of the same group and opened on one shared sheet. They drive alice's sheet on the
 * Swing event thread and poll bob's sheet until the same state arrives. Fixtures are built once in
 * start and shared by all tests, so objects from one test remain for later ones and each test uses
 * its own area of the sheet; unselect clears both selections before every test. Helpers synthesize
 * mouse press, drag and release sequences, and created compares alice's object keys before and
 * after an action to find the OID it produced, then waits until bob has it too.
 */
package kd;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two real clients (kd.KDS) logged in as different users on one sheet, through the hosted server.
 */
public class ClientIT
{
  static ClientCore cc;
  /**
   * Group, user and sheet ids returned by the server while setting up; A is alice's user and B is
   * bob's.
   */
  static int GID, A, B, SID;
  static KDS alice, bob;
  static FNodeSheet as, bs;

  @BeforeClass
  public static void start() throws Exception
  {
    cc = TestKit.core();
    GID = TestKit.newGroup(cc);
    A = TestKit.newUser(cc, GID, "pw");
    B = TestKit.newUser(cc, GID, "pw");
    SID = TestKit.newSheet(cc, GID);
    // Both clients open the same SID, so every edit from one must reach the other through the
    // server.
    alice = TestKit.startClient(GID, A, "pw", SID);
    bob = TestKit.startClient(GID, B, "pw", SID);
    as = alice.client.getSheet(SID);
    bs = bob.client.getSheet(SID);
  }

  /** Each job starts with nothing selected, as after a click on the empty sheet. */
  @Before
  public void unselect() throws Exception
  {
    TestKit.onEdt(() -> {
      as.clearSelection();
      bs.clearSelection();
    });
  }

  @AfterClass
  public static void stop() throws Exception
  {
    TestKit.stopClient(alice);
    TestKit.stopClient(bob);
  }

  static MouseEvent mouse(java.awt.Component c, int id, int x, int y, int clicks)
  {
    return new MouseEvent(c, id, 0, 0, x, y, clicks, false, MouseEvent.BUTTON1);
  }

  /** Presses at from, drags and releases at to on the sheet, as the mouse would. */
  static void drag(FNodeSheet s, Point from, Point to) throws Exception
  {
    TestKit.onEdt(() -> dragNow(s, from, to));
  }

  static void dragNow(FNodeSheet s, Point from, Point to)
  {
    s.mPressed(mouse(s, MouseEvent.MOUSE_PRESSED, from.x, from.y, 1));
    // A midpoint drag comes first so the sheet sees movement before the end point. Integer halves:
    // from (60, 60) to (160, 120) passes (110, 90).
    s.mDragged(mouse(s, MouseEvent.MOUSE_DRAGGED, (from.x + to.x) / 2, (from.y + to.y) / 2, 0));
    s.mDragged(mouse(s, MouseEvent.MOUSE_DRAGGED, to.x, to.y, 0));
    s.mReleased(mouse(s, MouseEvent.MOUSE_RELEASED, to.x, to.y, 1));
  }

  static void click(FNodeSheet s, Point p) throws Exception
  {
    // A click is a zero-length drag through press, drag and release, not a mouseClicked event.
    drag(s, p, p);
  }

  /** Runs the action on alice's sheet and returns the OID of the object of that prefix it made. */
  static String created(String prefix, Runnable action) throws Exception
  {
    // Keys are snapshotted before the action so that only new keys with the prefix ("n", "l" or
    // "g") are candidates.
    Set<Object> before = new HashSet<>(as.fobjects.keySet());
    TestKit.onEdt(action);
    TestKit.waitFor(() -> as.fobjects.keySet().stream().anyMatch(k -> !before.contains(k) && ((String)k).startsWith(prefix)));
    String OID = (String)as.fobjects.keySet().stream().filter(k -> !before.contains(k) && ((String)k).startsWith(prefix)).findFirst().get();
    // Returning only after bob has the object lets callers inspect both sides at once.
    TestKit.waitFor(() -> bs.getFObject(OID) != null);
    return OID;
  }

  static Point center(FNodeSheet.FObject fo)
  {
    return new Point(fo.getX() + fo.getWidth() / 2, fo.getY() + fo.getHeight() / 2);
  }

  @Test
  public void openSheetShowsTheUsersAndTheirPointers() throws Exception
  {
    assertEquals(800, as.getWidth());
    // Both users must be listed before bob's pointer can be looked for on alice's frame.
    TestKit.waitFor(() -> alice.client.getUsersInfo().users.size() == 2);
    TestKit.onEdt(() -> {
      bs.setMousePosition(new Point(100, 120));
      bs.setShowMyMouseCursor(true);
    });
    TestKit.waitFor(() -> {
      // Bob's pointer is stored on alice's frame under bob's UID as a string.
      FNSFrame.MouseInfo mi = (FNSFrame.MouseInfo)as.parent.mouseInfos.get(Integer.toString(B));
      return mi != null && mi.x == 100 && mi.y == 120 && mi.visible;
    });
  }

  @Test
  public void nodesAreCreatedEditedLockedMovedResizedColouredAndErased() throws Exception
  {
    String n = created("n", () -> as.createNode(40, 40, 80, 40, Color.yellow.getRGB()));
    FNodeSheet.FObject a = as.getFObject(n), b = bs.getFObject(n);
    assertEquals(a.getBounds(), b.getBounds());

    // A double click at (50, 50), inside the node at (40, 40) with size 80x40, opens the input box
    // on that node.
    TestKit.onEdt(() -> as.mClicked(mouse(as, MouseEvent.MOUSE_CLICKED, 50, 50, 2)));
    assertSame(a, as.inputBoxTarget);
    TestKit.onEdt(() -> as.textChanged(a, "共同作業の文"));
    TestKit.waitFor(() -> "共同作業の文".equals(b.getText()));
    TestKit.waitFor(() -> b.getWidth() > 80);            // the node grew with its text

    // Editing leaves the node locked by alice, and bob's copy records her UID.
    TestKit.waitFor(() -> Integer.toString(A).equals(b.lockUID));
    assertEquals(new Color(0xff336699), bob.client.getUser(b.lockUID).color);    // the mark's colour
    TestKit.onEdt(() -> bs.select(n, true));
    // Bob's attempt to select the node fails while alice holds it.
    assertFalse(bs.selected.contains(b));                 // locked by alice

    drag(as, center(a), new Point(center(a).x + 100, center(a).y + 60));
    // Dragging by (100, 60) moves the node from (40, 40) to (140, 100) on bob's side as well.
    TestKit.waitFor(() -> b.getLocation().equals(new Point(140, 100)));
    FNodeSheet.ResizeHandle h = (FNodeSheet.ResizeHandle)as.handles.get(2);
    TestKit.onEdt(() -> {
      h.mPressed(mouse(h, MouseEvent.MOUSE_PRESSED, 4, 4, 1));
      h.mDragged(mouse(h, MouseEvent.MOUSE_DRAGGED, 44, 24, 0));
      h.mReleased(mouse(h, MouseEvent.MOUSE_RELEASED, 44, 24, 1));
    });
    // The handle is dragged 20 pixels down, so the height goes from 40 to 60. Width is only
    // compared between the clients, because the text already widened the node.
    TestKit.waitFor(() -> b.getHeight() == a.getHeight() && b.getWidth() == a.getWidth() && a.getHeight() == 60);
    TestKit.onEdt(() -> as.setColor(new Color(0, 0, 255, 128)));
    // getRGB includes alpha, so the 128 alpha must also survive the round trip.
    TestKit.waitFor(() -> b.getBackground().getRGB() == new Color(0, 0, 255, 128).getRGB());

    TestKit.onEdt(as::erase);
    TestKit.waitFor(() -> !b.alive && !a.alive);
    // Erasing also releases alice's lock on bob's copy.
    TestKit.waitFor(() -> b.lockUID == null);
  }

  @Test
  public void linksWithLinkingWordsGroupsAndHighlight() throws Exception
  {
    String n1 = created("n", () -> as.createNode(300, 300, 80, 40, -1));
    String n2 = created("n", () -> as.createNode(500, 400, 80, 40, -1));
    // Link mode is restored in finally so that later tests edit in the normal mode even if link
    // creation fails.
    TestKit.onEdt(() -> as.setWorkMode(FNodeSheet.WM_Link));
    String l;
    try {
      l = created("l", () -> dragNow(as, center(as.getFObject(n1)), center(as.getFObject(n2))));
    } finally {
      TestKit.onEdt(() -> as.setWorkMode(FNodeSheet.WM_Edit));
    }
    FNodeSheet.FLink bl = (FNodeSheet.FLink)bs.getFObject(l);
    // Bob's link must point at bob's own node objects, not merely nodes with equal keys.
    assertSame(bs.getFObject(n1), bl.from);
    assertSame(bs.getFObject(n2), bl.to);
    assertTrue(bl.lWord.isVisible());

    // Clicking 20% of the way along the link selects the link itself rather than a node.
    click(as, ((FNodeSheet.FLink)as.getFObject(l)).pointAt(0.2f));
    assertSame(as.getFObject(l), as.selectedFLink);
    TestKit.waitFor(() -> new Color(0xff336699).equals(bl.markColor()));     // alice's lock, in her colour
    assertTrue(as.parent.rbtLWordVisible.isEnabled());
    // the linking word: caption, position along the link, size
    FNodeSheet.FLWord aw = ((FNodeSheet.FLink)as.getFObject(l)).lWord;
    TestKit.onEdt(() -> as.mClicked(mouse(as, MouseEvent.MOUSE_CLICKED, center(aw).x, center(aw).y, 2)));
    assertSame(aw, as.inputBoxTarget);
    TestKit.onEdt(() -> as.textChanged(aw, "原因"));
    TestKit.waitFor(() -> "原因".equals(bl.lWord.getText()));
    drag(as, center(aw), bl.pointAt(0.2f));
    // Dropping the linking word at the 20% point of the link stores 20 as its position along the
    // link.
    TestKit.waitFor(() -> bl.lWord.getPercent() == 20);
    FNodeSheet.ResizeHandle wh = (FNodeSheet.ResizeHandle)as.handles.get(2);
    int w0 = aw.getWidth();
    TestKit.onEdt(() -> {
      wh.mPressed(mouse(wh, MouseEvent.MOUSE_PRESSED, 4, 4, 1));
      wh.mDragged(mouse(wh, MouseEvent.MOUSE_DRAGGED, 34, 14, 0));
      wh.mReleased(mouse(wh, MouseEvent.MOUSE_RELEASED, 34, 14, 1));
    });
    // The handle moves 30 right and 10 down, so the word grows by 30 while its centre stays at the
    // 20% point.
    TestKit.waitFor(() -> bl.lWord.getWidth() == w0 + 30 && center(bl.lWord).equals(bl.pointAt(0.2f)));

    TestKit.onEdt(() -> {
      as.parent.vlmLinkWidth.setValue(5);                  // the frame's width control
      as.setLWordVisible(((FNodeSheet.FLink)as.getFObject(l)).lWord.getOID(), false);
    });
    TestKit.waitFor(() -> bl.getArrowWidth() == 5 && !bl.lWord.isVisible());

    // moving a node reshapes its link on the other client
    Point before = new Point(bl.p2);
    // Clicking empty space at (10, 10) ends the link selection so the following drag moves only
    // n2.
    click(as, new Point(10, 10));
    drag(as, center(as.getFObject(n2)), new Point(center(as.getFObject(n2)).x + 60, center(as.getFObject(n2)).y));
    TestKit.waitFor(() -> bl.p2.x == before.x + 60);

    TestKit.onEdt(() -> {
      as.select(n1, true);
      as.select(n2, true);
    });
    String g = created("g", as::createGroup);
    FNodeSheet.FGroup bg = (FNodeSheet.FGroup)bs.getFObject(g);
    // The link between the two grouped nodes becomes a member of the group too, and each node
    // records the group as its GID.
    assertTrue(bg.members.contains(bs.getFObject(n1)) && bg.members.contains(bl));
    assertEquals(g, bs.getFObject(n2).getGID());

    TestKit.onEdt(() -> as.setHighlight(n1, 1));
    TestKit.waitFor(() -> bs.getFObject(n1).highlight == 1);

    // The first click clears the selection; the second, just inside the group's corner, selects
    // the group so eraseGroup acts on it.
    click(as, new Point(10, 10));
    click(as, new Point(bg.getX() + 2, bg.getY() + 2));
    TestKit.onEdt(as::eraseGroup);
    TestKit.waitFor(() -> !bg.alive);
    // Erasing a group keeps its nodes and only removes their group id.
    assertTrue(bs.getFObject(n1).alive);
    assertNull(bs.getFObject(n1).getGID());
  }

  @Test
  public void imagesBackgroundCopyPasteAndJpeg() throws Exception
  {
    int IID = cc.registImage(TestKit.png(120, 90), GID, "img");

    String i = created("n", () -> as.createImageNode(20, 300, IID));
    // The image node takes the registered image's width of 120.
    TestKit.waitFor(() -> bs.getFObject(i).getWidth() == 120 && ((FNodeSheet.FNode)bs.getFObject(i)).image != null);

    TestKit.onEdt(() -> as.setBGImage(IID));
    // A background set without a scale shows at 100; the call without arguments clears it back to
    // 0 with no image.
    TestKit.waitFor(() -> bs.getBGScale() == 100 && bs.bgImage != null);
    TestKit.onEdt(() -> as.setBGImageScale(150));
    TestKit.waitFor(() -> bs.getBGScale() == 150);
    TestKit.onEdt(() -> as.setBGImage());
    TestKit.waitFor(() -> bs.getBGScale() == 0 && bs.bgImage == null);

    String n = created("n", () -> as.createNode(200, 500, 80, 40, -1));
    // Text containing a comma and a semicolon must come through copy and paste unchanged; bob must
    // count two nodes with it.
    TestKit.onEdt(() -> as.textChanged(as.getFObject(n), "copy,me;"));
    click(as, new Point(10, 10));
    TestKit.onEdt(() -> {
      as.select(n, true);
      as.select(i, true);
      as.copyFObjects();
      as.pasteFObjects();
    });
    TestKit.waitFor(() -> bs.fobjects.values().stream().filter(o -> "copy,me;".equals(((FNodeSheet.FObject)o).getText())).count() == 2);

    File jpg = File.createTempFile("sheet", ".jpg");
    TestKit.onEdt(() -> as.parent.createJpegFile(as, jpg.getPath()));
    BufferedImage out = ImageIO.read(jpg);
    // The exported JPEG must be as wide as the sheet, and the file name starts with the sheet name
    // and an underscore.
    assertEquals(as.getWidth(), out.getWidth());
    assertTrue(as.getFileName().startsWith(as.sheetName + "_"));
  }

  @Test
  public void replayShowsTheHistoryFromTheStartToTheLiveSheet() throws Exception
  {
    String n = created("n", () -> as.createNode(600, 100, 80, 40, -1));
    // A one-element array lets the lambda on the event thread hand the frame back to the test.
    final ReplayFNSFrame[] rf = new ReplayFNSFrame[1];
    TestKit.onEdt(() -> rf[0] = new ReplayFNSFrame(as));
    // Position last replays every done command and must match the live sheet; position 0 is the
    // start, with nothing on it.
    int last = as.doneCommands.size();
    assertEquals(0, rf[0].rfns.fobjects.size());
    TestKit.onEdt(() -> rf[0].rPanel.setPosition(last));
    assertEquals(SheetTest.state(as), SheetTest.state(rf[0].rfns));
    TestKit.onEdt(() -> rf[0].rPanel.setPosition(0));
    assertEquals("{} bg-1/0", SheetTest.state(rf[0].rfns));

    TestKit.onEdt(() -> {
      StringDynamicArray marks = new StringDynamicArray();
      marks.add("2");
      marks.add("1");
      rf[0].rPanel.addBookMarkPositions(marks);
      rf[0].rbtDispOnSheet.doClick();
      rf[0].chbDispOID.doClick();
    });
    // Bookmarks added as 2 then 1 come back sorted as 1, 2.
    assertArrayEquals(new int[] {1, 2}, rf[0].rPanel.getBookMarkPositions());
    assertEquals(FNodeSheet.DNM_OnSheet, rf[0].rfns.dispNameMethod);
    assertTrue(rf[0].rfns.dispOID);
    // names by tooltip: the replay sheet is shown tooltips and answers with the creator
    TestKit.onEdt(() -> {
      rf[0].rPanel.setPosition(last);
      rf[0].rbtDispOnToolTip.doClick();
    });
    FNodeSheet r = rf[0].rfns;
    // In tooltip mode the replay sheet is registered with the shared ToolTipManager and names an
    // object's creator.
    assertTrue(Arrays.asList(r.getMouseListeners()).contains(ToolTipManager.sharedInstance()));
    Point c = center(r.getFObject(n));
    assertEquals(alice.client.getOwnerName(A), r.getToolTipText(mouse(r, MouseEvent.MOUSE_MOVED, c.x, c.y, 0)));
    TestKit.onEdt(() -> rf[0].dispose());
  }

  @Test
  public void namesShowWhoMadeOrHoldsAnObject() throws Exception
  {
    String n = created("n", () -> as.createNode(40, 500, 80, 40, -1));
    FNodeSheet.FObject b = bs.getFObject(n);
    MouseEvent over = mouse(bs, MouseEvent.MOUSE_MOVED, center(b).x, center(b).y, 0);
    assertNull(bs.getToolTipText(over));
    TestKit.onEdt(() -> bs.setDispNameMethod(FNodeSheet.DNM_OnToolTip));
    TestKit.waitFor(() -> b.lockUID == null);
    // While no one holds the node, the tooltip names its creator; once bob's click selects it, the
    // tooltip names bob.
    assertEquals(bob.client.getOwnerName(A), bs.getToolTipText(over));      // the creator
    click(bs, center(b));
    assertEquals(bob.client.getOwnerName(B), bs.getToolTipText(over));      // the one who holds it
    TestKit.onEdt(() -> {
      bs.setDispNameMethod(FNodeSheet.DNM_OnSheet);
      bs.setDispNameMethod(FNodeSheet.DNM_DispOID);
    });
    // Leaving tooltip mode stops the tooltips, and the DispOID mode turns on OID display.
    assertNull(bs.getToolTipText(over));
    assertTrue(bs.dispOID);
    click(bs, new Point(790, 590));
  }

  @Test
  public void thumbnailFollowsTheSheetAndScrollsItsFrame() throws Exception
  {
    TNail tn = alice.client.getTNail(Integer.toString(SID));
    String n = created("n", () -> as.createNode(700, 500, 80, 40, -1));
    TestKit.waitFor(() -> tn.getFObject(n) != null && tn.getFObject(n).isVisible());
    TestKit.onEdt(() -> {
      // Simulates a press 1 pixel inside the view rectangle, then a drag of 20 right and 10 down,
      // which scrolls the sheet by 20/scale.
      tn.xPressedOnTNail = tn.viewX + 1;
      tn.yPressedOnTNail = tn.viewY + 1;
      tn.viewXPressedOnTNail = tn.viewX;
      tn.viewYPressedOnTNail = tn.viewY;
      tn.dragView(tn.viewX + 1 + 20, tn.viewY + 1 + 10);
    });
    // Either the frame scrolled or its horizontal bar has no room to scroll; in both cases the
    // thumbnail must report the frame's actual value.
    TestKit.waitFor(() -> as.parent.getViewScrollBarValue().x > 0 || as.parent.jsbh.getMaximum() <= as.parent.jsbh.getVisibleAmount());
    assertEquals(as.parent.getViewScrollBarValue().x, tn.sheetViewX);
  }

  @Test
  public void thumbnailsComeToTheTopAndGoWithTheirSheet() throws Exception
  {
    int SID2 = TestKit.newSheet(cc, GID);
    // invokeLater leaves the test thread free to answer the sheet chooser through
    // TestKit.chooseSheet.
    SwingUtilities.invokeLater(() -> alice.client.tNPanel.btnSelectSheet.doClick());
    TestKit.chooseSheet(GID, SID2);
    TestKit.waitFor(() -> alice.client.getTNail(Integer.toString(SID2)) != null);
    TNail first = alice.client.getTNail(Integer.toString(SID)), second = alice.client.getTNail(Integer.toString(SID2));
    TestKit.waitFor(() -> alice.client.tNPanel.getTop() == second);
    TestKit.onEdt(() -> new TNailMouseListener(first).mouseClicked(mouse(first, MouseEvent.MOUSE_CLICKED, 5, 5, 1)));
    // A single click on a thumbnail selects its sheet's frame; a double click also brings that
    // thumbnail to the top.
    assertTrue(as.parent.isSelected());
    TestKit.onEdt(() -> new TNailMouseListener(first).mouseClicked(mouse(first, MouseEvent.MOUSE_CLICKED, 5, 5, 2)));
    TestKit.waitFor(() -> alice.client.tNPanel.getTop() == first && !alice.client.tNPanel.toWait);
    TestKit.onEdt(() -> alice.client.getSheet(SID2).parent.doDefaultCloseAction());
    // Closing the second sheet's frame removes both its thumbnail and its sheet from the client.
    TestKit.waitFor(() -> alice.client.getTNail(Integer.toString(SID2)) == null);
    assertFalse(alice.client.tNPanel.getTNails().contains(second));
    assertNull(alice.client.getSheet(SID2));
  }

  @Test
  public void editsMadeWhileTheServerIsUnreachableAreSentLater() throws Exception
  {
    java.net.URL url = alice.client.serverURL;
    // Port 1 on localhost makes sends fail until the URL is restored in finally. The node made
    // meanwhile must still reach bob once the connection is back.
    alice.client.serverURL = new java.net.URL("http://localhost:1/soap/servlet/rpcrouter");
    try {
      TestKit.onEdt(() -> as.createNode(420, 220, 80, 40, -1));
      TestKit.waitFor(() -> !alice.client.prevConnected);
    } finally {
      alice.client.serverURL = url;
    }
    TestKit.waitFor(() -> bs.fobjects.values().stream().anyMatch(o -> ((FNodeSheet.FObject)o).getLocation().equals(new Point(420, 220))));
  }

  @Test
  public void imageChooserForgetsAnotherGroupsImageAndKeepsACancel() throws Exception
  {
    int IID = cc.registImage(TestKit.png(30, 20), GID, "選ぶ画像");
    int other = TestKit.newGroup(cc);
    final PVIViewer[] v = new PVIViewer[1];
    TestKit.onEdt(() -> {
      v[0] = new PVIViewer(alice.client, PVIViewer.PV_SelectAndCreate, "");
      v[0].gt.setSelected(GID);
      v[0].refreshPVIView();
      v[0].pviv.setSelected(v[0].pviv.getPVLabel(IID));
      assertEquals(IID, v[0].getSelectedIID());
      v[0].gt.setSelected(other);
      v[0].refreshPVIView();
      // Choosing another group drops the selection made in the first group, so no image id is
      // returned.
      assertEquals(-1, v[0].getSelectedIID());
      v[0].gt.setRootSelected();
    });
    // With the root selected, the image-node button gives a warning that is dismissed; the chooser
    // stays open until it is canceled.
    SwingUtilities.invokeLater(v[0].btnImgNode::doClick);   // the root: a warning, the dialog stays
    JDialog warning = TestKit.waitWindow(JDialog.class);
    TestKit.onEdt(() -> DBManagerIT.option(warning, JOptionPane.OK_OPTION));
    TestKit.waitFor(() -> !warning.isVisible());
    TestKit.onEdt(() -> new PVIViewer.CancelAction(v[0]).actionPerformed(null));
    assertTrue(v[0].isCanceled());
    TestKit.onEdt(v[0]::dispose);
  }

  /** Presses the frame's local-file button and answers the file dialog and the registration dialog. */
  static void dropLocalFile(File f, java.util.function.Consumer<PVIViewer> answer) throws Exception
  {
    // invokeLater frees the test thread to wait for the file dialog and answer it.
    SwingUtilities.invokeLater(() -> as.parent.btnFromLocal.doClick());
    ImageFileDialog ifd = TestKit.waitWindow(ImageFileDialog.class);
    TestKit.onEdt(() -> {
      ifd.setSelectedFileName(f.getPath(), "local");
      new ImageFileDialog.OKAction(ifd).actionPerformed(null);
    });
    PVIViewer v = TestKit.waitWindow(PVIViewer.class);
    TestKit.onEdt(() -> {
      v.gt.setSelected(GID);
      v.txtName.setText("ローカル");
      answer.accept(v);
    });
  }

  @Test
  public void localImageFileBecomesANodeOrTheBackground() throws Exception
  {
    File f = File.createTempFile("local", ".png");
    ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "png", f);
    int images = ((String[])TestKit.call(cc, "getPVImages", GID)).length;
    Set<Object> before = new HashSet<>(bs.fobjects.keySet());
    dropLocalFile(f, v -> v.btnImgNode.doClick());
    TestKit.waitFor(() -> bs.fobjects.values().stream().anyMatch(o -> !before.contains(((FNodeSheet.FObject)o).OID)
      && ((FNodeSheet.FObject)o).getWidth() == 50 && ((FNodeSheet.FNode)o).image != null));
    // Turning the local file into a node also registers it as one more image of the group on the
    // server.
    assertEquals(images + 1, ((String[])TestKit.call(cc, "getPVImages", GID)).length);

    dropLocalFile(f, v -> v.btnBGImg.doClick());
    TestKit.waitFor(() -> bs.getBGScale() == 100 && bs.bgImage != null);
    TestKit.onEdt(() -> as.setBGImage());
    TestKit.waitFor(() -> bs.getBGScale() == 0);

    int n = bs.fobjects.size();
    dropLocalFile(f, v -> new PVIViewer.CancelAction(v).actionPerformed(null));
    // Waiting two mouse intervals gives a possible command time to arrive, so the unchanged count
    // shows that the cancel created nothing; the server then holds two more images than at start.
    Thread.sleep(2 * alice.client.mouseInterval);
    assertEquals(n, bs.fobjects.size());
    assertEquals(images + 2, ((String[])TestKit.call(cc, "getPVImages", GID)).length);
  }
}
