/*
 * Builds the main client window, a split pane with a thumbnail panel on the left and a desktop of
 * internal sheet frames on the right, and keeps both in step with a server. Settings come from an
 * ini file first. A chooser then picks sheets, and each chosen sheet gets a thumbnail and a frame
 * and is logged in on the server. A background CommandSender thread polls the server every
 * mouseInterval ms, sending locally queued commands plus mouse status. It hands the reply to
 * reflectCommands on the Swing event thread, which applies each line to the matching sheet and
 * thumbnail. The sheets and tnails tables, both keyed by the decimal SID string, are the state
 * both threads read.
 */
package kd;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

import org.apache.soap.rpc.Parameter;

/**
 *  クライアントＧＵＩのTop-levelコンテナ　フレーム　たち
 */
public class ClientPanel extends ClientCore {
    //--------------------------------------------------------------------------
    JDesktopPane desktop = new JDesktopPane();
    /**
     * Maps the decimal SID string to its open FNodeSheet. loginSheet adds entries and logoutSheet
     * removes them, and a missing entry is how later commands for a logged-out sheet get skipped.
     */
    Hashtable sheets = new Hashtable(); //開いているシートたちをいれておく
    /**
     * Uses the same SID-string keys as sheets; an entry here also marks a sheet as already opened,
     * so selectSheets does not add it twice.
     */
    Hashtable tnails = new Hashtable(); //TNailも同様

    Vector clipBoard = new Vector();

    /**
     * Holds lines made of SID, PS and the command, filled by addCommand and emptied each tick by
     * CommandSender through copyAndClear.
     */
    StringDynamicArray localCommands = new StringDynamicArray(100); //操作に伴い生成されるコマンドを入れておく
    /**
     * True until the first reflectCommands run, and set again whenever selectSheets adds sheets;
     * while true, the next reply is applied with repaint off, a wait cursor and a progress dialog.
     */
    boolean needToInformProcess = true;
    CommandSender cs;
    UsersInfo usersInfo;

    /**
     * Counted up in loginSheet and down in logoutSheet; CommandSender exchanges commands with the
     * server only while it is above zero.
     */
    int loggedinSheetNum = 0; //開かれているシートの数
    /**
     * Read from the ini file; it is also the period of each highlightBlinkCount step.
     */
    int mouseInterval = 500;  //CommandSenderの送信間隔(ms)

    int gridNumForMaxNodeWidth = 6; //fnodeの最大幅を決めるためのグリッド数

    boolean otherMouseCursorVisible = true;
    boolean createJpegEnabled = false;
    boolean teacherMode = false;
    boolean initLWordVisible = true;

    public static boolean scrollArrowsGrouped = true;

    int resizedCount = 0;

    /**
     * Top-left position for the next newly opened sheet frame. selectSheets moves it down and
     * right by fnsGap after each one, so frames cascade at (0,0), (16,16), (32,32) and so on
     * across all calls.
     */
    int fnsX = 0;
    int fnsY = 0;
    int fnsGap = 16;

    /**
     * Frame that last received setMouseEntered(true) from SetMouseEntered, or null when the
     * pointer was over none.
     */
    private FNSFrame prevMouseEntered = null;

    public static Cursor CursorWaitMoment;

    public static Cursor CursorDefault;

    public static Cursor CursorLink;

    public Cursor prevCursor;

    long timeStart;
    InformProgress ip = null;
    /**
     * Loop index and token scratch used by reflectCommands; they are fields, not locals, so every
     * call of that method reuses the same ones.
     */
    int i;
    String[] p;
    String[] p2;
    FNodeSheet fns;
    TNail tn;

    /**
     * Advanced by the CommandSender thread once per tick, whether or not any sheet is open.
     */
    public int highlightBlinkCount = 0; //ハイライト点滅用カウンタ 0〜11で循環

    //--------------------------------------------------------------------------
    public ClientPanel(Container parent){
        super(parent);
        init(parent);
    }
    public ClientPanel(Container parent, String host, String port){
        super(parent, host, port);
        init(parent);
    }
    public ClientPanel(Container parent, String host, String port,
                       String proxyHost, String proxyPort){
        super(parent, host, port, proxyHost, proxyPort);
        init(parent);
    }
    /**
     * Order matters here. The ini settings are read before any component is built, and the sheet
     * chooser runs before cs exists, which is why selectSheets checks cs for null. The
     * CommandSender is started last.
     */
    private void init(Container parent){

        ((KDS)parent).setMessage("シートを選ぶ画面を表示中...");

        getClientInfo();

        this.setLayout(new BorderLayout());

        //JDesktopPane
        desktop.setBackground(Color.gray);

        //区切り
        JSplitPane spp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        spp.setDividerSize(8);

        this.add(spp);

        if(parent instanceof Frame){ //KDS
            ((Frame)parent).setTitle(KDS.SystemName + " [" +
                                     getUser(Integer.toString(UID)) + "]");
        }

        //左側
        tNPanel = new TNailPanel(this, desktop);

        spp.setLeftComponent(tNPanel);
        spp.setRightComponent(desktop);

        tNPanel.addComponentListener(new ComponentAdapter(){
                //　コンポーネントのサイズが変更されたときに接応答するメソッド
            public void componentResized(ComponentEvent e){
                tNPanel.setScale();
            }
        });

        selectSheets(); //シート選択画面を表示する

        // A Toolkit listener receives mouse events of every component in the application, not only
        // this panel, so SetMouseEntered can track which sheet frame the pointer is over.
        getToolkit().addAWTEventListener(new SetMouseEntered(),
                                         java.awt.AWTEvent.MOUSE_EVENT_MASK);

        desktop.setDesktopManager(new KDDesktopManager());
        prepareCursor();

        cs = new CommandSender(this);
        cs.start();

        ((KDS)parent).setMessage("Kneading Board クライアントを表示中...");
    }

    private void setTNailsScale(){
        tNPanel.setScale();
    }


    void getClientInfo(){
        // The file name is resolved only once; later calls reuse it.
        if(iniFileName == null) iniFileName = getIniFileName();
        Properties props = new Properties();
        try{
            try(FileInputStream in = new FileInputStream(iniFileName)){ props.load(in); }
            // Each key falls back to its default when absent. A boolean is true only for the exact
            // text true, so a value such as TRUE gives false.
            mouseInterval = Integer.parseInt(props.getProperty("mouseInterval", "500"));
            otherMouseCursorVisible = props.getProperty("otherMouseCursorVisible", "true").equals("true")? true : false;
            System.out.println("otherMouseCursorVisible=" + otherMouseCursorVisible);
            createJpegEnabled = props.getProperty("createJpegEnabled", "false").equals("true")? true : false;
            System.out.println("createJpegEnabled=" + createJpegEnabled);
            gridNumForMaxNodeWidth = Integer.parseInt(props.getProperty("gridNumForMaxNodeWidth", "6"));
            System.out.println("gridNumForMaxNodeWidth=" + gridNumForMaxNodeWidth);
            teacherMode = props.getProperty("teacherMode", "false").equals("true")? true : false;
            System.out.println("teacherMode=" + teacherMode);
            initLWordVisible = props.getProperty("initLWordVisible", "true").equals("true")? true : false;
            System.out.println("initLWordVisible=" + initLWordVisible);
            scrollArrowsGrouped = props.getProperty("scrollArrowsGrouped", "true").equals("true")? true : false;
            System.out.println("scrollArrowsGrouped=" + scrollArrowsGrouped);
        }catch(Exception e){
            // Reached both when the file cannot be opened and when a number setting does not
            // parse; either way the client shows the message and exits.
            e.printStackTrace();

            showConfirmOK("KB用iniファイルを読み込めませんでした。" +
                       "\t \t[" + iniFileName + "]を探しましたが、見つかりませんでした。");
            exitSystem();
        }
    }
    public boolean isOtherMouseCursorVisible(){ return otherMouseCursorVisible; }
    public boolean isCreateJpegEnabled(){ return createJpegEnabled; }
    public boolean isTeacherMode(){ return teacherMode; }
    public boolean isInitLWordVisible(){ return initLWordVisible; }
    public boolean areScrollArrowsGrouped(){ return scrollArrowsGrouped; }


    public FNodeSheet getSheet(String SID){  return (FNodeSheet)sheets.get(SID);   }
    public FNodeSheet getSheet(int SID){  return (FNodeSheet)sheets.get(Integer.toString(SID));   }
    TNail getTNail(String SID){   return (TNail)tnails.get(SID);   }

    public void selectSheets(){
        //まずSheetChooserを開く
        SheetChooser sc = new SheetChooser(this, getGroups(0), sheets);
            //シートグループの初期値は0
        sc.setVisible(true);
        // Read after setVisible returns; a null result means nothing was chosen, and the method
        // returns with no change.
        SheetInfo[] selectedSheets = sc.getSelectedSheets();
        sc.dispose();
        //サーバに選択されたシートをログインする
        if(selectedSheets == null) return;
        boolean added = false;
        StringDynamicArray addedSIDs = new StringDynamicArray(); //追加したシートのSID配列

        // While doNext is false, CommandSender skips its server exchange, so no tick runs while
        // sheets are being added. cs is still null during the first call from init.
        if(cs != null) cs.setDoNext(false);
        for(int i=0; i<selectedSheets.length; i++){
            //TNailを設定する
            String SID = Integer.toString(selectedSheets[i].SID);
            String groupName = ((Group)cacheGroups.get(Integer.toString(selectedSheets[i].GID))).name;

            // Sheets that already have a thumbnail are skipped, so choosing an open sheet again
            // has no effect.
            if(!tnails.containsKey(SID)){
                addSheetAndTnail(selectedSheets[i], groupName); //シートとTNailを登録
                addedSIDs.add(SID);
                added = true;
            }
        }
        if(added){
            // Makes the next reflectCommands run with the progress dialog and repaint off, as on
            // first start.
            needToInformProcess = true;

            tNPanel.relocateTNails();

            for(int i=0; i<addedSIDs.size(); i++){
                FNodeSheet fns = (FNodeSheet)sheets.get(addedSIDs.get(i));
                fns.parent.setLocation(fnsX, fnsY);
                fnsX += fnsGap;
                fnsY += fnsGap;
                fns.setVisible(true);
            }
        }
        if(cs != null) cs.setDoNext(true);
    }
    void addSheetAndTnail(SheetInfo s, String groupName){
        String SID = Integer.toString(s.SID);
        // Every sheet opened through the chooser is logged in read-write, and its thumbnail is
        // inserted at index 0 of the panel.
        TNail tn = new TNail(this, tNPanel, UID, s.SID, new Dimension(s.width, s.height), s.fontSize,
                             groupName, s.name);
        tnails.put(SID, tn);

        tNPanel.addTNail(tn, 0);

        //シートの登録
        loginSheet(s.SID, groupName, s.name, s.width, s.height, s.gridWidth, s.fontSize, User.AS_ReadWrite);
    }

    public void removeSheetAndTNail(int SID){
        // logoutSheet also lowers loggedinSheetNum; the sheet frame itself is not closed by this
        // method.
        logoutSheet(SID); //ログアウト &  シートテーブル削除
        tnails.remove(Integer.toString(SID));
        tNPanel.removeTNail(SID);
    }

    public void toFrontFNSFrame(int SID){
        FNodeSheet fns = (FNodeSheet)sheets.get(Integer.toString(SID));
        if(fns != null){
            FNSFrame p = fns.parent;
            // A veto on de-iconifying or selecting is ignored; the frame is still brought to
            // front.
            if(p.isIcon()){ try{ p.setIcon(false); }catch(PropertyVetoException e){} }
            p.toFront(); try{ p.setSelected(true); }catch(PropertyVetoException e){}
        }
    }

    //ClipBoard
    public void setClipBoard(Vector clipBoard){ this.clipBoard = clipBoard; }
    public Vector getClipBoard(){ return clipBoard; }

    void prepareCursor(){
        // The wait cursor's hot spot is at (15,15) of its image, while the other two point from
        // the top-left corner.
        CursorWaitMoment = createCursor("image/cursorWait.gif", 15, 15, "wait");
        CursorDefault = createCursor("image/cursorDefault.gif", 0, 0, "default");
        CursorLink = createCursor("image/cursorLink.gif", 0, 0, "link");
        setCursorOfComponents(ClientPanel.this, CursorDefault);
    }
    Cursor createCursor(String gif, int hotSpotX, int hotSpotY, String name){
        return Toolkit.getDefaultToolkit().createCustomCursor(
            new ImageIcon(getClass().getResource(gif)).getImage(),
            new Point(hotSpotX, hotSpotY), name);
    }
    public void setCursorOfComponents(Container c, Cursor cursor){
        c.setCursor(cursor);
        // Each child is set here and again when the recursion enters it as the container, so every
        // component in the tree ends up with the given cursor.
        Component[] cs = c.getComponents();
        for(int i=0; i<cs.length; i++){
            cs[i].setCursor(cursor);
            if(cs[i] instanceof Container) setCursorOfComponents((Container)cs[i], cursor);
        }
    }


    /**
     * Switches repainting of every open sheet and thumbnail at once; reflectCommands turns it off
     * around a bulk apply and back on afterwards.
     */
    void setRepaintable(boolean r){
        Enumeration en = sheets.elements();
        while(en.hasMoreElements()){
            ((FNodeSheet)en.nextElement()).setRepaintable(r);
        }
        en = tnails.elements();
        while(en.hasMoreElements()){
            ((TNail)en.nextElement()).setRepaintable(r);
        }
    }

    void logout(){
        // A UID of -1 skips everything. Otherwise the polling loop is told to stop, ending when it
        // next checks alive, before the sheets and then the user are logged out.
        if(UID != -1){
            if(cs != null) cs.setAlive(false);
            logoutSheets();  //シートログアウト 
            //ログアウト
            super.logout();
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    //FNodeSheetとやりとりするメソッド
    public void loginSheet(int SID, String groupName, String sheetName, int w, int h,
                           int gw, int fs, int authorship){
        System.out.println("CP.loginSheet() SID=" + SID);
        // The stored font size is mapped through KDUtil.getPrefferedFontSize before the sheet is
        // built.
        FNodeSheet fns = new FNodeSheet(UID, SID, w, h, gw, KDUtil.getPrefferedFontSize(fs), this);
        fns.setName(groupName, sheetName);
        FNSFrame fnsf = new FNSFrame(this, desktop, fns);

        desktop.add(fnsf, JLayeredPane.DEFAULT_LAYER);
        fnsf.toFront();
        fnsf.setSheetSize();

        // Keyed by the decimal SID string, the same key getSheet(int) and getTNail build, so
        // commands for this SID find the sheet from here on.
        sheets.put(Integer.toString(fns.SID), fns);


        //サーバでログイン
        Parameter[] params = {
            new Parameter("UID", int.class, new Integer(UID), null),
            new Parameter("SID", int.class, new Integer(SID), null),
            new Parameter("authorship", int.class, new Integer(authorship), null)};
        callServerMethod("loginSheet", params);

        // Raising the count from 0 to 1 lets CommandSender start its server exchange.
        loggedinSheetNum ++;
    }

    public void logoutSheet(int SID){
        // Once removed, getSheet returns null for this SID, so reflectCommands and the CID check
        // in CommandSender skip its commands.
        sheets.remove(Integer.toString(SID)); //シート送信停止

        Parameter[] params = {
            new Parameter("UID", int.class, new Integer(UID), null),
            new Parameter("SID", int.class, new Integer(SID), null)};
        callServerMethod("logoutSheet", params);

        loggedinSheetNum --;
    }

    public void logoutSheets(){
        //FNodeSheetたちのログアウト
        Enumeration en = sheets.elements();
        while(en.hasMoreElements()) logoutSheet(((FNodeSheet)en.nextElement()).SID);
    }

    public void setUsersInfo(UsersInfo ui){
        usersInfo = ui;
    }
    public UsersInfo getUsersInfo(){
        return usersInfo;
    }

    /////////////////////////////////////////////////////////////////////////////

    //Commandsのうち以下のものをTNailに伝えて、描画
    //*****SetViewPoint(curPoint)
    //*****SetViewSize(viewSize)
    //************
    public void setSheetPoint(int SID, int x, int y){
        // Commands for a sheet with no thumbnail are dropped without notice.
        TNail tn = getTNail(Integer.toString(SID));
        if(tn != null) tn.setViewPoint(x, y);
    }
    public void setSheetSize(int SID, int w, int h){
        TNail tn = getTNail(Integer.toString(SID));
        if(tn != null) tn.setViewSize(w, h);
    }
    public void dragSheet(int SID, int x, int y){
        FNodeSheet fns = getSheet(Integer.toString(SID));
        fns.parent.dragSheet(x, y);
    }


    public void addCommand(int SID, String command){  
        // CommandSender sends the queued line on its next tick.
        localCommands.add(SID + PS + command);
    }

    public void reflectCommands(String[] commands){
        if(commands == null){
            System.out.println("ClientPanel.reflectCommands() commands == null  (" + KDUtil.getTimeString() + ")");
            return;
        }

        boolean waitMoment = false;
        // Only on the first reply after start or after new sheets are added: the wait cursor is
        // set, repaint is turned off, and a progress dialog is shown on the palette layer above
        // the sheet frames.
        if(needToInformProcess){
            waitMoment = true;
            setCursorOfComponents(ClientPanel.this, CursorWaitMoment);
            setRepaintable(false);

            timeStart = KDUtil.getTime();
            // The dialog's maximum is the last index, so for 5 commands it is 4 and setValue runs
            // from 0 to 4.
            ip = new InformProgress(commands.length-1);
            desktop.add(ip, JLayeredPane.PALETTE_LAYER);
            ip.center(getBounds());
            ip.setVisible(true);
        }
        for(i=0; i<commands.length; i++){
            // A line is the SID, then a second token that CommandSender reads as the CID, then the
            // command itself; only the part after the second token reaches the sheet and the
            // thumbnail.
            p = KDUtil.getFirstToken(commands[i]);  // SID と　残りの部分
            p2 = KDUtil.getFirstToken(p[1]);  //コマンド部 と　残りの部分
            fns = getSheet(p[0]);
            //ログアウト済みのシートはnullになる
            if(fns != null) fns.reflectCommand(p2[1]);
            tn = getTNail(p[0]);
            if(tn != null) tn.reflectCommand(p2[1]);

            if(ip != null) ip.setValue(i);
        }
        // Repaint is switched back on and the flag cleared, so later replies skip the dialog; the
        // repaint below runs after every call.
        if(needToInformProcess){
            setRepaintable(true);
            needToInformProcess = false;

            ip.setVisible(false);
            ip.dispose();
        }
        repaint();
        // The default cursor comes back only when this call set the wait cursor.
        if(waitMoment) setCursorOfComponents(ClientPanel.this, CursorDefault);

    }

//*******************************************
    static class CommandSender extends Thread{
        private Enumeration en;
        private FNodeSheet fns; //enでとる
        private Parameter[] params;
        private StringBuffer sb;
        private StringDynamicArray toBeSent;
        private StringDynamicArray toBeReflected;
        private String[] commands;
        private int i;
        private volatile boolean alive;
        private volatile boolean doNext;
        private final ClientPanel clientPanel;

        public CommandSender(ClientPanel clientPanel){ 
            this.clientPanel = clientPanel;
            alive = true;
            doNext = true;
        }

        public void setAlive(boolean alive){ this.alive = alive; }
        public void setDoNext(boolean doNext){ this.doNext = doNext; }

        /**
         * Each tick both sends and receives. It pushes queued local commands and mouse status to
         * the server's getCommands and gets back the commands to apply, reading ClientPanel's
         * tables and counters directly. The sleep is interrupted only early; the loop ends only
         * when alive is found false. Next, the blink counter is pre-incremented and then taken
         * modulo 12, so 11 becomes 12 % 12 = 0 and the value cycles 0 to 11.
         */
        public void run(){
            while(alive){
                try{ sleep(clientPanel.mouseInterval); }catch(InterruptedException e){}
                //ハイライト点滅用カウンタ 0〜11で循環
                clientPanel.highlightBlinkCount = ++ clientPanel.highlightBlinkCount % 12;

                // No sheet open or a pause from selectSheets means no server exchange on this
                // tick.
                if(clientPanel.loggedinSheetNum > 0 && doNext){
                    //クライアントで起きた操作に伴うコマンドの取得
                    toBeSent = clientPanel.localCommands.copyAndClear();   

                    //マウス・カーソルの状態を toBeSent へ追加する
                    en = clientPanel.sheets.elements();
                    // Adds one line per sheet whose getMouseStatus is not null, built as SID, PS,
                    // a dot in the CID position, PS, KDAction.MouseStatus, PS, then the status;
                    // setPrevPoint is called right after the line is queued.
                    while(en.hasMoreElements()){
                        fns = (FNodeSheet)en.nextElement();
                        String mouseStatus = fns.getMouseStatus();
                        if(mouseStatus != null){
                            sb = new StringBuffer();
                            sb.append(fns.getSID()); sb.append(clientPanel.PS);
                            sb.append(".");              sb.append(clientPanel.PS);
                            sb.append(KDAction.MouseStatus); sb.append(clientPanel.PS);
                            sb.append(mouseStatus);
                            toBeSent.add(sb.toString());
                            fns.setPrevPoint();
                        }
                    }

                    if(toBeSent.size() > 0){
                        System.out.println("\n[toBeSent]　" + KDUtil.getTimeString());
                        for(i=0; i<toBeSent.size(); i++) System.out.println( "  [" + i + "] " + toBeSent.get(i));
                    }
                    // The request goes out even when toBeSent is empty, since its reply carries
                    // the commands to apply.
                    params = new Parameter[]{
                        new Parameter("UID", int.class, new Integer(clientPanel.UID), null),
                        new Parameter("executedCommands", String[].class, toBeSent.getArray(), null)};
                    commands = (String[])clientPanel.callServerMethod("getCommands", params);

                    // On a null reply the server is asked once per open sheet and the answer is
                    // only printed. This round applies nothing and checks no CIDs. The lines taken
                    // into toBeSent are queued again ahead of those added since.
                    if(commands == null){
                        System.out.println("### Null > " + KDUtil.getTimeString()); 
                        
                        Enumeration en = clientPanel.sheets.elements();
                        while(en.hasMoreElements()){
                            FNodeSheet fns = (FNodeSheet)en.nextElement();
                            Parameter[] params = new Parameter[]{
                                new Parameter("UID", int.class, new Integer(clientPanel.UID), null),
                                new Parameter("SID", int.class, new Integer(fns.SID), null)};
                            Object obj = clientPanel.callServerMethod("getCommands", params);
                            if(obj != null) System.out.println(" -> " + obj);
                        }
                        StringDynamicArray later = clientPanel.localCommands.copyAndClear();
                        for(i=0; i<toBeSent.size(); i++) clientPanel.localCommands.add(toBeSent.get(i));
                        for(i=0; i<later.size(); i++) clientPanel.localCommands.add(later.get(i));
                        
                        continue;
                    }

                    final String[] reply = commands;
                    // invokeAndWait runs reflectCommands on the Swing event thread and blocks this
                    // thread until it returns, so the CID check below and the next tick start only
                    // after the reply is applied. A failure there is printed, and the loop goes
                    // on.
                    try{ SwingUtilities.invokeAndWait(() -> clientPanel.reflectCommands(reply)); }catch(Exception e){ e.printStackTrace(); }

                    //受信したコマンドのCIDの連続性を確認する
                    if(commands.length > 0){
                        System.out.println("\n[toBeReflected]　" + KDUtil.getTimeString() );
                        for(i=0; i<commands.length; i++){
                            String[] IDs = KDUtil.getFirstAndSecondToken(commands[i]);
                            // The first two tokens are the SID and the CID; lines for sheets no
                            // longer in sheets are skipped.
                            int SID = Integer.parseInt(IDs[0]);
                            int CID = Integer.parseInt(IDs[1]);
                            System.out.println( "  SID=" + SID + ", CID=" + CID + " : " + commands[i]);

                            FNodeSheet fns = clientPanel.getSheet(SID);
                            if(fns == null) continue;

                            // A diff above 1 is reported as the missing CIDs from CID-diff+1 to
                            // CID-1. For CID=10 and diff=3 the loop lists 8 and 9, giving CID=8,9,
                            // at the end of the E1 text posted to the server's postError.
                            int diff = fns.checkCID(CID);
                            System.out.println( "    CID=" + CID + ", diff=" + diff);

                            if(diff > 1){
                                String error = "E1 SID=" + SID + ", UID=" + clientPanel.UID + ", " + "CID=";
                                for(int ii=CID-diff+1; ii<CID; ii++) error += (ii + ",");
                                Parameter[] params = new Parameter[]{
                                    new Parameter("error", String.class, error, null)};
                                clientPanel.callServerMethod("postError", params);

                                System.out.println("XXXXXX" + error);
                            }
                        }
                    }
                }
            }
        }
    }

    class SetMouseEntered implements AWTEventListener{
        /**
         * Decides which sheet frame the pointer is in from the pointer position alone, since it
         * sees enter and exit events of every component. The split pane divider gets the east-west
         * resize cursor on any mouse event it sends, overriding the custom cursor set by
         * setCursorOfComponents.
         */
        public void eventDispatched(AWTEvent ae){
            //マウス位置からどのFNSFrameに入っているかを自分で判定する

            if(ae.getSource() instanceof BasicSplitPaneDivider)
                ((Component)ae.getSource()).setCursor(
                    Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));

            int eid = ae.getID();
            if(eid == MouseEvent.MOUSE_ENTERED || eid == MouseEvent.MOUSE_EXITED){
                Component[] c = desktop.getComponents();
                FNSFrame hit = null;
                // The event point is turned into desktop coordinates so it can be tested against
                // each frame's bounds.
                Point mp = SwingUtilities.convertPoint(
                    (Component)ae.getSource(), ((MouseEvent)ae).getPoint(), desktop);

                // The desktop, a layered pane, lists its children front to back, so the first
                // frame whose bounds hold the point is the topmost one under the pointer.
                for(int i=0; i<c.length; i++){
                    if(c[i] instanceof FNSFrame){
                        FNSFrame examined = (FNSFrame)c[i];
                        if(examined.getBounds().contains(mp)){
                            hit = examined;
                            break;
                        }
                    }
                }
                // Flags change only when the frame changes. Moving from frame A to empty desktop
                // clears A, and moving from A to B clears A and sets B.
                if(hit != prevMouseEntered){
                    if(prevMouseEntered != null) prevMouseEntered.setMouseEntered(false);
                    if(hit != null) hit.setMouseEntered(true);
                }
                prevMouseEntered = hit;
            }
        }
    }

    class KDDesktopManager extends DefaultDesktopManager{
        public void maximizeFrame(JInternalFrame f){
            super.maximizeFrame(f);
        }
        public void activateFrame(JInternalFrame f){
            super.activateFrame(f);
            if(f instanceof FNSFrame){
            }
        }
    }
}
