/*
 * Drives the database manager's add, edit and remove actions for groups, users, sheets and images
 * on the Swing event thread, the way its buttons would. Each action's modal dialogs are found and
 * answered in turn, and the results are then checked both on the server through a ClientCore and
 * in the manager's own tree and lists. One manager, one ClientCore and one parent group are built
 * once in start and shared by every test. Each test makes or selects its own group first, because
 * the manager's actions work on whatever is selected.
 */
package kd;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database manager kd.DBManager, driven as a user would, against the hosted server. kb3.ini
 * (DBAdmin=on) makes it work as root.
 */
public class DBManagerIT
{
  /**
   * The single manager every test drives; the tests depend on its current selection, so each
   * selects before acting.
   */
  static DBManager dbm;
  static ClientCore cc;
  /**
   * The parent group for groupIsAddedRenamedAndRemoved, which expects it to hold no groups once
   * the child is removed.
   */
  static int GID;

  @BeforeClass
  public static void start() throws Exception
  {
    new KDUtil();
    cc = TestKit.core();
    GID = TestKit.newGroup(cc);
    // The manager is a Swing window, so it is built on the event thread; the one-element array
    // carries it out of the lambda.
    final DBManager[] d = new DBManager[1];
    TestKit.onEdt(() -> d[0] = new DBManager());
    dbm = d[0];
    // Checks that the manager's core logged in with the admin UID.
    assertEquals(DBConnect.UID_Admin, dbm.cc.UID);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    TestKit.onEdt(dbm::dispose);
  }

  /**
   * Runs an action of the manager on the event thread as a button would, answering each modal
   * dialog it opens in turn.
   */
  @SafeVarargs
  static void act(Runnable action, Consumer<JDialog>... answers) throws Exception
  {
    // The action blocks while its modal dialog is open, so it runs through invokeLater;
    // invokeAndWait would wait for a dialog that only this thread can answer.
    AtomicBoolean done = new AtomicBoolean();
    SwingUtilities.invokeLater(() -> {
      action.run();
      done.set(true);
    });
    for (Consumer<JDialog> answer : answers) {
      // Answers are matched to dialogs in the order the dialogs appear.
      final JDialog d = TestKit.waitWindow(JDialog.class);
      TestKit.onEdt(() -> answer.accept(d));
      // Waits for the dialog to hide so the next waitWindow cannot return the same dialog again.
      TestKit.waitFor(() -> !d.isVisible());
    }
    // Only returns once the action has finished, so the caller's assertions see its effects.
    TestKit.waitFor(done::get);
  }

  static Consumer<JDialog> info(Consumer<DBManager.InfoDialog> answer)
  {
    // Throws ClassCastException if the dialog that opened is not an InfoDialog.
    return d -> answer.accept((DBManager.InfoDialog)d);
  }

  static Consumer<JDialog> yes = d -> option(d, JOptionPane.YES_OPTION);

  static void fill(DBManager.InfoDialog d, String name)
  {
    d.txtName.setText(name);
    // Invokes the OK handler directly with a null event, as a press of OK would.
    new DBManager.OKListener(d).actionPerformed(null);
  }

  /** Answers a JOptionPane dialog and returns its message. */
  static String option(JDialog d, int value)
  {
    // Assumes the JOptionPane is the first component of the content pane; in a dialog built by
    // JOptionPane, setting the value hides the dialog, which act waits for.
    JOptionPane p = (JOptionPane)d.getContentPane().getComponent(0);
    p.setValue(value);
    // The message must be a String array; its parts are joined with no separator, so {"a", "b"}
    // gives "ab".
    return String.join("", (String[])p.getMessage());
  }

  static void selectGroup(int gid) throws Exception
  {
    TestKit.onEdt(() -> {
      dbm.gt.setSelected(gid);
      // A click with a null event makes the manager reload its lists for the group just selected.
      new DBManager.GroupTreeMouseAdapter(dbm).mouseClicked(null);
    });
  }

  /** A fresh group, shown in the manager's tree and selected there. */
  static int shownGroup(String name) throws Exception
  {
    int g = TestKit.newGroup(cc);
    // The group was made on the server directly, so it is added to the tree by hand as a top-level
    // entry under 0.
    TestKit.onEdt(() -> dbm.gt.addGroup(g, 0, name));
    selectGroup(g);
    return g;
  }

  @Test
  public void groupIsAddedRenamedAndRemoved() throws Exception
  {
    selectGroup(GID);
    String name = TestKit.unique("dg");
    act(dbm::actionAddGroup, info(d -> fill(d, name)));
    // Group lines read "id TAB parent TAB name": the line ending in the new name is picked and its
    // first field parsed, so "123\t45\tdg…" gives 123.
    int child = Integer.parseInt(Arrays.stream(cc.getGroups(GID)).filter(g -> g.endsWith("\t" + name)).findFirst().get().split("\t")[0]);
    assertNotNull(dbm.gt.getGroupNode(child));
    selectGroup(child);
    act(dbm::actionEditGroup, info(d -> fill(d, "改名したグループ")));
    // GID holds only this child, so it is the first line.
    assertEquals(child + "\t" + GID + "\t改名したグループ", cc.getGroups(GID)[0]);
    assertEquals("改名したグループ", dbm.gt.getGroupNode(child).toString());
    act(dbm::actionRemoveGroup, yes);
    assertEquals(0, cc.getGroups(GID).length);
    assertNull(dbm.gt.getGroupNode(child));
  }

  @Test
  public void removingAGroupThatHoldsItemsIsRefused() throws Exception
  {
    int g = shownGroup("x");
    TestKit.newSheet(cc, g);
    final String[] msg = new String[1];
    // Two dialogs open here: the confirmation, then an error message whose text is kept.
    act(dbm::actionRemoveGroup, yes, d -> msg[0] = option(d, JOptionPane.OK_OPTION));
    assertTrue(msg[0].contains("削除できませんでした"));
    assertNotNull(dbm.gt.getGroupNode(g));
    assertEquals(1, cc.getSheets(g).length);
  }

  @Test
  public void userIsAddedEditedAndRemoved() throws Exception
  {
    int g = shownGroup("users");
    act(dbm::actionAddUser, info(d -> {
      d.txtPassword.setText("secret");
      d.setColor(Color.red);
      fill(d, "太郎");
    }));
    assertEquals(1, dbm.lstUsers.getModel().getSize());
    User u = (User)dbm.lstUsers.getModel().getElementAt(0);
    assertEquals("太郎", u.name);
    TestKit.onEdt(() -> dbm.lstUsers.setSelectedIndex(0));
    act(dbm::actionEditUser, info(d -> {
      assertEquals("secret", d.getPassword());
      assertEquals(Color.red.getRGB(), d.color.getRGB());
      d.txtPassword.setText("new");
      fill(d, "次郎");
    }));
    // getUser returns UID, group, name, password and colour; getUsers leaves out the group field.
    assertEquals(u.UID + "\t" + g + "\t次郎\tnew\t" + Color.red.getRGB(), TestKit.call(cc, "getUser", u.UID));
    assertEquals(u.UID + "\t次郎\tnew\t" + Color.red.getRGB(), cc.getUsers(g)[0]);
    TestKit.onEdt(() -> dbm.lstUsers.setSelectedIndex(0));
    act(dbm::actionRemoveUser, yes);
    assertEquals(0, cc.getUsers(g).length);
    assertEquals(0, dbm.lstUsers.getModel().getSize());
  }

  @Test
  public void sheetIsAddedEditedAndRemoved() throws Exception
  {
    int g = shownGroup("sheets");
    act(dbm::actionAddSheet, info(d -> {
      assertEquals("800", d.txtWidth.getText());
      d.txtGridWidth.setText("16");
      fill(d, "新しいシート");
    }));
    String[] s = cc.getSheets(g)[0].split("\t");
    // Fields 1 to 5 are the name and the four sizes; 600 and 20 are the dialog's defaults, left
    // untouched.
    assertEquals(Arrays.asList("新しいシート", "800", "600", "16", "20"), Arrays.asList(s).subList(1, 6));
    // the new sheet has its command table: a client command on it is stored with a number
    ClientCore c = TestKit.core();
    int u = TestKit.newUser(cc, g, "pw");
    TestKit.callInt(c, "login", u, "pw", "V:127.0.0.1");
    // "_" as the object id asks the server to assign one; the stored line comes back with CID 1,
    // the user's UID and object id 0 inserted.
    TestKit.call(c, "loginSheet", u, Integer.parseInt(s[0]), 1);
    String[] r = (String[])TestKit.call(c, "getCommands", u, new String[] {s[0] + "\t_\tn\t0\t0\t80\t40\t-1"});
    assertTrue(Arrays.asList(r).contains(s[0] + "\t1\t" + u + "\t0\tn\t0\t0\t80\t40\t-1"));
    TestKit.call(c, "logout", u);

    TestKit.onEdt(() -> dbm.lstSheets.setSelectedIndex(0));
    act(dbm::actionEditSheet, info(d -> {
      d.txtHeight.setText("900");
      fill(d, "改名シート");
    }));
    // Only the name and the height change; the other values stay as they were.
    assertEquals(s[0] + "\t改名シート\t800\t900\t16\t20", cc.getSheets(g)[0]);
    TestKit.onEdt(() -> dbm.lstSheets.setSelectedIndex(0));
    act(dbm::actionRemoveSheet, yes);
    assertEquals(0, cc.getSheets(g).length);
  }

  @Test
  public void imageIsAddedRenamedAndRemoved() throws Exception
  {
    int g = shownGroup("images");
    File f = File.createTempFile("pic", ".png");
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
    // Adding an image opens two dialogs, the file chooser and then the viewer that names the
    // image.
    act(dbm::actionAddImage, d -> {
      ((ImageFileDialog)d).setSelectedFileName(f.getPath(), "pic");
      new ImageFileDialog.OKAction((ImageFileDialog)d).actionPerformed(null);
    }, d -> {
      ((PVIViewer)d).txtName.setText("写真");
      ((PVIViewer)d).btnImgNode.doClick();
    });
    // Image lines read "IID TAB size TAB name".
    String[] list = (String[])TestKit.call(cc, "getPVImages", g);
    assertEquals(1, list.length);
    assertTrue(list[0].endsWith("\t写真"));
    int IID = Integer.parseInt(list[0].split("\t")[0]);
    assertNotNull(dbm.pviv.getPVLabel(IID));

    TestKit.onEdt(() -> dbm.pviv.setSelected(dbm.pviv.getPVLabel(IID)));
    act(dbm::actionEditImage, info(d -> fill(d, "改名画像")));
    assertEquals("改名画像", dbm.pviv.getPVLabel(IID).getText());
    assertTrue(((String[])TestKit.call(cc, "getPVImages", g))[0].endsWith("\t改名画像"));
    // Removal acts on the label that is still selected from the edit.
    act(dbm::actionRemoveImage, yes);
    assertEquals(0, ((String[])TestKit.call(cc, "getPVImages", g)).length);
    assertNull(dbm.pviv.getPVLabel(IID));
  }
}
