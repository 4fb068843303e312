/*
 * Feeds the live sheet, its replay and its thumbnail the tab-separated lines the server returns,
 * then checks what each one shows. HISTORY drives one sheet through every op that the replay
 * brings back. state turns the visible objects into one ordered string, so the live sheet, the
 * replay stepped forward and the replay stepped back can all be compared line by line. Other tests
 * cover lock-aware selection, CID gap counting, the mouse status string, thumbnail scaling, a
 * sheet whose database is unreachable, and replay bookmarks.
 */
package kd;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import org.junit.Test;

import kd.replay.BookMarkListener;
import kd.replay.ReplayPanel;

/**
 * The live sheet, its replay and its thumbnail, fed the command lines the server hands back
 * (UID PS OID PS op PS params).
 */
public class SheetTest
{
  static FNodeSheet sheet()
  {
    FNodeSheet s = new FNodeSheet();
    s.setProps(7, 1, 800, 600, 20, 16, null);
    return s;
  }

  static String line(String... f) { return String.join("\t", f); }

  /** Every visible fact of the sheet, object by object (erased objects are not seen). */
  static String state(FNodeSheet s)
  {
    // Keyed by OID in a TreeMap, so the string does not depend on the order of fobjects and equal
    // states give equal strings.
    TreeMap<String, String> m = new TreeMap<>();
    for (Object o : s.fobjects.values()) {
      FNodeSheet.FObject fo = (FNodeSheet.FObject)o;
      // Skipping dead objects lets a state with an erased object match one where the object was
      // never made.
      if (!fo.alive) continue;
      String v = fo.getBounds() + " " + Integer.toHexString(fo.getBackground().getRGB())
        + " [" + fo.getText() + "] " + fo.GID + " h" + fo.highlight;
      if (fo instanceof FNodeSheet.FLWord) v += " vis" + fo.isVisible() + " pos" + ((FNodeSheet.FLWord)fo).getPercent();
      if (fo instanceof FNodeSheet.FLink) v += " w" + ((FNodeSheet.FLink)fo).getArrowWidth();
      if (fo instanceof FNodeSheet.FGroup) v += " " + ((FNodeSheet.FGroup)fo).members.size();
      m.put(fo.OID, v);
    }
    // The background image id and scale are part of the state too.
    return m + " bg" + s.bgIID + "/" + s.bgScale;
  }

  /** A history with every op that the replay brings back. */
  static final String[] HISTORY = {
    line("7", "0", "n", "20", "20", "80", "40", "-256"),
    line("7", "1", "n", "200", "20", "80", "40", "-1"),
    line("8", "n1", "c", "こんにちは"),
    line("7", "n0", "m", "40", "100"),
    line("7", "n1", "a", "200", "40", "120", "60"),
    line("8", "n0", "r", Integer.toString(0x80ff0000)),
    line("7", "0", "l", "n0", "n1", "2"),
    line("7", "w0", "c", "は"),
    line("7", "w0", "w", "25"),
    line("7", "w0", "u", "f"),
    line("7", "l0", "j", "6"),
    line("7", "w0", "a", "0", "0", "100", "30"),
    line("7", "0", "g", "20", "0", "320", "200", "n0,n1,l0"),
    line("7", "g0", "m", "40", "20"),
    line("7", "g0", "a", "40", "20", "200", "200"),
    line("7", "n0", "h", "1"),
    line("7", "*", "b", "1", "3", "100"),
    line("7", "*", "b", "2", "150"),
    line("7", "*", "b", "0"),
    line("7", "n0", "e", "."),
    line("7", "g0", "e", "."),
    line("7", "_", "y", "0,0;n,0,0,80,40,-1,A%2CB;n,100,0,80,40,-1,;l,n0,n1,3,t,50,x,60,20,-16777216;g,0,0,200,60,-1,n0:n1:l0",
         "1", "2", "1", "1", "2", "1", "1"),
  };

  @Test
  public void reflectedLinesBuildTheSheetAndAreLogged()
  {
    FNodeSheet s = sheet();
    // Each reflected line adds one entry to doneCommands and one to prevParams.
    for (String l : HISTORY) s.reflectCommand(l);
    assertEquals(HISTORY.length, s.doneCommands.size());
    assertEquals(HISTORY.length, s.prevParams.size());
    FNodeSheet.FObject n0 = s.getFObject("n0"), n1 = s.getFObject("n1");
    assertFalse(n0.alive);                                 // erased
    // n0 was moved to 40,100, and then group g0 moved from 20,0 to 40,20, a shift of 20,20, giving
    // 60,120.
    assertEquals(new Rectangle(60, 120, 80, 40), n0.getBounds()); // moved with its group
    assertEquals("こんにちは", n1.getText());
    assertNull(n1.GID);                                    // the group was dissolved, n1 stays
    // The colour is compared as an ARGB int, alpha included.
    assertEquals(0x80ff0000, n0.getBackground().getRGB());
    FNodeSheet.FLink l0 = (FNodeSheet.FLink)s.getFObject("l0");
    assertEquals(6, l0.getArrowWidth());
    assertFalse(l0.lWord.isVisible());
    assertEquals(-1, s.bgIID);
    assertEquals(0, s.getBGScale());
    // the paste made nodes n2, n3, link l1 and group g1 at the paste point
    assertEquals(new Rectangle(0, 0, 80, 40), s.getFObject("n2").getBounds());
    assertEquals("A,B", s.getFObject("n2").getText());
    FNodeSheet.FLink l1 = (FNodeSheet.FLink)s.getFObject("l1");
    assertSame(s.getFObject("n2"), l1.from);
    assertSame(s.getFObject("n3"), l1.to);
    assertEquals("x", l1.lWord.getText());
    assertEquals("g1", s.getFObject("n3").GID);
    // prevParams hold the values before each change
    assertArrayEquals(new String[] {"20", "20"}, ((KDCommand)s.prevParams.get(3)).getParams());
    assertArrayEquals(new String[] {"2", "1", "1", "2", "1", "1"}, ((KDCommand)s.prevParams.get(HISTORY.length - 1)).getParams());
  }

  @Test
  public void replayStepsForwardAndBackThroughEveryState()
  {
    FNodeSheet s = sheet();
    List<String> states = new ArrayList<>();
    // states[0] is the empty sheet, and states[i + 1] is the state after HISTORY[i].
    states.add(state(s));
    for (String l : HISTORY) {
      s.reflectCommand(l);
      states.add(state(s));
    }
    // The replay sheet starts with no objects and builds them as it steps.
    ReplayFNSheet r = new ReplayFNSheet(s);
    assertEquals(0, r.fobjects.size());
    int prev = -1;
    for (int i = 0; i < HISTORY.length; i++) {
      // replay(prev, i) goes from the state after line prev to the state after line i, where -1
      // means before the first line.
      r.replay(prev, i);
      prev = i;
      assertEquals("forward " + i, states.get(i + 1), state(r));
    }
    assertEquals(state(s), state(r));
    // Steps back one line at a time down to -1, which must match the empty sheet in states[0].
    for (int i = HISTORY.length - 2; i >= -1; i--) {
      r.replay(prev, i);
      prev = i;
      assertEquals("back " + i, states.get(i + 1), state(r));
    }
    assertEquals(0, r.doneCommands.size() - HISTORY.length);  // the replay logs nothing
  }

  @Test
  public void selectionFollowsTheLocksOthersHold()
  {
    FNodeSheet s = sheet();
    s.reflectCommand(HISTORY[0]);
    s.reflectCommand(HISTORY[1]);
    s.select("n0", true);
    assertTrue(s.selected.contains(s.getFObject("n0")));
    s.reflectCommand(line("8", "n1", "s", "t"));          // another user locks n1
    s.select("n1", true);
    // Selecting a node that another user has locked has no effect.
    assertFalse(s.selected.contains(s.getFObject("n1")));
    s.reflectCommand(line("8", "n0", "s", "t"));          // the server gave n0 to the other user
    // A lock arriving for an already selected node removes it from the selection.
    assertFalse(s.selected.contains(s.getFObject("n0")));
    s.reflectCommand(line("8", "n1", "s", "f"));
    s.select("n1", true);
    // Once the lock is released, the node can be selected.
    assertTrue(s.selected.contains(s.getFObject("n1")));
    assertEquals(2, s.doneCommands.size());                // selection is not logged
  }

  @Test
  public void checkCIDCountsTheGapFromTheLastStoredCommand()
  {
    FNodeSheet s = sheet();
    // From no stored command, CID 1 gives a gap of 1.
    assertEquals(1, s.checkCID(1));
    // Negative CIDs, used for locks and mouse lines, give 0 and do not move the last stored CID.
    assertEquals(0, s.checkCID(-1));
    assertEquals(0, s.checkCID(-2));
    assertEquals(1, s.checkCID(2));
    // The last stored CID is 2, so 5 gives 5 - 2 = 3.
    assertEquals(3, s.checkCID(5));
  }

  @Test
  public void mouseStatusIsSentOnlyWhenItChanged()
  {
    FNodeSheet s = sheet();
    assertNull(s.getMouseStatus());
    s.setMousePosition(new java.awt.Point(30, 40));
    s.setShowMyMouseCursor(true);
    // The string is x, y and the cursor flag, joined by tabs.
    assertEquals("30\t40\tt", s.getMouseStatus());
    s.setPrevPoint();
    // After setPrevPoint records the position as sent, nothing new is reported.
    assertNull(s.getMouseStatus());
  }

  @Test
  public void thumbnailDrawsTheSameLinesToScale()
  {
    // The static width is set before construction; 200 for an 800-wide sheet is a scale of 1/4.
    TNail.TNailWidth = 200;
    TNail t = new TNail(null, null, 7, 1, new java.awt.Dimension(800, 600), 16, "G", "S");
    for (String l : HISTORY) t.reflectCommand(l);
    TNail.FObject n1 = t.getFObject("n1");
    // n1 was resized to 200,40,120,60 and then shifted 20,20 with its group to 220,60; a quarter
    // of that is 55,15,30,15, drawn below the title.
    assertEquals(new Rectangle(55, t.titleHeight + 15, 30, 15), n1.getBounds()); // moved with its group
    assertFalse(t.getFObject("n0").isVisible());
    assertTrue(t.getFObject("n2").isVisible());
    assertEquals(t.getFObject("n2"), t.getFObject("l1").from);
    assertEquals(200, t.getWidth());
    // 600 / 4 = 150, plus the title height.
    assertEquals(t.titleHeight + 150, t.getHeight());
    t.setViewPoint(400, 300);
    t.setViewSize(200, 100);
    // The viewpoint 400,300 and the view size 200,100 scale by 1/4 to 100,75 and 50,25.
    assertEquals(new Rectangle(100, t.titleHeight + 75, 50, 25), new Rectangle(t.viewX, t.viewY, t.viewW, t.viewH));
  }

  @Test
  public void aSheetWhoseDatabaseIsDownIsStillMade()
  {
    // Port 1 cannot be reached; the constructor still returns, with the connection flag false.
    DBSheet dbs = new DBSheet("127.0.0.1:1", "kbdb", "kbserver", "x", 7);
    assertFalse(dbs.isSuccessWithConnection());
  }

  @Test
  public void replayBookMarksPaintAndDeleteWithTheirMarks()
  {
    // Painting goes to an off-screen image, so no screen is needed.
    Graphics g = new BufferedImage(400, 90, BufferedImage.TYPE_INT_RGB).getGraphics();
    ReplayPanel rp = new ReplayPanel(10, true);
    rp.setSize(400, 90);
    rp.doLayout();
    int[] deleted = {-2};
    rp.addBookMarkListener(new BookMarkListener() {
      public void bookMarkAdded(int position, int id, String caption) {}
      public void bookMarkDeleted(int position, int id, String caption) { deleted[0] = id; }
    });
    // The buttons panel is component 2: its button 1 adds a mark at the current position and
    // button 2 deletes the selected mark.
    Container buttons = (Container)rp.getComponent(2);
    rp.setPosition(4);
    ((AbstractButton)buttons.getComponent(1)).doClick();    // CID 0 at 4
    rp.setPosition(3);
    ((AbstractButton)buttons.getComponent(1)).doClick();    // CID 1 at 3
    rp.paint(g);
    JComponent marks = (JComponent)rp.getComponent(0);
    int x = 0;
    // Scans across the marks strip until the tooltip reads "4", which finds the x of the mark at
    // position 4.
    for (; x < marks.getWidth(); x++) {
      for (MouseMotionListener l : marks.getMouseMotionListeners()) l.mouseMoved(new MouseEvent(marks, MouseEvent.MOUSE_MOVED, 0, 0, x, marks.getHeight() - 4, 0, false));
      if ("4".equals(marks.getToolTipText())) break;
    }
    // A double click followed by a single click on that mark leaves it as the base bookmark.
    for (int clicks : new int[] {2, 1}) {
      for (MouseListener l : marks.getMouseListeners()) l.mouseClicked(new MouseEvent(marks, MouseEvent.MOUSE_CLICKED, 0, 0, x, marks.getHeight() - 4, clicks, false));
    }
    assertEquals(4, rp.getBaseBookMark().getPosition());
    ((AbstractButton)buttons.getComponent(2)).doClick();    // delete the selected mark
    // The deleted mark reports id 0, the first mark added.
    assertEquals(0, deleted[0]);
    assertNull(rp.getBaseBookMark());
    assertArrayEquals(new int[] {3}, rp.getBookMarkPositions());
    // With the maximum at 0 there are no positions left to draw.
    rp.setMaximam(0);
    rp.paint(g);                                           // no positions left: still paints
  }
}
