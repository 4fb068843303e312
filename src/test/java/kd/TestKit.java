package kd;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.soap.rpc.Parameter;

/**
 * Helpers for the tests: SOAP calls to the hosted server, fresh directory entries, and
 * answering the programs' modal dialogs as a user would.
 */
class TestKit
{
  static final String PORT = System.getProperty("kd.port", "8080");
  static final int ROOT = DBConnect.UID_Admin;
  static final AtomicInteger seq = new AtomicInteger();

  static ClientCore core() throws Exception
  {
    ClientCore cc = new ClientCore();
    cc.serverURL = new URL("http://localhost:" + PORT + "/soap/servlet/rpcrouter");
    return cc;
  }

  static Object call(ClientCore cc, String method, Object... values)
  {
    Parameter[] ps = new Parameter[values.length];
    for (int i = 0; i < values.length; i++) {
      Object v = values[i];
      Class c = (v instanceof Integer) ? int.class : (v instanceof Boolean) ? boolean.class : v.getClass();
      ps[i] = new Parameter("p" + i, c, v, null);
    }
    return cc.callServerMethod(method, ps);
  }

  static int callInt(ClientCore cc, String method, Object... values)
  {
    return Integer.parseInt(call(cc, method, values).toString());
  }

  /** A name no earlier run has used, within the 20 characters the tables take. */
  static String unique(String prefix)
  {
    return prefix + (System.currentTimeMillis() % 10000000) + "_" + seq.incrementAndGet();
  }

  static int newGroup(ClientCore cc) { return callInt(cc, "dbGroup", ROOT, 0, unique("g")); }
  static int newUser(ClientCore cc, int GID, String pw) { return callInt(cc, "dbUser", ROOT, GID, unique("u"), pw, 0xff336699); }
  static int newSheet(ClientCore cc, int GID) { return callInt(cc, "dbSheet", ROOT, GID, unique("s"), 800, 600, 20, 16); }

  /** A black PNG image of the size, as a file's bytes. */
  static byte[] png(int w, int h) throws IOException
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", os);
    return os.toByteArray();
  }

  static void onEdt(Runnable r) throws Exception
  {
    SwingUtilities.invokeAndWait(r);
  }

  /** Waits for a visible window of the class and returns it. */
  static <T extends Window> T waitWindow(Class<T> c) throws Exception
  {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (c.isInstance(w) && w.isVisible()) return c.cast(w);
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no " + c.getSimpleName() + " shown");
  }

  static void waitFor(java.util.function.BooleanSupplier condition) throws Exception
  {
    for (int i = 0; i < 200; i++) {
      if (condition.getAsBoolean()) return;
      Thread.sleep(50);
    }
    throw new AssertionError("condition not met in time");
  }

  /**
   * Starts the client kd.KDS as a user would: logs in through the login dialog and opens one sheet
   * through the sheet chooser.
   */
  static KDS startClient(final int GID, final int UID, final String pw, final int SID) throws Exception
  {
    KDS.url = "localhost";
    KDS.port = PORT;
    final KDS[] kds = new KDS[1];
    Thread t = new Thread(() -> kds[0] = new KDS());
    t.start();
    final UserChooser uc = waitWindow(UserChooser.class);
    onEdt(() -> {
      uc.gTree.setSelected(GID);
      uc.actionGroupTreeClicked();
      for (int i = 0; i < uc.list.getModel().getSize(); i++) {
        if (((User)uc.list.getModel().getElementAt(i)).UID == UID) uc.list.setSelectedIndex(i);
      }
      uc.txtPasswd.setText(pw);
      uc.actionOK();
    });
    chooseSheet(GID, SID);
    t.join(30000);
    return kds[0];
  }

  /** Answers the sheet chooser: the group, then the one sheet ticked. */
  static void chooseSheet(final int GID, final int SID) throws Exception
  {
    final SheetChooser sc = waitWindow(SheetChooser.class);
    onEdt(() -> {
      sc.gTree.setSelected(GID);
      sc.actionGroupTreeClicked();
      for (int i = 0; i < sc.pnlSheets.getComponentCount(); i++) {
        SheetChooser.SheetCheckBox cb = (SheetChooser.SheetCheckBox)sc.pnlSheets.getComponent(i);
        cb.setSelected(cb.sheetInfo.SID == SID);
      }
      sc.actionOK();
    });
  }

  /** Logs the client out on the server and closes its window without ending the JVM. */
  static void stopClient(KDS kds) throws Exception
  {
    ClientPanel c = kds.client;
    c.cs.setAlive(false);
    c.logoutSheets();
    call(c, "logout", c.UID);
    onEdt(kds::dispose);
  }
}
