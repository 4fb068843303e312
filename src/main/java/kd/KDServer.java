/*
 * Keeps the server-side state for shared sheets and passes admin edits, user and image lookups to
 * a DBAccess connection opened at startup. Commands from clients go through getCommands, which
 * checks per-object locks before queuing each command on its Sheet. getCommands then collects
 * pending results from every sheet the caller has joined. Four tables are shared by all methods:
 * the Sheet cache, a User cache, the logged-in users, and the locks keyed by SID-hyphen-OID. A
 * client must call login before loginSheet or logoutSheet, because those two read the LoggedinUser
 * entry that only a normal login creates.
 */
package kd;

import java.util.Enumeration;
import java.util.Hashtable;

public class KDServer {

	// dbアクセスコンポーネント
	DBAccess dba;

	// objects
	Hashtable sheets = new Hashtable();
	/**
	 * User records keyed by Integer UID, filled during login except for DB-manager logins; only
	 * the debug output reads them.
	 */
	Hashtable users = new Hashtable();
	/**
	 * Presence of a key here is what makes a second login return LoginAlreadyLoggedIn; only logout
	 * and reset remove keys.
	 */
	Hashtable loggedinUsers = new Hashtable(); // UID(Integer), LoggedinUser
	/**
	 * The value is the owner's UID as a String; while an entry exists, other users' commands on
	 * that object are dropped.
	 */
	Hashtable lockedObjects = new Hashtable(); // LID, UID

	/**
	 * Makes startup run once per instance, so the DB connection and the sheet load are not
	 * repeated.
	 */
	private boolean alreadyStarted = false;

	// ログインのタイプ [public]
	public static final String LoginType_DBMan = ":db";


	/**
	 * Tab separator between the fields of one command string.
	 */
	String PS = "\t";
	String CR = KDUtil.CR;
	/**
	 * Joins SID and OID into a lock ID; readers split at the first hyphen, so the SID part must
	 * contain none.
	 */
	String hyphen = "-";

	// [constructor]
	public KDServer(){
		System.out.println("KDServer()");
		// The constructor already starts the server, so any later startup call returns false.
		startup();
	}

	public static void main(String[] arg){
		new KDServer();
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~
	//  KDサーバの初期化操作
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~

	// [KDServer起動時に呼び出すメソッド]
	public boolean startup(){
		if (!alreadyStarted){
			System.out.println("KDServer.startup()");
			// DBアクセス
			dba = new DBAccess("127.0.0.1", "kbdb", "kbserver", "DB_PASSWORD");
			// DBからシートの情報を読み込み
			sheets = dba.getSheets();

			alreadyStarted = true;

			return true;
		} else {
			System.out.println("KDServer.startup() [already started]");
			return false;
		}
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	//  KDサーバの提供操作
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	// ユーザ情報
	public String[] getUsers(int GID){
		return dba.getUsers(GID);
	}
	public String getUser(int UID){
		User user = dba.getUser(UID);
		// An unknown UID yields the info string of a default User rather than null.
		if (user == null) {user = new User();}
		return user.toInfoString();
	}
	// グループ情報(そのグループのすべての孫までのグループ(今はIDと名前))
	public String[] getGroups(int GID){
		return dba.getGroupsToLeafs(GID);
	}
	// シート情報(そのグループに所属するすべてのシートのプロパティ => 今はIDと名前)
	public String[] getSheets(int GID){
		return dba.getSheets(GID);
	}
	// SIDsを見て、Prop情報を返す
	public String[] getSheets(int[] SIDs){
		return dba.getSheets(SIDs);
	}
	// [private] hashtable
	private Sheet getSheet(String SID){
		// Sheets are cached under the decimal SID string.
		Object obj = sheets.get(SID);
		if (obj == null){
			System.out.println("getSheet("+SID+") sheetsへ追加しました。");
			// On a miss the Sheet is built from the database and cached, so any SID named in a
			// command gets an entry; a non-numeric SID throws NumberFormatException here.
			Sheet s = new Sheet(Integer.parseInt(SID), dba);
			sheets.put(SID, s);
			return s;
		} else {
			return (Sheet)obj;
		}
	}
	private Sheet getSheet(int SID){
		// Converts to a string so that 12 and "12" reach the same cache entry.
		return getSheet(Integer.toString(SID));
	}
	// 画像の登録
	public int registImage(byte[] img, int GID, int UID, String name){
		// PV画像の生成
		ImageFile imgf = new ImageFile(64, 64);
		// The preview is rendered at 64 by 64 from the full image, and both are inserted together.
		byte[] pvimg = imgf.createPVFile(img);
		// 挿入
		return dba.insertImage(GID, UID, name, img, pvimg);
	}
	// ※こちらはPV画像を別途生成して送ってくるパターン
	public int registImage(byte[] img, byte[] pvimg, int GID, int UID, String name){
		return dba.insertImage(GID, UID, name, img, pvimg);
	}
	// 画像の取得
	public byte[] getImage(int IID){
		return dba.getImage(IID);
	}
	// PV画像の取得
	public String[] getPVImages(int GID){
		return dba.getPVImages(GID);

	}
	public byte[][] getPVImages(int[] IIDs){
		return dba.getPVImages(IIDs);
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// 辞書の編集操作
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// グループのレコード登録
	public int dbGroup(int AUID, int parentGID, String name){
		// Every edit method below first passes certifyAdminUser(AUID, 1); on failure, inserts
		// return -1 and updates return false without touching the database.
		if (dba.certifyAdminUser(AUID, 1) ){
			return dba.insertGroup(parentGID, name);
		}
		return -1;
	}
	// グループのレコード更新 (名前)
	public boolean dbGroup(int AUID, String name, int GID){
		if (dba.certifyAdminUser(AUID, 1) ){
			// True only when the update reports at least one changed row.
			return ( dba.updateGroup(GID, name) > 0 );
		}
		return false;
	}
	// グループのレコード削除
	public boolean dbGroup(int AUID, int GID, boolean completely){
		if (dba.certifyAdminUser(AUID, 1) ){
			// chk 子グループがないかチェック
			if (dba.hasGroupChildren(GID) == true){
				// A group that still has child groups is not deleted; this false looks the same as
				// a failed admin check.
				return false;
			}
			// The table name string picks what removeItem deletes from, and completely is passed
			// through unchanged.
			return ( dba.removeItem("groups", GID, completely) > 0);
		}
		return false;
	}
	// グループの移動更新 (親グループ)
	public boolean dbGroup(int AUID, int GID, int dstParentGID){
		if (dba.certifyAdminUser(AUID, 1) ){
			return ( dba.updateGroup(GID, dstParentGID) > 0 );
		}
		return false;
	}

	// ユーザのレコード登録
	public int dbUser(int AUID, int GID, String name, String password, int color){
		if (dba.certifyAdminUser(AUID, 1) ){
			return dba.insertUser(GID, name, password, color);
		}
		return -1;
	}
	// ユーザの更新(情報)
	public boolean dbUser(int AUID, String name, String password, int color,  int UID){
		if (dba.certifyAdminUser(AUID, 1) ){
			return (dba.updateUser(name, password, color, UID) > 0);
		}
		return false;
	}
	// ユーザの更新(削除)
	public boolean dbUser(int AUID, int UID, boolean completely){
		if (dba.certifyAdminUser(AUID, 1) ){
			return (dba.removeItem("users", UID, completely) > 0);
		}
		return false;
	}
	// ユーザの更新(移動)
	public boolean dbUser(int AUID, int UID, int dstGID){
		if (dba.certifyAdminUser(AUID, 1) ){
			return (dba.updateUser(UID, dstGID) > 0);
		}
		return false;
	}
	// ユーザの更新(ロールの更新) ... dummy
	public boolean dbUser(int AUID, int UID, int level, int mode){
		if (dba.certifyAdminUser(AUID, 1) ){
			return true;
		}
		return false;
	}

	// シートのレコード登録(新規)
	public int dbSheet(int AUID, int GID, String name, int width, int height, int gridWidth, int fontSize){
		if (dba.certifyAdminUser(AUID, 1) ){
			return dba.insertSheet(GID, name, width, height, gridWidth, fontSize);
		}
		return -1;
	}
	// シートの更新(情報)
	public boolean dbSheet(int AUID, String name, int width, int height, int gridWidth, int fontSize, int SID){
		if (dba.certifyAdminUser(AUID, 1) ){
			return (dba.updateSheet(name, width, height, gridWidth, fontSize, SID) > 0);
		}
		return false;
	}
	// シートの削除
	public boolean dbSheet(int AUID, int SID, boolean completely){
		if (dba.certifyAdminUser(AUID, 1) ){
			return ( dba.removeItem("sheetprops", SID, completely) > 0 );
		}
		return false;
	}
	// シートの更新(移動)
	public boolean dbSheet(int AUID, int SID, int dstGID){
		if (dba.certifyAdminUser(AUID, 1) ){
			return ( dba.updateSheet(SID, dstGID) > 0 );

		}
		return false;
	}

	// 画像のレコード登録
	public int dbImage(int AUID, int GID, int UID, String name, byte[] image, byte[] pv){
		if (dba.certifyAdminUser(AUID, 1) ){
			return dba.insertImage(GID, UID, name, image, pv);
		}
		return -1;
	}
	// 画像の更新(ファイル名)
	public boolean dbImage(int AUID, String name, int IID){
		if (dba.certifyAdminUser(AUID, 1) ){
			return ( dba.updateImage(name, IID) > 0 );
		}
		return false;
	}
	// 画像の削除
	public boolean dbImage(int AUID, int IID, boolean completely){
		if (dba.certifyAdminUser(AUID, 1) ){
			return ( dba.removeItem("images", IID, completely) > 0 );
		}
		return false;
	}
	// 画像の移動
	public boolean dbImage(int AUID, int IID, int dstGID){
		if (dba.certifyAdminUser(AUID, 1) ){
			return ( dba.updateImage(IID, dstGID) > 0 );
		}
		return false;
	}

	// ~~~~~~~~~~~~~~~~~~~~~
	//   オブジェクトの状態の同期
	// ~~~~~~~~~~~~~~~~~~~~~
	/**
	 * 新しく行われたコマンドを実行し、その結果を取得する
	 * @param UID int ユーザ
	 * @param executedCommands String[] コマンド
	 * @return String[]
	 */
	// executedCommands => SID, OID, method, parameters ... (タブ区切り) 一個以上のコマンド
	public String[] getCommands(int UID, String[] executedCommands){
		// Results from all joined sheets are gathered here, starting with room for 100.
		StringDynamicArray rtrn = new StringDynamicArray(100);
		try{
			String sUID = Integer.toString(UID);
			{
				// 一つずつ実行していく
				// ＜実行＞＜ロック＞＜ロック解除＞＜取得＞
				for (int i=0, n=executedCommands.length; i<n; i++){
					// split takes a regex, and a tab matches itself literally.
					String[] args = executedCommands[i].split(PS);

					// A command with fewer than four fields is only logged; the rest of the batch
					// is still processed.
					if (args.length < 4){
						System.out.println("XXXXX KDServer.getCommand() UID="+ UID +", args="+args.length +" ("+ KDUtil.getTimeString() +")");
						for (int j=0; j<args.length; j++){
							System.out.println("        args["+ j +"]="+ args[j]);
						}
					} else {
						// LID
						// args[0] = SID, args[1] = OID, args[2] = method
						String LID = args[0] + hyphen + args[1]; // グローバルなオブジェクトID（グローバルなSIDがある）
						// args[3] = ... parameters
						String op = args[2];

						// Mouse status skips all lock checks and is always queued.
						if (op.equals(KDAction.MouseStatus)){
							// ---- mouseStatus ----
							getSheet(args[0]).addCommand(sUID, args);
						} else if ( (op.equals(KDAction.Select)) && (args[3].equals(KDAction.False)) ) {
							// ---- 選択解除 ----
							if (args[1].equals(FNodeSheet.OID_All)) { // 全部を解除する場合
								// Built once; slot 1 is overwritten with each released OID before
								// it is queued.
								String[] unlockArgs = new String[]{args[0], "", KDAction.Select, KDAction.False};
								for (Enumeration en = lockedObjects.keys(); en.hasMoreElements();){
									String key = (String)en.nextElement(); // LID
									// Matching on SID plus hyphen keeps SID 3 from matching keys
									// of sheet 31, such as "31-5".
									if (!key.startsWith(args[0] + hyphen)) continue; // このシートのロックのみ
									// The deselect is queued under the lock owner's UID rather
									// than the requester's, so a release-all clears every user's
									// locks on this sheet.
									String unlockUID = (String)lockedObjects.get(key);
									// The OID is everything after the first hyphen, for example
									// "17" from "3-17".
									String unlockOID = key.substring( key.indexOf(hyphen) + hyphen.length() );
									unlockArgs[1] = unlockOID;
									// 削除
									lockedObjects.remove(key);
									// キューに追加
									getSheet(key.substring(0, key.indexOf(hyphen))).addCommand(unlockUID, unlockArgs);
								}
							} else {
								// A single deselect is queued only if the object is locked by
								// someone; the lock is dropped only when the sender owns it.
								String target = (String)lockedObjects.get(LID);
								if (target != null){
									if (target.equals(sUID)){ // 持ってるのが自分
										// 削除
										lockedObjects.remove(LID);
									}
									getSheet(args[0]).addCommand(sUID, args);
								}
							}
						} else {
							// ---- 一般 ----
							String target = (String)lockedObjects.get(LID);
							// With no lock, select-true takes the lock for the sender, and every
							// other op is queued without locking.
							if (target == null){ // ロックが掛かっていない
								// ロック
								if ( (op.equals(KDAction.Select)) && (args[3].equals(KDAction.True)) ){
									// For example SID 3 and OID 17 store "3-17" mapped to the
									// sender's UID string.
									lockedObjects.put(LID, sUID);
								}
								// キューに追加
								getSheet(args[0]).addCommand(sUID, args);
							} else if (target.equals(sUID)) { // 持ってるのが自分
								// 実行
								getSheet(args[0]).addCommand(sUID, args);
							} else {
								// 排他されてるから無視
								System.out.println("            >> locked! LID="+ LID +", UID="+ lockedObjects.get(LID) +"");
							}
						}
					}
				}

				// 新しく行われたコマンドの結果を取得
				LoggedinUser lu = (LoggedinUser)loggedinUsers.get(new Integer(UID));
				// A UID that is not logged in still has its commands applied but gets an empty
				// result.
				if (lu != null){
					for (int i=0, n=lu.loggedinSheetsNum; i<n; i++){
						// Each joined sheet appends this user's pending results into rtrn.
						lu.loggedinSheets[i].getCommands(sUID, rtrn);
					}
				}
			}
		}
		catch (Exception e) {
			// An exception stops the rest of the batch, but results gathered so far are still
			// returned.
			e.printStackTrace();
		}
		return rtrn.getArray();
	}

	/**
	 * idvalues を取得する
	 * @param UID int ユーザ
	 * @param SID int シート
	 * @return String idvalues
	 */
	public String getCommands(int UID, int SID){
		// Returns the sheet's current id/value state for this user, loading the sheet into the
		// cache if needed.
		return getSheet(SID).getIDValues(UID);
	}

	// ~~~~~~~~~~~~~~~~~~~~~~
	//  ログイン操作
	// ~~~~~~~~~~~~~~~~~~~~~~

	// [values] status
	public static int LoginSuccess = 1;
	/**
	 * 1 means success, and each negative value names one reason for refusal.
	 */
	public static int LoginAlreadyLoggedIn = -1;
	public static int LoginPassWordIncorrect = -2;
	public static int LoginUserNotExists = -3;
	public static int LoginUserIsNotAdmin = -4;

	/**
	 * ログイン
	 * @param UID int
	 * @param password String
	 * @param ipaddress String (末尾が :db ならDB管理ツールからのログイン)
	 * @return int　(1：Success, -1:AlreadyLoggedIn, -2:PasswordIncorrect, -3:UserNotExists, -4:UserIsNotAdmin)
	 */
	public int login(int UID, String password, String ipaddress){
		// An ipaddress ending in ":db" marks a login from the DB manager tool.
		boolean forDBMan = ipaddress.endsWith(KDServer.LoginType_DBMan);
		System.out.println("[login] UID="+ UID +", ipaddress="+ ipaddress +"");
		System.out.println("   ------ ... LoginAlreadyLoggedIn="+ LoginAlreadyLoggedIn +"");
		// ユーザIDからデータベースのレコードを取得
		int rtn = 0;
		// A null record means the UID is unknown.
		User user = dba.getUser(UID);
		System.out.println("   user.info: "+ user +"");
		if (user == null) { // User無しの場合
			rtn = LoginUserNotExists;
			System.out.println("  指定されたユーザは登録されていない");
		} else {
			// DB管理ツールからのログインではusersに保持しない
			if ( (users.get(new Integer(UID)) == null) && (forDBMan == false) ) { // ここに持っているユーザがいないなら
				// The User is cached before the password check, so a failed normal login still
				// leaves it in users.
				users.put(new Integer(UID), user);
			} 
			if (user.identify(password)){
				// DB-manager logins never add an entry here, so they can repeat; a normal login by
				// the same UID is still refused.
				if (loggedinUsers.containsKey(new Integer(user.UID)) == false) {
					if (forDBMan) {
						// forDBManの場合は、admin権限をチェックして返す
						// 1：成功, -4：そもそもadmin権限を持っていない。
						rtn = ( dba.certifyAdminUser(UID, 1) ? LoginSuccess : LoginUserIsNotAdmin );
						System.out.println("  KDSへのログイン ["+ user.name +"("+ user.UID +")]: "+ ipaddress +" ("+ KDUtil.getTimeString() +") 認証" + ( (rtn == LoginSuccess)  ?  "OK" : "NG"));
					} else {
						// Only normal logins create the LoggedinUser that loginSheet and
						// getCommands rely on.
						loggedinUsers.put(new Integer(user.UID), new LoggedinUser(user.UID));
						rtn = LoginSuccess;
						System.out.println("  KDSへのログイン完了 ["+ user.name +"("+ user.UID +")]: "+ ipaddress +" ("+ KDUtil.getTimeString() +")");
						// print
						printLoggedinUsers();
					}
				} else {
					rtn = LoginAlreadyLoggedIn;
					System.out.println("  KDSへ既にログイン済み");
				}
			} else {
				rtn = LoginPassWordIncorrect;
				System.out.println("  パスワードが不一致");
			}
		}
		return rtn;
	}

	/**
	 * 強制ログアウト
	 * UIDのユーザのログイン中のシートとロック中のオブジェクトを解放する
	 * @param UID int
	 */
	public void login(int UID){
		// ログイン中のシートを削除する
		System.out.println("[login(強制)] UID = "+ UID +"");
		LoggedinUser lu = (LoggedinUser)loggedinUsers.get(new Integer(UID));
		if (lu != null) { // 既にログアウトしている場合はlu=null
			if (lu.loggedinSheets != null){
				// The SIDs are copied first because logoutSheet removes from loggedinSheets and
				// shrinks the count, which would shift the entries being looped over.
				int[] SIDs = new int[lu.loggedinSheetsNum];
				for (int i=0; i<lu.loggedinSheetsNum; i++){
					SIDs[i] = lu.loggedinSheets[i].SID;
				}
				for (int i=0; i<SIDs.length; i++){
					// The LoggedinUser entry itself stays in loggedinUsers; only logout removes
					// it.
					logoutSheet(UID, SIDs[i]);
				}
			}
		}
		// 現在ロック中のオブジェクトがあれば、解放する
		releaseLockedObjects(UID);
	}

	/**
	 * ログアウト
	 * @param UID int userID
	 */
	public void logout(int UID){
		System.out.println("[logout] UID = "+ UID +"");
		// Sheet memberships added by loginSheet are not touched here; login(int) removes those.
		loggedinUsers.remove(new Integer(UID));
		// 現在ロック中のオブジェクトがあれば、解放する
		releaseLockedObjects(UID);
		printLoggedinUsers();
	}
	// ログアウトした場合、ログイン中のオブジェクトをロック解放する
	void releaseLockedObjects(int UID){
		Enumeration en = lockedObjects.keys();
		while(en.hasMoreElements()){
			String LID = (String)en.nextElement(); // = SID + hyphen + OID
			// Lock values are UID strings, so they are parsed to compare with UID.
			int uid = Integer.parseInt( (String)lockedObjects.get(LID) );
			if (uid == UID) { // 該当ユーザのロックをすべて解除
				// 選択解除を伝えることで、解除できる
				int pos = LID.indexOf(hyphen);
				String SID = LID.substring(0, pos);
				String OID = LID.substring(pos + hyphen.length());
				// Queuing a deselect under the owner's UID tells the other clients that the object
				// is free before the lock entry is dropped.
				getSheet(SID).addCommand( Integer.toString(UID), new String[]{SID, OID, KDAction.Select, KDAction.False} );
				// 削除
				lockedObjects.remove(LID);
			}
		}
	}

	/**
	 * シートのログイン(キャッシュへの読み込み)
	 * @param UID int ユーザUID
	 * @param SID int シートID
	 * @param authorship int 権限
	 */
	public void loginSheet(int UID, int SID, int authorship){
		// Sheet.addUser runs first; the next line needs a LoggedinUser for UID, or it throws
		// NullPointerException after the sheet has already added the user.
		getSheet( Integer.toString(SID) ).addUser(UID, authorship);
		((LoggedinUser)loggedinUsers.get(new Integer(UID))).addLoggedinSheet(SID);
		System.out.println("[loginSheet]");
		printLoggedinUsers();
	}

	/**
	 * シートのログアウト
	 * @param UID int ユーザUID
	 * @param SID int シートID
	 */
	public void logoutSheet(int UID, int SID){
		// Has the same precondition as loginSheet: there must be a LoggedinUser for UID.
		getSheet( Integer.toString(SID) ).removeUser(UID);
		((LoggedinUser)loggedinUsers.get(new Integer(UID))).removeLoggedinSheet(SID);
		System.out.println("[logoutSheet]");
		printLoggedinUsers();
	}

	// デバッグ用操作
	void printLoggedinUsers(){
		System.out.println("   ログイン中のユーザ... ("+ KDUtil.getTimeString() +")");
		for (Enumeration en = loggedinUsers.elements(); en.hasMoreElements();){
			System.out.println("    - "+ ((LoggedinUser)en.nextElement()).toString() +"");
		}
		System.out.println("   ------");
		System.out.println();
	}
	void printLockedObjects(){
		System.out.println("    ロック中のオブジェクト...");
		for (Enumeration keys = lockedObjects.keys(); keys.hasMoreElements();){
			String key = keys.nextElement().toString();
			// Owners are named from the users cache, and "?" is printed when the UID is not
			// cached.
			User u = (User)users.get(new Integer( lockedObjects.get(key).toString() ));
			System.out.println("       - "+ key +" ["+ (u == null ? "?" : u.name) +"]");
		}
		System.out.println();
	}

	// エラー
	public void postError(String error){
		System.out.println("XXXXXX"+ error +"");
	}
	public void reset(){
		System.out.println("KDServer.reset");
		// Clears sessions and locks and resets every cached sheet, but keeps the User and Sheet
		// caches.
		loggedinUsers.clear();
		lockedObjects.clear();
		for (Enumeration en = sheets.elements(); en.hasMoreElements();){
			((Sheet)en.nextElement()).reset();
		}
	}

	// ログイン中のシートを管理するクラス
	class LoggedinUser {
		/**
		 * An inner class, so it can use the server's getSheet and users.
		 */
		int UID = -1;
		int increment = 10;
		/**
		 * Capacity grows by increment: when all 10 slots are full, the next add makes an array of
		 * 20.
		 */
		Sheet[] loggedinSheets = new Sheet[increment];
		int loggedinSheetsNum = 0;
		public LoggedinUser(int UID){
			this.UID = UID;
		}
		public void addLoggedinSheet(int SID){
			System.out.println("KDServer.addLoggedinSheet() UID="+ UID +", SID="+ SID +"");
			if (loggedinSheets.length <= loggedinSheetsNum){
				Sheet[] old = loggedinSheets.clone();
				loggedinSheets = new Sheet[loggedinSheetsNum+increment];
				System.arraycopy(old, 0, loggedinSheets, 0, old.length);
			}
			// Uses the server's shared cache, so this is the same Sheet object that commands go
			// to; adding the same SID twice is not checked and lists it twice.
			loggedinSheets[loggedinSheetsNum] = getSheet(SID);
			loggedinSheetsNum ++;
		}
		public void removeLoggedinSheet(int SID){
			System.out.println("KDServer.removeLoggedinSheet() UID="+ UID +", SID="+ SID +"");
			int index = -1;
			for (int i=0; i<loggedinSheetsNum; i++){
				// Only the first matching entry is removed.
				if (loggedinSheets[i].SID == SID) {
					index = i;
					break;
				}
			}
			if (index > -1){
				int lastIndex = loggedinSheetsNum - 1;
				if (index == lastIndex) {
					// 不要だが一応nullを代入
					loggedinSheets[index] = null;
				} else {
					// 一番最後の要素を詰める
					loggedinSheets[index] = getSheet( loggedinSheets[lastIndex].SID );
					loggedinSheets[lastIndex] = null;
				}
				loggedinSheetsNum --;
			}
		}
		public String toString(){
			StringBuffer sb = new StringBuffer();
			// Returns an empty string when the user is not in the users cache.
			User u = (User)users.get(new Integer(UID));
			if (u != null){
				sb.append(u.name);
				sb.append("(");
				sb.append(u.UID);
				sb.append(") [");
				for (int i=0; i<loggedinSheetsNum; i++){
					sb.append(loggedinSheets[i].SID);
					sb.append(", ");
				}
				sb.append("]");
			}
			return sb.toString();
		}
	}
}
