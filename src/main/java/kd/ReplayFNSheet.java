/*
 * Replays a recorded editing log on a sheet, stepping forward or backward between any two
 * positions in the log. The constructor copies the source sheet's properties, its executed command
 * strings and the matching pre-change parameters. replay() then walks the range one step at a
 * time. Forward steps re-apply a command string through reflectCommand. Backward steps undo it
 * with gobackCommand, using the parameters saved before the command ran. After each step,
 * setJustReplayed marks the affected object so the sheet can paint it, and unmarks the one marked
 * before.
 */
package kd;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * ログをリプレイするシート
 */
public class ReplayFNSheet extends FNodeSheet {
    /**
     * Owning replay frame. It is not set anywhere in this class.
     */
    ReplayFNSFrame parent;
    /**
     * Snapshot of the source sheet's prevParams, indexed the same way as doneCommands. Entry i
     * holds the object's state before command i, which is what a backward step restores.
     */
    KDCommand[] prevParams;

    /**
     * Logging is switched off first so that replayed commands are not recorded again as new work
     * on this sheet.
     */
    public ReplayFNSheet(FNodeSheet fns) {
        logging = false;
        setProps(fns.UID, fns.SID,
                fns.getWidth(), fns.getHeight(),
                fns.initGridWidth, fns.fontSize,
                fns.client);
        // The array is sized by doneCommands, so the source prevParams list must have at least
        // that many entries, or get(i) fails.
        int n = fns.doneCommands.size();
        prevParams = new KDCommand[n];
        for (int i = 0; i < n; i++) {
            prevParams[i] = (KDCommand) fns.prevParams.get(i);
        }
        doneCommands = fns.doneCommands.copy();
        System.out.println("*** fns.doneCommands.size()=" + n);
        System.out.println("*** doneCommands.size()=" + doneCommands.size());
        System.out.println("*** doneCommands.get(0)=" + doneCommands.get(0));

        // マウス移動をシートの処理に渡す
        addMouseMotionListener(new MouseMotionAdapter() {
            // Hover handling is forwarded to the sheet's own mMoved logic.
            public void mouseMoved(MouseEvent e) { mMoved(e); }
        });
    }

    /**
     * Objects marked during the previous and the current replay step; the previous one is unmarked
     * before the next step.
     */
    FObject prevReplayed = null;
    FObject justReplayed = null;


    /** コマンドをリプレイ
     * @param prevIndex 前のコマンドインデックス
     * @param endIndex 今から処理すべきコマンドインデックス */
    public void replay(int prevIndex, int endIndex) {
        // Index -1 stands for the initial, empty state. For example, replay(-1, 2) applies
        // commands 0, 1 and 2. replay(2, 0) then undoes commands 2 and 1, leaving command 0 in
        // effect. Equal indices do nothing.
        if (prevIndex < endIndex) {
            for (int i = prevIndex + 1; i <= endIndex; i++) {
                // The i >= 0 guard only matters on the backward branch when endIndex is below -1;
                // going forward, i is always at least prevIndex + 1.
                if (i >= 0) {
                    String command = doneCommands.get(i);
                    // Fields of a command string are separated by PS; field 1 is the object ID and
                    // field 2 the operation.
                    String[] params = command.split(PS);
                    String OID = getOID(params[1], params[2]);
                    // The previously marked object is unmarked before the next command runs, so
                    // only one object is marked at a time.
                    if (prevReplayed != null) prevReplayed.setNowBeReplaying(false);
                    System.out.println("[" + i + "] " + doneCommands.get(i));
                    System.out.println("   >> " + prevParams[i]);
                    reflectCommand(command);
                    setJustReplayed(OID);
                } else {
                    System.out.println("[_] 初期状態");
                }
            }
        } else if (prevIndex > endIndex) {
            // Undo runs from the newest command down to endIndex + 1, so each command's effect is
            // reversed in the opposite order to how it was applied.
            for (int i = prevIndex; i > endIndex; i--) {
                if (i >= 0) {
                    // On the way back, the ID and operation come from the saved KDCommand rather
                    // than from the command string.
                    String OID = getOID(prevParams[i].OID, prevParams[i].op);
                    if (prevReplayed != null) prevReplayed.setNowBeReplaying(false);
                    System.out.println("[" + i + "] OID=" + OID + " :" +  prevParams[i]);
                    System.out.println("   >> " + doneCommands.get(i));
                    gobackCommand(prevParams[i], OID);
                    setJustReplayed(OID);
                } else {
                    System.out.println("[_] 初期状態");
                }
            }
        }
    }

    /**
     * Turns a logged object ID into the key getFObject expects. For the node, group and link
     * creation ops, that key is the op string followed by the logged ID. An image node instead
     * uses the FOT_FNode prefix, so it is looked up like an ordinary node. For any other op, the
     * ID is already a full key and is returned as is.
     */
    private String getOID(String orgnOID, String op) {
        if (op.equals(KDAction.CreateNode)
                || op.equals(KDAction.CreateGroup)
                || op.equals(KDAction.CreateLink)) {
            return op + orgnOID;
        } else if (op.equals(KDAction.CreateImageNode)) {
            return FOT_FNode + orgnOID;
        }
        return orgnOID;
    }

    /**
     * Leaves justReplayed null when no object has the key; prevReplayed is then null too, so the
     * next step skips unmarking.
     */
    private void setJustReplayed(String OID) {
        justReplayed = getFObject(OID);
        if (justReplayed != null) {
            System.out.println("   >>> " + justReplayed.getOID());
            justReplayed.setNowBeReplaying(true);
            repaint();
        } else {
            System.out.println("   >>> null");
        }
        prevReplayed = justReplayed;
    }

    /** コマンドを逆にリプレイ
     * @param p 取り消すコマンド
     */
    public void gobackCommand(KDCommand p, String OID) {
        // Each branch writes the saved pre-command values back onto the object found under OID.
        // Creation ops are undone by switching the object off with setAlive(false), and an erase
        // is undone by switching it back on.
        String[] params = p.getParams();
        String op = p.op;
        FObject fo = getFObject(OID);
        if (op.equals(KDAction.Move)) {
            if (fo != null) fo.setLocation(toInt(params[0]), toInt(params[1]));
        } else if (op.equals(KDAction.Arrange)) {
            if (fo != null) {
                int x = toInt(params[0]), y = toInt(params[1]);
                int w = toInt(params[2]), h = toInt(params[3]);
                if (fo instanceof FNode) {
                    // For a node, x, y, w and h are set straight onto its bounds.
                    fo.setBounds(x, y, w, h);
                } else if (fo instanceof FGroup) {
                    // A group also recomputes its member objects after its bounds change.
                    fo.setBounds(x, y, w, h);
                    ((FGroup) fo).updateGroupedObjects();
                } else if (fo instanceof FLWord) {
                    FLWord flw = (FLWord) fo;
                    // A link word has only its size restored. It is then re-centred by
                    // setLocationByCenter, and its links are not reshaped.
                    flw.setSizeWithoutReshapeLinks(w, h);
                    flw.setLocationByCenter();
                }
            }
        } else if (op.equals(KDAction.SetColor)) {
            // The saved colour is one packed int read with its alpha bits kept, because the second
            // Color argument is true.
            if (fo != null) fo.setBackground(new Color(toInt(params[0]), true));
        } else if (op.equals(KDAction.CreateNode)) {
            fo.setAlive(false);
        } else if (op.equals(KDAction.CreateImageNode)) {
            fo.setAlive(false);
        } else if (op.equals(KDAction.CreateLink)) {
            fo.setAlive(false);
        } else if (op.equals(KDAction.SetLWordVisible)) {
            ((FLWord) fo).setVisible(KDAction.isTrue(params[0]));
        } else if (op.equals(KDAction.SetLWordPos)) {
            ((FLWord) fo).setPosition(((float) toInt(params[0]) / 100));
        } else if (op.equals(KDAction.SetLinkWidth)) {
            // The saved arrow width is applied, then reshape() redraws the link.
            FLink fl = (FLink) fo;
            fl.setArrowWidth(toInt(params[0]));
            fl.reshape();
        } else if (op.equals(KDAction.EditCaption)) {
            if (fo != null) {
                fo.setText(params[0]);
            }
        } else if (op.equals(KDAction.CreateGroup)) {
            // Undoing a group's creation switches the group off, refreshes its group IDs, then
            // detaches every member.
            fo.setAlive(false);
            ((FGroup) fo).updateGID();
            ((FGroup) fo).removeAllGroupedObject();
        } else if (op.equals(KDAction.Erase)) {
            if (fo != null) {
                if (fo instanceof FGroup) {
                    ((FGroup) fo).updateGID();
                }
                // An erased object that belonged to a group is put back into that group, found by
                // its group ID, before it is made alive again.
                if (fo.isGrouped()) ((FGroup) getFObject(fo.getGID())).addGroupedObject(fo);
                fo.setAlive(true);
            }
        } else if (op.equals(KDAction.Highlight)) {
            if (fo != null) setHighlight(fo, toInt(params[0]));
        } else if (op.equals(KDAction.CreateObjects)) {
            // The saved params hold three base IDs and then three counts. For example, bases 5/0/2
            // with counts 3/0/1 switch off nodes 5 to 7 and link 2.
            int baseCFNode = toInt(params[0]);
            int baseCFGroup = toInt(params[1]);
            int baseCFLink = toInt(params[2]);
            int numCFNode = toInt(params[3]);
            int numCFGroup = toInt(params[4]);
            int numCFLink = toInt(params[5]);
            int i;
            for (i = 0; i < numCFNode; i++) {
                getFObject(FOT_FNode + (baseCFNode + i)).setAlive(false);
            }
            for (i = 0; i < numCFGroup; i++) {
                getFObject(FOT_FGroup + (baseCFGroup + i)).setAlive(false);
            }
            for (i = 0; i < numCFLink; i++) {
                getFObject(FOT_FLink + (baseCFLink + i)).setAlive(false);
            }
        } else if (op.equals(KDAction.SetBGImage)) {
            // The erase and update variants restore both the background image file and its scale;
            // a resize restores only the scale.
            if (params[0].equals(KDAction.BGImageErase)
                    || params[0].equals(KDAction.BGImageUpdate)) {
                setBGImageFile(toInt(params[1]));
                setBGScale(toInt(params[2]));
            } else if (params[0].equals(KDAction.BGImageResize)) {
                setBGScale(toInt(params[1]));
            }
        }
        // Every branch ends with a repaint, whether or not anything matched.
        repaint();
    }
}
