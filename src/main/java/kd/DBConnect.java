/*
 * Holds one JDBC connection to a MySQL database and helpers around it. The four-argument
 * constructor loads the driver, stores the server, database and login, then connects; the
 * no-argument constructor leaves connect null until prepareConnection is called.
 * isSuccessWithConnection reports whether the last connection attempt worked.
 * processConnectionError lets a caller retry after a failure by reconnecting and answering whether
 * another attempt should be made.
 */
package kd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBConnect {
	Connection connect;
	String server = "localhost";
	String db = "kbdb";
	String username = "kbserver";
	String password = "YOUR_DB_PASSWORD";

	boolean successWithConnection = false;

	public static final int MM_Insert = 1;
	public static final int MM_Update = 2;
	public static final int MM_Delete = 3;
	public static final int UID_Admin = -999;	//管理者としてログインするときの、ユーザID。

	static String PS = "\t";
	public DBConnect() {
	}
	public DBConnect(String server,String db,String username,String password) {

		try {
			Class.forName("com.mysql.jdbc.Driver");
			this.server = server;
			this.db = db;
			this.username = username;
			this.password = password;
			prepareConnection();
		} catch(ClassNotFoundException e) {
System.out.println("  Error in DBConnect() JDBCドライバが見つかりません");
		}
	}
	public void prepareConnection() {
		try {
			String url = "jdbc:mysql://"+server+"/"+db+"?useUnicode=true&characterEncoding=utf8";
System.out.println("DBConnect.prepareConnection()");
System.out.println("  url: "+url);
System.out.println("  username: "+username);
System.out.println("  password: ********");
			// Closes any earlier connection before replacing it, so repeated reconnects do not
			// leave old ones open; errors while closing are ignored.
			if (connect != null) try { connect.close(); } catch (SQLException e) {}
			connect = DriverManager.getConnection("jdbc:mysql://"+server+"/"+db+"?useUnicode=true&characterEncoding=utf8",username,password);
			// The flag always reflects the latest attempt, since a failure sets it back to false.
			successWithConnection = true;
			System.out.println("   -> Success.");
		} catch(SQLException e) {
			successWithConnection = false;
			System.out.println("   -> Failure.");
			e.printStackTrace();
		}
	}
	public void preparePreparedStatement() {
	}
	public boolean isSuccessWithConnection() {
		return successWithConnection;
	}
	public int getMaxID(String tableName,String ID) {
		// Stays -1 only when the query throws; on an empty table MAX yields SQL NULL, which getInt
		// reads as 0.
		int maxID = -1;
		// Closing the Statement also closes its ResultSet under JDBC, so the explicit close below
		// is not the only cleanup.
		try (Statement st = connect.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT max("+ID+") FROM "+tableName);
			if (rs.next()) {
				maxID = rs.getInt(1);
			}
			rs.close();
		} catch (SQLException e) {
System.out.println("  Error in DBConnect.getMaxID("+tableName+","+ID+")");
			e.printStackTrace();
		}
		return maxID;
	}
//=====================================================================
//  DBからのデータ取得／データ反映時のエラー処理
//=====================================================================
	public boolean processConnectionError(Exception e,int count,String msg1,String msg2) {
		final int tryCount = 5;	//トライ回数
		// Counts 0 through 5 are handled; count 6 returns false at once, so a caller that
		// increments count makes at most six attempts.
		if (count > tryCount) {
			return false;
		}
		// SQLException and NullPointerException are treated as a lost connection: reconnect and
		// return true so the caller retries; any other exception is logged with its stack trace
		// and returns false.
		if (e instanceof SQLException) {
			prepareConnection();
			preparePreparedStatement();
			echoException("SQLException",msg1+" (SQLState="+((SQLException)e).getSQLState()+")",count);
			return true;
		} else if (e instanceof NullPointerException) {
			prepareConnection();
			preparePreparedStatement();
			echoException("NullPointerException",msg1,count);
			return true;
		} else {
			echoException("Other Exception",msg2+"("+e.getClass().getName()+")",count);
			e.printStackTrace();
		}
		return false;
	}
	public void echoException(String exceptionName,String msg,int count) {
		// Prints one line with a "#####" marker, the attempt count and a time string from KDUtil,
		// so retries can be followed in the console.
		System.out.println("#####"+exceptionName+" "+msg+" (count="+count+")"+"\t("+KDUtil.getTimeString()+")");
	}
}
