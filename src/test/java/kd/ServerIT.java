/*
 * Exercises the server's jobs through SOAP calls made by one shared ClientCore, which connect
 * starts before any test runs. Each test creates its own groups, users and sheets through TestKit,
 * so its results do not depend on what other tests leave behind. The tests cover the login
 * answers, admin edits of the directory, image registration and previews, the numbering, locking
 * and release of sheet commands between two users, and reset.
 */
package kd;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's jobs through ClientCore's SOAP calls against the hosted KDServer and MariaDB.
 */
public class ServerIT
{
  static ClientCore cc;

  @BeforeClass
  public static void connect() throws Exception
  {
    cc = TestKit.core();
    // startup is called once, before any test, and the connection flag must then be set.
    cc.callServerMethod("startup");
    assertTrue(cc.prevConnected);
  }

  /**
   * Addresses start with "V:"; appending LoginType_DBMan requests a manager login, which needs
   * admin rights.
   */
  static int login(int UID, String pw, String address)
  {
    return TestKit.callInt(cc, "login", UID, pw, address);
  }

  @Test
  public void loginAnswersEachCase()
  {
    int GID = TestKit.newGroup(cc);
    int UID = TestKit.newUser(cc, GID, "pw");
    assertEquals(KDServer.LoginPassWordIncorrect, login(UID, "bad", "V:127.0.0.1"));
    assertEquals(KDServer.LoginUserNotExists, login(99999999, "pw", "V:127.0.0.1"));
    assertEquals(KDServer.LoginUserIsNotAdmin, login(UID, "pw", "V:127.0.0.1" + KDServer.LoginType_DBMan));
    // Admin levels are granted through the database directly, not through SOAP.
    DBAccess dba = new DBAccess("127.0.0.1", "kbdb", "kbserver", "DB_PASSWORD");
    // Level 1, inserted here, is enough for the manager login that follows.
    assertEquals(1, dba.manageAdminUserLevel(UID, 1, DBConnect.MM_Insert));
    assertEquals(KDServer.LoginSuccess, login(UID, "pw", "V:127.0.0.1" + KDServer.LoginType_DBMan));
    // The level is then raised to 2, and certifyAdminUser confirms it.
    assertEquals(1, dba.manageAdminUserLevel(UID, 2, DBConnect.MM_Update));
    assertTrue(dba.certifyAdminUser(UID, 2));
    assertEquals(KDServer.LoginSuccess, login(UID, "pw", "V:127.0.0.1"));
    // A second plain login while still logged in is refused.
    assertEquals(KDServer.LoginAlreadyLoggedIn, login(UID, "pw", "V:127.0.0.1"));
    TestKit.call(cc, "login", UID);                 // forced login keeps the user logged in
    TestKit.call(cc, "logout", UID);
    // After logout the same login succeeds again.
    assertEquals(KDServer.LoginSuccess, login(UID, "pw", "V:127.0.0.1"));
    TestKit.call(cc, "logout", UID);
  }

  @Test
  public void directoryReadsAndAdminEdits()
  {
    int GID = TestKit.newGroup(cc);
    // As used here, dbGroup with (admin, parent, name) creates a group and returns its id, (admin,
    // name, id) renames it and (admin, id, false) removes it.
    int child = TestKit.callInt(cc, "dbGroup", TestKit.ROOT, GID, "子グループ");
    assertTrue(Arrays.asList(cc.getGroups(GID)).contains(child + "\t" + GID + "\t子グループ"));
    assertEquals(Boolean.TRUE, TestKit.call(cc, "dbGroup", TestKit.ROOT, "改名", child));
    assertTrue(Arrays.asList(cc.getGroups(GID)).contains(child + "\t" + GID + "\t改名"));

    // 0xff00ff00 is a negative int, -16711936, and concatenation prints that signed decimal, which
    // is also what the server returns.
    int UID = TestKit.callInt(cc, "dbUser", TestKit.ROOT, child, "花子", "pw", 0xff00ff00);
    assertEquals(UID + "\t" + child + "\t花子\tpw\t" + 0xff00ff00, cc.callServerMethod("getUser",
      new org.apache.soap.rpc.Parameter[] {new org.apache.soap.rpc.Parameter("UID", int.class, UID, null)}));
    assertEquals(Boolean.TRUE, TestKit.call(cc, "dbUser", TestKit.ROOT, "花子2", "pw2", 0xff0000ff, UID));
    assertEquals(UID + "\t花子2\tpw2\t" + 0xff0000ff, cc.getUsers(child)[0]);

    int SID = TestKit.callInt(cc, "dbSheet", TestKit.ROOT, child, "シート", 640, 480, 16, 12);
    assertEquals(SID + "\tシート\t640\t480\t16\t12", cc.getSheets(child)[0]);
    assertEquals(Boolean.TRUE, TestKit.call(cc, "dbSheet", TestKit.ROOT, "シート2", 700, 500, 20, 14, SID));
    assertEquals(SID + "\tシート2\t700\t500\t20\t14", cc.getSheets(child)[0]);

    // a group that still holds items is kept; moving them out lets it go
    assertEquals(Boolean.FALSE, TestKit.call(cc, "dbGroup", TestKit.ROOT, child, false));
    // Passing a group id instead of false moves the sheet to that group.
    assertEquals(Boolean.TRUE, TestKit.call(cc, "dbSheet", TestKit.ROOT, SID, GID));
    assertEquals(0, cc.getSheets(child).length);
    assertEquals(1, cc.getSheets(GID).length);
    assertEquals(Boolean.TRUE, TestKit.call(cc, "dbUser", TestKit.ROOT, UID, false));
    assertEquals(Boolean.TRUE, TestKit.call(cc, "dbGroup", TestKit.ROOT, child, false));
    assertEquals(0, cc.getGroups(GID).length);

    // a user who is not an admin edits nothing
    int plain = TestKit.newUser(cc, GID, "pw");
    // A non-admin create answers -1 instead of a new id.
    assertEquals(-1, TestKit.callInt(cc, "dbGroup", plain, GID, "x"));
    assertEquals(Boolean.FALSE, TestKit.call(cc, "dbSheet", plain, SID, false));
  }

  @Test
  public void imagesAreRegisteredRenamedAndPreviewed() throws Exception
  {
    int GID = TestKit.newGroup(cc);
    byte[] png = TestKit.png(100, 50);

    // The bytes read back must match the bytes registered.
    int IID = cc.registImage(png, GID, "画像");
    assertArrayEquals(png, cc.getImage(IID));
    int IID2 = TestKit.callInt(cc, "dbImage", TestKit.ROOT, GID, 1, "管理画像", png, png);
    assertTrue(IID2 > IID);
    assertEquals(Boolean.TRUE, TestKit.call(cc, "dbImage", TestKit.ROOT, "新名", IID));

    String[] list = (String[])TestKit.call(cc, "getPVImages", GID);
    // Lines are ordered by id and read "IID TAB byte length TAB name".
    assertEquals(Arrays.asList(IID + "\t" + png.length + "\t新名", IID2 + "\t" + png.length + "\t管理画像"), Arrays.asList(list));
    byte[][] pvs = cc.getPVImages(new int[] {IID});
    BufferedImage pv = ImageIO.read(new java.io.ByteArrayInputStream(pvs[0]));
    assertEquals(64, pv.getWidth());       // the preview is a JPEG scaled into 64x64

    // Removing IID2 leaves only the first image.
    assertEquals(Boolean.TRUE, TestKit.call(cc, "dbImage", TestKit.ROOT, IID2, false));
    assertEquals(1, ((String[])TestKit.call(cc, "getPVImages", GID)).length);
  }

  static String[] commands(int UID, String... sent)
  {
    return (String[])TestKit.call(cc, "getCommands", UID, sent);
  }

  static String find(String[] lines, String part)
  {
    // Returns the first line that contains part, or null when none does.
    for (String l : lines) if (l.contains(part)) return l;
    return null;
  }

  @Test
  public void sheetCommandsAreNumberedLockedAndReleased()
  {
    int GID = TestKit.newGroup(cc);
    int a = TestKit.newUser(cc, GID, "pw"), b = TestKit.newUser(cc, GID, "pw");
    int SID = TestKit.newSheet(cc, GID);
    String S = Integer.toString(SID);
    assertEquals(1, login(a, "pw", "V:127.0.0.1"));
    assertEquals(1, login(b, "pw", "V:127.0.0.1"));
    TestKit.call(cc, "loginSheet", a, SID, 1);
    TestKit.call(cc, "loginSheet", b, SID, 1);

    // "_" asks the server for a new object id: the node comes back with CID 1 and object id 0, and
    // a "-2" line with op "li" is also reported.
    String[] r = commands(a, S + "\t_\tn\t10\t20\t80\t40\t-1");
    assertNotNull(find(r, "\t-2\t" + a + "\t1\tli\t."));
    assertEquals(S + "\t1\t" + a + "\t0\tn\t10\t20\t80\t40\t-1", find(r, "\tn\t"));
    // The second node gets CID 2 and object id 1, becoming n1; the same call locks n0 and sends a
    // mouse position.
    r = commands(a, S + "\t_\tn\t100\t20\t80\t40\t-1", S + "\tn0\ts\tt", S + "\t.\tp\t5\t6\tt");
    assertEquals(S + "\t2\t" + a + "\t1\tn\t100\t20\t80\t40\t-1", find(r, "\tn\t"));

    // b sees a's lock and mouse; b's move of the locked node is dropped, its own node is not
    r = commands(b, S + "\tn0\tm\t300\t300", S + "\tn1\tm\t200\t200");
    // Lock lines carry -2 in the CID column and mouse lines -1; neither uses a stored number.
    assertEquals(S + "\t-2\t" + a + "\tn0\ts\tt", find(r, "\ts\t"));
    assertEquals(S + "\t-1\t" + a + "\t.\tp\t5\t6\tt", find(r, "\tp\t"));
    assertNull(find(r, "n0\tm"));
    // b's move of its own node is stored as CID 3.
    assertEquals(S + "\t3\t" + b + "\tn1\tm\t200\t200", find(r, "\tm\t"));

    // a also holds n0 on a second sheet; b's unlock all frees only the locks of b's sheet
    String S2 = Integer.toString(TestKit.newSheet(cc, GID));
    TestKit.call(cc, "loginSheet", a, Integer.parseInt(S2), 1);
    commands(a, S2 + "\t_\tn\t10\t20\t80\t40\t-1", S2 + "\tn0\ts\tt");
    // "*" with "s f" releases every lock; the reply holds one release, the one for n0 on SID.
    r = commands(b, S + "\t*\ts\tf");
    assertEquals(S + "\t-2\t" + a + "\tn0\ts\tf", find(r, "\ts\t"));
    assertEquals(1, Arrays.stream(r).filter(l -> l.contains("\ts\tf")).count());
    // a's lock on the second sheet survives b's release.
    assertNull(find(commands(a), S2 + "\t-2\t" + a + "\tn0\ts\tf"));
    r = commands(b, S + "\tn0\tm\t300\t300");
    assertNotNull(find(r, "n0\tm\t300"));
    commands(a, S + "\tn1\ts\tt");
    TestKit.call(cc, "logout", a);
    // After a logs out, b's next poll reports a's lock on n1 released, and b's command on n1 is
    // accepted.
    r = commands(b, S + "\tn1\tc\tok");
    assertEquals(S + "\t-2\t" + a + "\tn1\ts\tf", find(r, "n1\ts\tf"));
    assertNotNull(find(r, "n1\tc\tok"));
    TestKit.call(cc, "logoutSheet", b, SID);
    TestKit.call(cc, "logout", b);
  }

  @Test
  public void resetLogsEveryoneOut()
  {
    int UID = TestKit.newUser(cc, TestKit.newGroup(cc), "pw");
    assertEquals(KDServer.LoginSuccess, login(UID, "pw", "V:127.0.0.1"));
    // reset drops every login, so the next login succeeds instead of being refused as already
    // logged in.
    TestKit.call(cc, "reset");
    assertEquals(KDServer.LoginSuccess, login(UID, "pw", "V:127.0.0.1"));
    TestKit.call(cc, "logout", UID);
  }
}
