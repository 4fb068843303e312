/*
 * Starts the client. main stores the server and optional proxy arguments in static fields, then
 * applies the system look and feel on Windows or Aqua systems. Next, main constructs KDS, whose
 * constructor reads those fields, so they must be set first. The constructor shows the KDTitle
 * splash, then builds a maximised frame around a ClientPanel created with or without server and
 * proxy settings. hideTitle, toBackTitle and setMessage let other code drive the splash
 * afterwards. Closing the frame calls client.logout().
 */
package kd;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * クライアントのエントリクラス.<br>
 * このアプリケーションは起動時に次の引数を取る<br>
 * <ul>
 * <li>サーバのアドレス
 * <li>ポート番号
 * <li>プロキシのアドレス（省略可）
 * <li>プロキシのポート（省略可）</ul>
 * 初期画面とアプリケーション画面とで二枚表示する<br>
 * @see KDTitle
 */
public class KDS extends JFrame
{
    //システム名カスタマイズ
    public static String SystemName = "創発的分業支援システム Kneading Board";
    //バージョン
    public static String Version = "3.0.090804";

    ClientPanel client; //2枚目メイン画面
    KDTitle title = new KDTitle(); //初期画面1枚目

    /**
     * コンストラクタ
     */
    public KDS()
    {
        new KDUtil();

        //1枚目表示
        KDUtil.center(title);
        title.setMessage("ログイン画面を表示中...");
        title.setVisible(true);

        //2枚目、ContentPane作成
        setIconImage(KDUtil.kdIcon.getImage());
        // The close button does nothing by itself; processWindowEvent passes the closing request
        // to client.logout().
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // With no arguments, the panel is built without a server; "host 8080" gives proxyHost null
        // and the no-proxy constructor; exactly four arguments add the proxy.
        if (url == null) {
          client = new ClientPanel(this);
        } else {
          if (proxyHost == null) { //プロキシ無し
            client = new ClientPanel(this,url,port);
          } else { //プロキシ有り
            client = new ClientPanel(this,url,port,proxyHost,proxyPort);
          }
        }

        JPanel cp = (JPanel) getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(client, BorderLayout.CENTER);

        //2枚目最大化表示
        KDUtil.maximumize(this);

        setVisible(true);
    }

    /**
     * 初期画面1枚目を消す
     */
    public void hideTitle()
    {
        // A failure while hiding the splash is printed rather than thrown to the caller.
        try {
            title.setVisible(false);
            title.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * タイトル画面を最背面に移動
     */
    public void toBackTitle()
    {
        title.toBack();
    }

    /**
     * タイトル画面にメッセージを表示
     * @param message　メッセージ
     */
    public void setMessage(String message)
    {
        try {
            title.setMessage(message);
            title.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //シートのタイトル文字列を生成
    public static String getSheetTitle(String groupName, String sheetName)
    {
        // String.valueOf turns a null group into "null"; for example, ("G", "S") gives "G : S".
        return new StringBuffer(String.valueOf(groupName)).append(" : ").append(sheetName).toString();
    }

    protected void processWindowEvent(WindowEvent e)
    {
        // The superclass handles the event first, so registered listeners still run before logout.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
          client.logout();
        }
    }

    static String url = null;
    static String port = null;
    static String proxyHost = null;
    static String proxyPort = null;

    //クライアント main
    public static void main(String[] args)
    {
        //Windows look&Feel
        String lfname = UIManager.getSystemLookAndFeelClassName();
        System.out.println("Look&Feel=" + lfname);

        //引数の取得
        System.out.println("args.length=" + args.length);
        if (args.length >= 2) {
          url = args[0];
          port = args[1];
          // A third argument without a fourth, or five or more arguments, leaves the proxy unset.
          if (args.length == 4) {
            proxyHost = args[2];
            proxyPort = args[3];
          }
        }

        // indexOf > 0 requires the match after the first character; any other look and feel keeps
        // the Swing default.
        if (lfname.indexOf("Windows")>0 ||
            lfname.indexOf("Aqua")>0) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //通常クライアント画面を新しくする
        new KDS();
    }
}
