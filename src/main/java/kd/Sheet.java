/*
 * Holds the in-memory state of one shared sheet and routes each incoming command to one of three
 * channels. Mouse-status messages are copied into a buffer kept for each user. Login, logout and
 * select messages are appended to one shared local list, and each user keeps a read position into
 * it. Every other command goes through DBSheet, and creation commands first get new object IDs
 * from per-type counters. Those counters start from the values already stored in the database.
 * getCommands gathers everything one user has not yet received, and removeUser keeps the other
 * users' read positions valid after the leaving user's entries are dropped.
 */
package kd;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * コマンドを管理するクラス
 * （Sheetテーブルにアクセスして）コマンドの登録・取得を容易にする
 */
public class Sheet {
    int SID;
    /**
     * Highest object ID handed out for each object type; a type with no entry is treated as -1.
     */
    Hashtable maxOIDs = new Hashtable(); // String(ObjectType) <-> Integer(maxOID)
    Hashtable usersRW = new Hashtable(); // String(UID) <-> String(UID)
    Hashtable usersRO = new Hashtable();
    /**
     * Per-user mouse-status buffers. The key set also serves as the list of users who receive
     * mouse updates.
     */
    Hashtable mouseStatus = new Hashtable(); // String(UID) <-> StringDynamicArray(command)
    /**
     * Per-user next start index into the database command table; it only ever moves forward.
     */
    Hashtable nextStartCIDs = new Hashtable(); // String(UID) <-> Integer(nextStartCID)
    /**
     * Per-user read position into localCommands; each entry is the size of that list at the user's
     * last fetch.
     */
    Hashtable nextStartLocalCommandIndices = new Hashtable(); // String(UID) <-> Integer(nextStartLocalCommandIndex)
    /**
     * Each entry is the UID, OID, op and param joined with PS.
     */
    StringDynamicArray localCommands = new StringDynamicArray(100); // UID, OID, command, param
    DBSheet dbs = null;
    String server, db, username, password;
    /**
     * Guards localCommands and nextStartLocalCommandIndices together, so that a removal and a
     * fetch cannot interleave.
     */
    Object lockLocalCommand = new Object();

    static String OID_create = "_";
    static String CID_mouse = "-1";
    static String CID_login = "-2";
    static String PS = "\t";

    public Sheet(int SID, DBAccess dba) {
        this.SID = SID;
        server = dba.server;
        db = dba.db;
        username = dba.username;
        password = dba.password;
    }

    /**
     * Called lazily by the public entry points, so the database connection and the ID counters are
     * only set up on first use.
     */
    void prepareDBSheet() {
        dbs = new DBSheet(server, db, username, password, SID);
        updateNextOIDs(); // テーブルから最新OIDの取得
    }

    /** シートにユーザ追加 */
    public boolean addUser(int UID, int authorship) {
        if (dbs == null) prepareDBSheet();
        String sUID = Integer.toString(UID);
        System.out.println("Sheet[" + SID + "].addUser");
        // A UID already present in either table is rejected, so a user holds only one authorship
        // on a sheet.
        if ((usersRW.containsKey(sUID)) || (usersRO.containsKey(sUID))) return false;
        if (authorship == User.AS_ReadWrite) {
            usersRW.put(sUID, sUID);
            System.out.println(" " + UID + "->RW");
        } else {
            usersRO.put(sUID, sUID);
            System.out.println(" " + UID + "->RO");
        }
        // Until the first fetch, the new user starts from command index 0 and local position 0.
        setNextStartCommandIndex(sUID, 0);
        nextStartLocalCommandIndices.put(sUID, new Integer(0));
        mouseStatus.put(sUID, new StringDynamicArray(20));
        // The authorship value travels in the OID slot. Because the op is Login, addCommand sends
        // this to localCommands rather than to the database.
        addCommand(sUID, new String[] {"SID", Integer.toString(authorship), KDAction.Login, "."});
        return true;
    }

    /** シートからユーザ削除 */
    public void removeUser(int UID) {
        String sUID = Integer.toString(UID);
        Object ret1 = usersRW.remove(sUID);
        Object ret2 = usersRO.remove(sUID);
        System.out.println("removeUser(" + sUID + ")");
        // The removed user's own index entry is deleted first, so m below counts only the users
        // who remain.
        synchronized (lockLocalCommand) {
            nextStartCIDs.remove(sUID);
            nextStartLocalCommandIndices.remove(sUID);
            mouseStatus.remove(sUID);
            int n = localCommands.size();
            // Every other user's position is shifted down once for each removed entry that lay
            // before it. For example, with entries [A, X, B], where X belongs to the leaving user,
            // and a reader at position 3, one removal comes before it, so it becomes 2 and still
            // points past B.
            int m = nextStartLocalCommandIndices.size();
            RemainedUserInfo[] ruis = new RemainedUserInfo[m];
            StringDynamicArray sda = new StringDynamicArray(200);
            Enumeration uids = nextStartLocalCommandIndices.keys();
            int j;
            for (j = 0; j < m; j++) {
                String uid = (String) uids.nextElement();
                int nslci = ((Integer) nextStartLocalCommandIndices.get(uid)).intValue();
                ruis[j] = new RemainedUserInfo(uid, nslci, nslci);
            }
            for (int i = 0; i < n; i++) {
                String cmd = localCommands.get(i);
                String cmdUID = cmd.substring(0, cmd.indexOf(PS));
                if (cmdUID.equals(sUID)) {
                    for (j = 0; j < m; j++) {
                        if (i < ruis[j].preIndex) ruis[j].postIndex--;
                    }
                } else {
                    sda.add(cmd);
                }
            }
            // The rebuilt list keeps the other users' entries in their original order.
            localCommands = sda;
            for (j = 0; j < m; j++) {
                nextStartLocalCommandIndices.put(ruis[j].UID, new Integer(ruis[j].postIndex));
            }
        }
        // Logout is only broadcast when the user was actually on the sheet. It is added after the
        // cleanup, so the remaining users will read it on their next fetch.
        if (ret1 != null || ret2 != null) {
            addCommand(sUID, new String[] {"SID", "-1", KDAction.Logout, "."});
        }
    }

    private class RemainedUserInfo {
        String UID;
        int preIndex;
        int postIndex;

        public RemainedUserInfo(String uid, int pre, int post) {
            UID = uid;
            preIndex = pre;
            postIndex = post;
        }
    }

    /**
     * Returns -1 for an unknown UID.
     */
    private int getNextStartCommandIndex(String UID) {
        Integer index = (Integer) nextStartCIDs.get(UID);
        return (index == null ? -1 : index.intValue());
    }

    private void setNextStartCommandIndex(String UID, int index) {
        // Only an increase is stored. A value of -1 is dropped without a message; any other value
        // not above the current one is logged and ignored. For example, current 10 with index 8
        // logs and keeps 10.
        if (index > getNextStartCommandIndex(UID)) {
            nextStartCIDs.put(UID, new Integer(index));
        } else if (index != -1) {
            System.out.println("XXXXX Sheet.setNextStartCommandIndex() SID="
                               + SID + ", UID=" + UID + ", index:" + index + " <= nsci:" + getNextStartCommandIndex(UID));
        }
    }

    /**
     * Reserves num IDs and returns the last one. From an empty counter, num = 1 gives "0". From a
     * max of 4, num = 3 reserves 5, 6 and 7 and returns "7".
     */
    private synchronized String getNextOID(String type, int num) {
        Object ret = maxOIDs.get(type);
        int max = (ret == null ? -1 + num : ((Integer) ret).intValue() + num);
        maxOIDs.put(type, new Integer(max));
        return Integer.toString(max);
    }

    /**
     * OID(maxOIDs, getNextOID()参照)を更新したくないときに使う
     */
    private int getMaxOID(String type) {
        // Reads a counter without reserving anything, for computing base IDs.
        Object ret = maxOIDs.get(type);
        return (ret == null ? -1 : ((Integer) ret).intValue());
    }

    /**
     * Overwrites the counter outright, with no comparison to the current value.
     */
    private String setMaxOID(String type, int max) {
        maxOIDs.put(type, new Integer(max));
        return Integer.toString(max);
    }

    /**
     * Rebuilds the counters from stored rows: column 1 is the op, column 2 the OID and column 3
     * the params. Plain creation rows set their type's max, so for each type the last such row
     * read decides the value.
     */
    private void updateNextOIDs() {
        ResultSet rset = dbs.getOIDs();
        try {
            while (rset.next()) {
                String op = (rset.getString(1));
                // A bulk-create row has no single OID; its three counts are re-reserved from its
                // params instead.
                if (op.equals(KDAction.CreateObjects)) {
                    updateNextOIDs(rset.getString(3));
                    continue;
                }
                int OID = Integer.parseInt(rset.getString(2));
                if (op.equals(KDAction.CreateNode)
                    || op.equals(KDAction.CreateImageNode)) {
                    // Image nodes share the node counter.
                    setMaxOID(FNodeSheet.FOT_FNode, OID);
                } else if (op.equals(KDAction.CreateGroup)) {
                    setMaxOID(FNodeSheet.FOT_FGroup, OID);
                } else if (op.equals(KDAction.CreateLink)) {
                    setMaxOID(FNodeSheet.FOT_FLink, OID);
                }
            }
            rset.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("  Sheet.updateNextOIDs() SID = " + SID);
        System.out.println("      nodeMaxOID  > " + maxOIDs.get(FNodeSheet.FOT_FNode));
        System.out.println("      groupMaxOID > " + maxOIDs.get(FNodeSheet.FOT_FGroup));
        System.out.println("      linkMaxOID  > " + maxOIDs.get(FNodeSheet.FOT_FLink));
    }

    /**
     * The placeholder OID "_" marks a creation command that still needs an ID; any other OID is
     * returned unchanged.
     */
    private synchronized String updateNextOIDs(String[] args) {
        String OID = args[1];
        String op = args[2];
        if (OID.equals(OID_create)) {
            if (op.equals(KDAction.CreateNode)
                || op.equals(KDAction.CreateImageNode)) {
                OID = getNextOID(FNodeSheet.FOT_FNode, 1);
            } else if (op.equals(KDAction.CreateGroup)) {
                OID = getNextOID(FNodeSheet.FOT_FGroup, 1);
            } else if (op.equals(KDAction.CreateLink)) {
                OID = getNextOID(FNodeSheet.FOT_FLink, 1);
            } else if (op.equals(KDAction.CreateObjects)) {
                // Bases are read before reserving, so each base is the first ID of its block. For
                // example, a node max of 4 with args[5] = 3 gives base 5 and a new max of 7.
                int baseIDFNode = getMaxOID(FNodeSheet.FOT_FNode) + 1;
                int baseIDFGroup = getMaxOID(FNodeSheet.FOT_FGroup) + 1;
                int baseIDFLink = getMaxOID(FNodeSheet.FOT_FLink) + 1;
                getNextOID(FNodeSheet.FOT_FNode, Integer.parseInt(args[5]));
                getNextOID(FNodeSheet.FOT_FGroup, Integer.parseInt(args[6]));
                getNextOID(FNodeSheet.FOT_FLink, Integer.parseInt(args[7]));
                // The three base IDs are appended to args[4] in place, so the joined params
                // written to the database carry them.
                args[4] = args[4] + PS + baseIDFNode + PS + baseIDFGroup + PS + baseIDFLink;
            }
        }
        return OID;
    }

    /**
     * Expects the counts at split fields 5, 6 and 7.
     */
    private void updateNextOIDs(String param) {
        String[] args = param.split(PS);
        getNextOID(FNodeSheet.FOT_FNode, Integer.parseInt(args[5]));
        getNextOID(FNodeSheet.FOT_FGroup, Integer.parseInt(args[6]));
        getNextOID(FNodeSheet.FOT_FLink, Integer.parseInt(args[7]));
    }

    /**
     * コマンドを追加する（作成系コマンドでは新しいOIDを割り当てる）
     * @param UID String
     * @param args String[]
     */
    public void addCommand(String UID, String[] args) {
        if (dbs == null) prepareDBSheet();
        try {
            String OID = args[1];
            String op = args[2];
            // Mouse status needs at least six fields; shorter messages are dropped without a
            // message.
            if (op.equals(KDAction.MouseStatus)) {
                if (args.length < 6) return;
                String ms = UID + PS + OID + PS + op + PS + args[3] + PS + args[4] + PS + args[5];
                // The message is copied into every user's buffer, including the sender's.
                Enumeration en = mouseStatus.elements();
                while (en.hasMoreElements()) {
                    StringDynamicArray sda = (StringDynamicArray) en.nextElement();
                    synchronized (sda) { sda.add(ms); }
                }
            } else if (op.equals(KDAction.Login)
                       || op.equals(KDAction.Logout)
                       || op.equals(KDAction.Select)) {
                // These messages stay in memory only and never reach the database.
                synchronized (lockLocalCommand) { localCommands.add(UID + PS + OID + PS + op + PS + args[3]); }
            } else {
                // The OID must be resolved before the params are joined, because a bulk create
                // rewrites args[4] at this point.
                OID = updateNextOIDs(args);
                StringBuffer sb = new StringBuffer(args[3]);
                int n = args.length;
                for (int i = 4; i < n; i++) {
                    sb.append(PS);
                    sb.append(args[i]);
                }
                String params = sb.toString();
                // A result of zero or less is only logged, and the counters have already been
                // advanced.
                int maxCID = dbs.insertCommand(Integer.parseInt(UID), OID, op, params);
                if (maxCID <= 0) {
                    System.out.println("XXXXX Sheet.addCommand() SID=" + SID + ", UID=" + UID + ", OID=" + OID + ", op=" + op + ", param=" + params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指定ユーザのコマンドの集合を取得してallCommandsに加える
     * @param UID String
     * @param allCommands StringDynamicArray
     */
    public void getCommands(String UID, StringDynamicArray allCommands) {
        if (dbs == null) prepareDBSheet();
        try {
            // A missing buffer means the user has logged out, so nothing is added.
            StringDynamicArray sda = (StringDynamicArray) mouseStatus.get(UID);
            if (sda == null) return;  // ユーザがログアウトした場合
            synchronized (sda) {
                int n = sda.size();
                // Each entry is prefixed with the SID and CID_mouse, and the buffer is emptied so
                // every message is delivered only once.
                for (int i = 0; i < n; i++) allCommands.add(SID + PS + CID_mouse + PS + sda.get(i));
                sda.clear();
            }
            // DBSheet adds the rows from the stored index onward and returns the next index, which
            // is kept only if it is larger.
            setNextStartCommandIndex(UID, dbs.getCommands(getNextStartCommandIndex(UID), allCommands));
            synchronized (lockLocalCommand) {
                Integer index = (Integer) nextStartLocalCommandIndices.get(UID);
                if (index == null) return;  // ユーザがログアウトした場合
                int nslci = index.intValue();
                int n1 = localCommands.size();
                // Local entries are prefixed with CID_login, and the position moves to the end of
                // the list.
                for (int i = nslci; i < n1; i++) allCommands.add(SID + PS + CID_login + PS + localCommands.get(i));
                nextStartLocalCommandIndices.put(UID, new Integer(n1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getIDValues(int UID) {
        String sUID = Integer.toString(UID);
        return "SID=" + SID + ", maxCID=" + dbs.getMaxID(dbs.tableName, "CID")
                + ", nsci=" + getNextStartCommandIndex(sUID)
                + ", nslci=" + nextStartLocalCommandIndices.get(sUID);
    }

    /**
     * Clears all in-memory tables, but the DBSheet and its stored commands are left as they are.
     */
    public void reset() {
        System.out.println("Sheet.reset [SID=" + SID + "]");
        maxOIDs.clear();
        usersRW.clear();
        usersRO.clear();
        mouseStatus.clear();
        nextStartCIDs.clear();
        nextStartLocalCommandIndices.clear();
        localCommands.clear();
    }

    /**
     * Equality and hash both use only the SID, so sheets work as keys by SID alone.
     */
    public int hashCode() {
        return SID;
    }

    public boolean equals(Object object) {
        return (object instanceof Sheet) ?
                ((Sheet) object).SID == SID : false;
    }

}
