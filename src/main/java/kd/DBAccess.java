/*
 * Stores and reads groups, users, sheets, images and admin levels in MySQL tables through the JDBC
 * connection `connect` inherited from DBConnect. Construction creates the tables first, so every
 * other method assumes they exist. Inserts return the new row's ID through getMaxID. Removal only
 * sets an `erased` flag, and most reads keep just rows with erased=0. List results come back as
 * text rows joined by PS, or as int arrays. Groups form a tree through parentGID, which the
 * recursive walks climb to the root or descend to the leaves, and those results feed tree
 * building.
 */
package kd;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends DBConnect for the connection fields and helpers (connect, getMaxID, prepareConnection),
 * so every query here runs on that one shared connection.
 */
public class DBAccess extends DBConnect {

  /**
   * Passes the login data to DBConnect, then runs createKBTables. An existing table makes CREATE
   * TABLE fail, and createTable catches and reports that, so building this object against a filled
   * database leaves its data in place.
   */
  public DBAccess(String server, String db,
        String username, String password ) {
    super(server, db,
      username, password);
    
    // This must follow super(...), because createTable uses the connection that the parent
    // constructor prepares.
    createKBTables();
  }
  
  
  // ========================= INSERT とUPDATE
  
  /**
   * 汎用的なINSERT
   */
  public int insert(String tableName, String valueNames, String values) {
    // A failed statement returns -1, which callers can tell apart from an update that matched 0
    // rows.
    int rows = -1;
    try (Statement st = connect.createStatement()) {
      // The three strings go into the SQL verbatim, so values must already be SQL literals:
      // valueNames "UID,level" with values "7,2" gives INSERT INTO adminauth(UID,level)
      // VALUES(7,2).
      rows = st.executeUpdate(
        "INSERT INTO " + tableName + "(" + valueNames + ") VALUES(" + values + ")" );
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }

  /**
   * Inserts a group under parentGID, then returns getMaxID on groups/GID as the new group's ID. It
   * returns -1 when an SQLException occurs.
   */
  public int insertGroup(int parentGID, String name) {
    int maxGID = -1;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "INSERT INTO groups (parentGID, name) VALUES(?,?)");
      ps.setInt(1, parentGID);
      ps.setString(2, name);
      ps.executeUpdate();
      
      // The statement is closed before the ID lookup, so only one statement is open at a time.
      ps.close();
      maxGID = getMaxID("groups", "GID");
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return maxGID;
  }
  
  /**
   * Follows the same insert-then-getMaxID pattern as insertGroup, returning the new UID or -1 on
   * an SQLException.
   */
  public int insertUser(int GID, String name, String password, int color) {
    int maxUID = -1;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "INSERT INTO users (GID, name, password, color) VALUES(?,?,?,?)" );
      ps.setInt(1, GID);
      ps.setString(2, name);
      ps.setString(3, password);
      ps.setInt(4, color);
      ps.executeUpdate();
      
      ps.close();
      maxUID = getMaxID("users", "UID");
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return maxUID;
  }

  /**
   * Inserts a sheet row, then creates that sheet's own operation table, named "s" plus the new
   * SID. For SID 12 that is table s12, with columns CID, UID, OID, ctime, op and param.
   */
  public int insertSheet(int GID, String name, 
  int width, int height, int gridWidth, int fontSize) {
    int maxSID = -1;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "INSERT INTO sheetprops "
          + "(GID, name, width, height, gridWidth, fontSize) "
          + "VALUES(?,?,?,?,?,?)");
      ps.setInt(1, GID);
      ps.setString(2, name);
      ps.setInt(3, width);
      ps.setInt(4, height);
      ps.setInt(5, gridWidth);
      ps.setInt(6, fontSize);
      ps.executeUpdate();
      
      ps.close();
      maxSID = getMaxID("sheetprops", "SID");
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // If the insert or ID lookup failed, this stops early, so no table named "s-1" is created.
    if ( maxSID == -1 ) return maxSID;
    
    // シートオペレーションテーブルを作成
    createTable(
      "s" + maxSID,
      "CID int UNSIGNED auto_increment NOT NULL, "
        + "UID int UNSIGNED NOT NULL, "
        + "OID VARCHAR(4) NOT NULL, "
        + "ctime timestamp, "
        + "op VARCHAR(2) NOT NULL, "
        + "param text, "
        + "PRIMARY KEY(CID)",
      "ENGINE=MyISAM",
      new String[][] {  // デフォルト値設定
                        {"UID", "0"},
                        {"OID", "'_'"},
                        {"op", "'_'"} });
    
    // A failure in createTable is only printed, so the SID comes back even if the operation table
    // was not made.
    return maxSID;
  }

  /**
   * Both arrays must be non-null, because their lengths are read and only SQLException is caught.
   * Each array is streamed into a blob column with its exact byte length.
   */
  public int insertImage(int GID, int UID, String name, byte[] image, byte[] pv) {
    int maxIID = -1;
    System.out.println("DBAccess.insertImage() GID=" + GID);
    try {
      // PV画像はBLOBに入れる。
      PreparedStatement ps = connect.prepareStatement(
        "INSERT INTO images (GID, UID, name, size, image, pv) VALUES(?,?,?,?,?,?)" );
      ps.setInt(1, GID);
      ps.setInt(2, UID);
      ps.setString(3, name);
      // The size column records the full image's byte length, not pv's. getPVImages(int) reports
      // this value.
      ps.setInt(4, image.length);
      ps.setBinaryStream(5, new ByteArrayInputStream(image), image.length);
      ps.setBinaryStream(6, new ByteArrayInputStream(pv), pv.length);

      ps.executeUpdate();
      
      ps.close();
      maxIID = getMaxID("images", "IID");
      System.out.println("   maxIID=" + maxIID);
      
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return maxIID;
  }

  /**
   * update groups set name='新しい名前' where GID=値
   */
  public int updateGroup(int GID, String name) {
    // Unlike insert, the update methods return 0 on an SQLException, so failure and "no row
    // matched" look the same to callers.
    int rows = 0;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "UPDATE groups SET name=? WHERE GID=?");
      ps.setString(1, name);
      ps.setInt(2, GID);
      rows = ps.executeUpdate();
      
      ps.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }
  /**
   * update groups set parentGID='新しい親GID' where GID=値
   */
  public int updateGroup(int GID, int dstParentGID) {
    int rows = 0;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "UPDATE groups SET parentGID=? WHERE GID=?");
      ps.setInt(1, dstParentGID);
      ps.setInt(2, GID);
      rows = ps.executeUpdate();
      
      ps.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }
  
  /**
   * UID comes last to match the WHERE placeholder. All three fields are overwritten together, so
   * callers must pass current values for fields they keep.
   */
  public int updateUser(String name, String password, int color, int UID) {
    int rows = 0;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "UPDATE users SET name=?, password=?, color=? WHERE UID=?");
      ps.setString(1, name);
      ps.setString(2, password);
      ps.setInt(3, color);
      ps.setInt(4, UID);
      rows = ps.executeUpdate();
      
      ps.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }
  
  /**
   * Moves a user into group dstGID and returns the affected row count, or 0 on failure.
   */
  public int updateUser(int UID, int dstGID) {
    int rows = 0;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "UPDATE users SET GID=? WHERE UID=?");
      ps.setInt(1, dstGID);
      ps.setInt(2, UID);
      rows = ps.executeUpdate();
      
      ps.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }
  
  /**
   * Overwrites all display properties of sheet SID at once. The operation table s<SID> is not
   * touched.
   */
  public int updateSheet(String name, int width, int height,
  int gridWidth, int fontSize, int SID) {
    int rows = 0;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "UPDATE sheetprops SET name=?, width=?, height=?, gridWidth=?, fontSize=? "
          + "WHERE SID=?");
      ps.setString(1, name);
      ps.setInt(2, width);
      ps.setInt(3, height);
      ps.setInt(4, gridWidth);
      ps.setInt(5, fontSize);
      ps.setInt(6, SID);
      rows = ps.executeUpdate();
    
      ps.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }
  /**
   * Moves sheet SID into group dstGID.
   */
  public int updateSheet(int SID, int dstGID) {
    int rows = 0;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "UPDATE sheetprops SET GID=? WHERE SID=?");
      ps.setInt(1, dstGID);
      ps.setInt(2, SID);
      rows = ps.executeUpdate();
      
      ps.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }

  /**
   * Renames image IID and leaves its stored bytes unchanged.
   */
  public int updateImage(String name, int IID) {
    int rows = 0;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "UPDATE images SET name=? WHERE IID=?");
      ps.setString(1, name);
      ps.setInt(2, IID);
      rows = ps.executeUpdate();
      
      ps.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }
  /**
   * Moves image IID into group dstGID.
   */
  public int updateImage(int IID, int dstGID) {
    int rows = 0;
    try {
      PreparedStatement ps = connect.prepareStatement(
        "UPDATE images SET GID=? WHERE IID=?");
      ps.setInt(1, dstGID);
      ps.setInt(2, IID);
      rows = ps.executeUpdate();
      
      ps.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }
  
  /**
   * 対象のレコードのerasedを1に(completelyなら2に)する。
   * update テーブル名 set erased=1 where フィールド名=ID
   */
  public int removeItem(String table, int ID, boolean completely) {
    int rows = 0;
    
    // テーブルによって、フィールド名を指定
    String IDName = "";
    if ( table.equals("groups") ) {
      IDName = "GID";
    } else if ( table.equals("users") ) {
      IDName = "UID";
    } else if ( table.equals("sheetprops") ) {
      IDName = "SID";
    } else if ( table.equals("images") ) {
      IDName = "IID";
    } else {
      return rows;
    }
    
    try {
      PreparedStatement ps = connect.prepareStatement(
        "UPDATE " + table + " SET erased=? WHERE " + IDName + "=?");
      ps.setInt(1, (completely ? 2 : 1));
      ps.setInt(2, ID);
      rows = ps.executeUpdate();
      
      ps.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return rows;
  }
  

  // *************************************** ADMIN ユーザ関係
  /**
   * rootはtrue。
   * admin以上はadminauthテーブルのuidをチェック
   */
  public boolean certifyAdminUser(int UID, int level) {
    // The UID_Admin check comes before any query, so this user passes at every level, even with no
    // adminauth row.
    if ( UID == UID_Admin ) {  // root は -999
      System.out.println("root ユーザとして、認証");
      return true;
    }
    
    // Passes when adminauth holds a row for this UID with level at or above the requested one. A
    // stored level of 3 satisfies a request for 2 but not one for 4.
    ResultSet rs = select("adminauth", "UID, level",
      "UID=" + UID + " AND level>=" + level);
    try {
      System.out.println("admin ユーザとして、認証");
      // A null ResultSet, meaning select failed, yields false.
      return rs != null && rs.next();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * mode only gates the call. Whether a row is inserted or updated depends on whether adminauth
   * already has the UID, so MM_Insert on an existing user updates its level. Returns -1 for other
   * modes or on an SQLException.
   */
  public int manageAdminUserLevel(int UID, int level, int mode) {
    if ( !(mode == MM_Insert || mode == MM_Update) ) {
      return -1;
    }
    
    ResultSet rs = select("adminauth", "UID, level",
      "UID=" +UID);
    try {
      int rows = -1;
      if ( !rs.next() ) {
        // Goes through the generic insert, which builds its VALUES text from the two ints.
        rows = insert("adminauth", "UID,level", UID + "," + level);
      } else {
        PreparedStatement ps = connect.prepareStatement("UPDATE adminauth SET level=? WHERE UID=?");
        ps.setInt(1, level);
        ps.setInt(2, UID);
        rows = ps.executeUpdate();
        ps.close();
      }
      rs.close();
      return rows;
    } catch (SQLException e) {
      e.printStackTrace();
      return -1;
    }
  }
  
   /**
   * グループ以下にアイテムが存在すればtrue。
   */
  public boolean hasGroupChildren(int GID) {
    int num = countChildren("groups", GID);
    num += countChildren("users", GID);
    num += countChildren("sheetprops", GID);
    num += countChildren("images", GID);
    return (num > 0 ? true : false);
  }
  /** 生きているもののみ、カウントする */
  private int countChildren(String table, int GID) {
    int num = 999;
    String IDName = "";
    if ( table.equals("groups") ) {
      IDName = "parentGID";
    } else if ( table.equals("users")
      || table.equals("sheetprops")
      || table.equals("images") ) {
      IDName = "GID";
    } else {
      return num;
    }
    
    // A scrollable result is needed so rs.last() can jump to the final row. getRow() then gives
    // the row count, and on an empty result it returns 0 because no row is current.
    try (Statement st = connect.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
      ResultSet rs = st.executeQuery(
        "SELECT erased FROM " + table + " WHERE " + IDName + "=" + GID + " AND erased=0");
      rs.last();
      num = rs.getRow();
      rs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return num;
  }
  
  // *********************************** SELECT
  /**
   * 汎用的なSELECT
   */
  public ResultSet select (String tableName, String fields) {
    try {
      return connect.createStatement().executeQuery(
        "SELECT " + fields + " FROM " + tableName );
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * 汎用的なWHERE句付き
   */
  public ResultSet select (String tableName, String fields, String where) {
    try {
      return connect.createStatement().executeQuery(
        "SELECT " + fields + " FROM " + tableName + " WHERE " + where );
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Each live user in the group becomes one string: UID, name, password and color joined by PS.
   */
  public String[] getUsers(int GID) {
    StringDynamicArray sda = new StringDynamicArray(50);
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT UID, name, password, color FROM users WHERE GID=" + GID + " AND erased=0");
      while ( rs.next() ) {
        sda.add( rs.getInt(1) + DBAccess.PS + rs.getString(2) + DBAccess.PS + rs.getString(3) + DBAccess.PS + rs.getInt(4) );
      }
      rs.close();
    }  catch (SQLException e) {
      e.printStackTrace();
    }
    return sda.getArray();
  }
  
  /**
   * Returns null when no row has this UID. Erased users are not filtered out, so a soft-deleted
   * user still loads.
   */
  public User getUser(int UID) {
    User ret = null;
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT UID, GID, name, password, color FROM users WHERE UID=" + UID);
      if ( rs.next() ) {
        ret = new User(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getInt(5));
      }
      rs.close();
    }  catch (SQLException e) {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * 指定したグループから親グループに向かって、GID;親GID;name をsdaに追加する
   */
  public void getGroupsToRoot(int child_parentGID, StringDynamicArray sda) {
    int parent_GID = -99;
    int parent_parentGID = -99;
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT GID, parentGID, name FROM groups WHERE GID=" + child_parentGID + " AND erased=0");
      if ( rs.next() ) {
        parent_GID = rs.getInt(1);
        parent_parentGID = rs.getInt(2);
        
        if ( parent_GID > 0 ) {
          sda.add( rs.getInt(1) + DBAccess.PS + rs.getInt(2) + DBAccess.PS + rs.getString(3) );
          // Recurses inside the try-with-resources, so each level keeps its statement open until
          // every level above it has returned.
          getGroupsToRoot(parent_parentGID, sda);
        }
      }
      rs.close();
    }  catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * 指定したグループから子グループすべてに向かって再帰的にたどり、
   * GID;親GID;name をsdaに追加する
   */
  public void getGroupsToLeafs(int parent_GID, StringDynamicArray sda) {
    StringDynamicArray children_GID = new StringDynamicArray(50);
    
    boolean notYetExecused = true;
    int count = 0;
    while ( notYetExecused ) {
      try (Statement st = connect.createStatement()) {
        ResultSet rs = st.executeQuery(
          "SELECT GID, parentGID, name FROM groups WHERE parentGID=" + parent_GID + " AND erased=0");
        while ( rs.next() ) {
          children_GID.add( rs.getInt(1) + DBAccess.PS + rs.getInt(2) + DBAccess.PS + rs.getString(3) );
        }
        rs.close();
        notYetExecused = false;
      }  catch (Exception e) {
        // A failure seen with count 0 through 5 keeps looping, and the one seen with count 6
        // stops. That allows up to seven attempts.
        if ( count++ > 5 ) {
          notYetExecused = false;
        }
        
        if ( e instanceof SQLException ) {
          // An SQLException rebuilds the connection through prepareConnection before the next try.
          // Any other exception ends the loop at once.
          prepareConnection();
          System.out.println("getGroupsToLeafs() コネクションの再確立");
        } else {
          e.printStackTrace();
          notYetExecused = false;
        }
      }
    }
    
    String group;
    int n = children_GID.size();
    for ( int i = 0; i < n; i++ ) {
      group = children_GID.get(i);
      sda.add(group);
      
      // 再帰代入
      getGroupsToLeafs(Integer.parseInt(group.substring(0, group.indexOf(DBAccess.PS))), sda);
    }
  }
  /**
   * Wraps the recursive walk and returns its entries as an array, starting from parent_GID's
   * children.
   */
  public String[] getGroupsToLeafs(int parent_GID) {
    StringDynamicArray children = new StringDynamicArray(50);
    getGroupsToLeafs(parent_GID, children);
    return children.getArray();
  }

  /**
   * TreeModelに入れるのに規則性が必要。ルート方向、のちに自身、のちに子の順に格納
   * 指定したグループから親グループに向かって再帰代入、then、指定したグループから子グループすべてに向かってn階層分
   * GID;親GID;name,...から配列を作って返す
   */
  public String[] getGroupsFromRootToLeafs(int GID) {
    StringDynamicArray p = new StringDynamicArray(50);
    StringDynamicArray c = new StringDynamicArray(50);
    StringDynamicArray r = new StringDynamicArray(50);  // 返却用
    
    getGroupsToRoot(GID, p);
    getGroupsToLeafs(GID, c);
    
    int pn = p.size();
    int cn = c.size();
    int i;
    // pにたまっているはずなので、ひっくりかえす
    for ( i = pn-1 ; i >= 0; i-- ) {
      r.add(p.get(i));
    }
    for ( i = 0 ; i < cn; i++ ) {
      r.add(c.get(i));
    }

    return r.getArray();
  }
  
  /**
   * Returns the full image bytes for IID, without checking erased. A missing row or an
   * SQLException yields the one-byte array {-1}.
   */
  public byte[] getImage(int IID) {
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT image FROM images WHERE IID=" + IID );
      if (rs.next()) {
        return rs.getBytes(1);
      }
      rs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return new byte[] {(byte) -1};
  }
  
  /**
   * 指定したディレクトリ中のPVイメージのIIDの配列を返す
   */
  public String[] getPVImages(int GID) {
    StringDynamicArray pvis = new StringDynamicArray(50);
    
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT IID, size, name FROM images WHERE GID=" + GID + " AND erased=0");
      while ( rs.next() ) {
        pvis.add( rs.getInt(1) + DBAccess.PS + rs.getInt(2) + DBAccess.PS + rs.getString(3) );
      }
      rs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    
    return pvis.getArray();
  }
  
  /**
   * Returns pv bytes in the same order as IIDs. Missing or erased IDs leave null slots, and an
   * empty array returns at once without a query.
   */
  public byte[][] getPVImages(int[] IIDs) {
    int n = IIDs.length;
    if ( n < 1 ) return new byte[0][];
    byte[][] pvis = new byte[n][];
    
    // For {9,4} this builds SELECT IID, pv FROM images WHERE IID IN(9,4) AND erased=0.
    StringBuffer sql = new StringBuffer("SELECT IID, pv FROM images WHERE IID IN(");
    try {
      sql.append(IIDs[0]);
      for ( int i = 1; i < n; i++ ) {
        sql.append(',');
        sql.append(IIDs[i]);
      }
      sql.append(')');
      sql.append(" AND erased=0");
    } catch (Exception e) {
      e.printStackTrace();
    }
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(sql.toString());
      while ( rs.next() ) {
        int IID = rs.getInt(1);
        // 取得した順に、引数IIDsの位置に格納
          for ( int i = 0; i < n; i++ ) {
            if ( IIDs[i] == IID ) {
              pvis[i] = rs.getBytes(2);
              break;
            }
          }
        }
        rs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return pvis;
  }
  
  /**
   * Maps each live SID, as a decimal string, to a Sheet built from that SID. Each Sheet is handed
   * this object.
   */
  public Hashtable getSheets() {
    Hashtable ss = new Hashtable(20);
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT SID FROM sheetprops WHERE erased=0");
      while ( rs.next() ) {
        Sheet s = new Sheet(rs.getInt(1), this);
        ss.put( Integer.toString(s.SID), s);
      }
      rs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return ss;
  }
  
  /**
   * Returns null when no row matches. Erased sheets are not filtered out here.
   */
  public Sheet getSheet(int SID) {
    Sheet s = null;
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT SID FROM sheetprops where SID=" + SID );
      if ( rs.next() ) {
        s = new Sheet(rs.getInt(1), this);
      }
      rs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return s;
  }

  /**
   * Each live sheet in the group becomes SID, name, width, height, gridWidth and fontSize joined
   * by PS.
   */
  public String[] getSheets(int GID) {
    StringDynamicArray sda = new StringDynamicArray(50);
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT SID, name, width, height, gridWidth, fontSize FROM sheetprops WHERE GID=" 
          + GID + " AND erased=0");
      while ( rs.next() ) {
        String s = rs.getInt(1) + DBAccess.PS + rs.getString(2) + DBAccess.PS
          + rs.getInt(3) + DBAccess.PS + rs.getInt(4) + DBAccess.PS 
          + rs.getInt(5) + DBAccess.PS + rs.getInt(6);
        sda.add(s);
      }
      rs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return sda.getArray();
  }
  
  /**
   * Fills slots in the same order as SIDs, using the placement rule of getPVImages(int[]). The SID
   * is left out of each entry because the slot position already identifies it.
   */
  public String[] getSheets(int[] SIDs) {
    int n = SIDs.length;
    if ( n < 1 ) return new String[0];
    String[] sheets = new String[n];
    
    StringBuffer sql = new StringBuffer(
      "SELECT SID, name, width, height, gridWidth, fontSize FROM sheetprops WHERE SID IN(");
    try {
      sql.append(SIDs[0]);
      for ( int i = 1; i < n; i++ ) {
        sql.append(',');
        sql.append(SIDs[i]);
      }
      sql.append(')');
      sql.append(" AND erased=0");
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println(" SQL=[" + sql.toString() + "]");
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(sql.toString());
      while ( rs.next() ) {
        int SID = rs.getInt(1);
        // 取得した順に、引数SIDsの位置に格納
        for ( int i = 0; i < n; i++ ) {
          if ( SIDs[i] == SID ) {
            sheets[i] = rs.getString(2) + DBAccess.PS
              + rs.getInt(3) + DBAccess.PS + rs.getInt(4) + DBAccess.PS 
              + rs.getInt(5) + DBAccess.PS + rs.getInt(6);
            break;
          }
        }
      }
      rs.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return sheets;
  }
  
  /** 指定のテーブル、type(op)の最大のIDを返す */
  public int getMaxOID(String tableName, String type) {
    ResultSet rs = null;
    try (PreparedStatement ps = connect.prepareStatement(
        "SELECT count(op) FROM " + tableName + " WHERE op=?")) {
      ps.setString(1, type);
      rs = ps.executeQuery();
      if ( rs.next() ) {
        if ( rs.getInt(1) == 0 ) { // なければ無条件に-1を返す
          return -1;
        }
      }
      rs.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    try (PreparedStatement ps = connect.prepareStatement(
        "SELECT max(OID) FROM " + tableName + " WHERE op=?")) {
      ps.setString(1, type);
      rs = ps.executeQuery();
      if ( rs.next() ) {
        int maxOID = rs.getInt(1);
        rs.close();
        return maxOID;
      }
      rs.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * 指定したグループから親グループに向かって、GIDをIntegerとしてvに追加する
   */
  public void getGIDsToRoot(int child_parentGID, Vector v) {
    int parent_GID = -99;
    int parent_parentGID = -99;
    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT GID, parentGID FROM groups WHERE GID=" + child_parentGID + " AND erased=0");
      if ( rs.next() ) {
        parent_GID = rs.getInt(1);
        parent_parentGID = rs.getInt(2);
      }
      rs.close();
    }  catch (SQLException e) {
      e.printStackTrace();
    }
    
    if ( parent_GID > 0 ) {
      v.add( new Integer(parent_GID) );
      getGIDsToRoot(parent_parentGID, v);
    }
  }
  /**
   * 指定したグループから子グループすべてに向かって再帰的にたどり、
   * GIDをIntegerとしてvに追加する
   */
  public void getGIDsToLeafs(int parent_GID, Vector v) {
    Vector children_GID = new Vector();

    try (Statement st = connect.createStatement()) {
      ResultSet rs = st.executeQuery(
        "SELECT GID FROM groups WHERE parentGID=" + parent_GID + " AND erased=0");
      while ( rs.next() ) {
        children_GID.add(rs.getString(1));
      }
      rs.close();
    }  catch (SQLException e) {
      e.printStackTrace();
    }
    
    int n = children_GID.size();
    Integer gid;
    for ( int i = 0; i < n; i++ ) {
      gid = new Integer(children_GID.get(i).toString());
      v.add(gid);
      // 再帰代入
      getGIDsToLeafs(gid, v);
    }
  }
  
  /**
   * 指定したグループから親グループに向かって再帰代入、then、指定したグループから子グループすべてに向かってn階層分
   * GIDの配列を返す
   */
  public int[] getGIDsFromRootToLeafs(int GID) {
    Vector p = new Vector();
    Vector c = new Vector();
    getGIDsToRoot(GID, p);
    getGIDsToLeafs(GID, c);
    
    int pn = p.size();
    int cn = c.size();
    int i, index = 0;
    // The array is sized exactly pn+cn, so both loops together fill every slot.
    int[] GIDs = new int[pn + cn];
    
    // pにたまっているはずなので、ひっくりかえす
    for ( i = pn - 1; i >= 0; i-- ) {
      GIDs[index++] = ((Integer) p.get(i)).intValue();
    }
    for ( i = 0; i < cn; i++ ) {
      GIDs[index++] = ((Integer) c.get(i)).intValue();
    }
    
    return GIDs;
  }
  
  // ******************************* テーブル作成
  
  /**
   * テーブルの作成
   * @param name テーブル名
   * @param cols フィールド名とサイズ
   * @param arg 予約、型指定
   */
  public void createTable(String name, String cols, String arg, String[][] defaultvalues) {
    System.out.println("--- createTable [" + name + "]");
    
    try {
      String sql = "CREATE TABLE " + name + "(" + cols + ") " + arg;
      System.out.println(sql);
      
      Statement st = connect.createStatement();
      st.executeUpdate(sql);
      
      // デフォルト値設定
      for (int i = 0; i < defaultvalues.length; i++) {
        sql = "ALTER TABLE " + name + " ALTER "
          + defaultvalues[i][0] + " SET DEFAULT "
          + defaultvalues[i][1];
        System.out.println(sql);
        connect.createStatement().executeUpdate(sql);
      }
      
    } catch (SQLException e) {
      String m = e.getMessage();
      if ( m.indexOf("already exists") > 0 ) {
        System.out.println("テーブル[" + name + "]は既に存在します。");
      } else {
        System.out.println(e.getMessage());
        e.printStackTrace();
      }
    }

    System.out.println("--------------------------------------");
  }
  
  /**
   * The erased columns default to 0, which is why the insert methods above never set erased and
   * new rows are still live. AUTO_INCREMENT=1 makes IDs start at 1.
   */
  public void createKBTables() {
    createTable(  // SHEETのプロパティ
      "sheetprops",
      "SID int UNSIGNED auto_increment NOT NULL, "
        + "GID int UNSIGNED NOT NULL, "
        + "name VARCHAR(20) NOT NULL, "
        + "width smallint UNSIGNED, "
        + "height smallint UNSIGNED, "
        + "gridWidth smallint UNSIGNED, "
        + "fontSize smallint UNSIGNED, "
        + "erased tinyint NOT NULL, "
        + "PRIMARY KEY(SID)",
      "AUTO_INCREMENT=1, ENGINE=MyISAM",
      new String[][] {  // デフォルト値設定
                        {"GID", "0"},
                        {"name", "'_'"},
                        {"erased", "0"} });
    // parentGID defaults to 0. Because GIDs start at 1, a parentGID of 0 never matches a real
    // group, which is where the upward walks end.
    createTable(  // ディレクトリ
      "groups",
      "GID int UNSIGNED auto_increment NOT NULL, "
        + "parentGID int UNSIGNED NOT NULL, "
        + "name VARCHAR(20) NOT NULL, "
        + "erased tinyint NOT NULL, "
        + "PRIMARY KEY(GID)",
      "AUTO_INCREMENT=1, ENGINE=MyISAM",
      new String[][] {  // デフォルト値設定
                        {"parentGID", "0"},
                        {"name", "'_'"},
                        {"erased", "0"} });
    // Users carry GID for group membership, plus defaults for password and color when an insert
    // leaves them out.
    createTable(  // ユーザ
      "users",
      "UID int UNSIGNED auto_increment NOT NULL, "
        + "GID int UNSIGNED NOT NULL, "
        + "name VARCHAR(20) NOT NULL, "
        + "password VARCHAR(20), "
        + "color int, "
        + "erased tinyint NOT NULL, "
        + "PRIMARY KEY(UID)",
      "AUTO_INCREMENT=1, ENGINE=MyISAM",
      new String[][] {  // デフォルト値設定
                        {"GID", "0"},
                        {"name", "'_'"},
                        {"password", "'pw'"},
                        {"color", "-1"},
                        {"erased", "0"} });
    // size is mediumint UNSIGNED, with a maximum of 16777215, which matches the largest mediumblob
    // the image column can hold. pv uses a plain blob.
    createTable(  // 画像
      "images",
      "IID int UNSIGNED auto_increment NOT NULL, "
        + "GID int UNSIGNED NOT NULL, "
        + "UID int UNSIGNED NOT NULL, "
        + "name VARCHAR(20) NOT NULL, "
        + "size mediumint UNSIGNED, "
        + "image mediumblob, "
        + "pv blob, "
        + "erased tinyint NOT NULL, "
        + "PRIMARY KEY(IID)",
      "AUTO_INCREMENT=1, ENGINE=MyISAM",
      new String[][] {  // デフォルト値設定
                        {"GID", "0"},
                        {"UID", "0"},
                        {"name", "'_'"},
                        {"size", "0"},
                        {"erased", "0"} });
    // UID is the primary key, so each user has at most one level. manageAdminUserLevel depends on
    // this when it updates an existing row instead of inserting.
    createTable(  // ADMIN
      "adminauth",
      "UID int UNSIGNED NOT NULL, "
        + "level tinyint UNSIGNED NOT NULL, "
        + "PRIMARY KEY(UID)",
      "ENGINE=MyISAM",
      new String[][] {  // デフォルト値設定
                        {"UID", "0"},
                        {"level", "0"} });
  }
}
