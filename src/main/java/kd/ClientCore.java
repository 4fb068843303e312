/*
 * Connects a Swing panel to a SOAP server and calls its methods. The server URL, port, proxy and
 * admin flag come from an ini file or from constructor arguments. Building the panel with a parent
 * sends "startup" to check the connection and exits if that fails. It then either grants admin
 * directly or repeats a user-chooser and password dialog until the server reports a successful
 * login. Later lookups of users, groups, sheets and images all go through callServerMethod, which
 * records success in prevConnected and on an attached thumbnail panel. Users, groups and preview
 * images are kept in Hashtables keyed by decimal ID strings and are only added or replaced here.
 */
package kd;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.transport.http.SOAPHTTPConnection;

/**
 * クライアントにおけるServerへのMethodCall提供
 */
public class ClientCore extends JPanel {

	/**
	 * Points at the SOAP rpcrouter path; only setServerURL assigns it, and it stays unchanged
	 * (null at first) if building the URL throws.
	 */
	URL serverURL;
	/**
	 * Transport built by setProxy; callServerMethod uses it only when usingProxy is true.
	 */
	SOAPHTTPConnection proxy = null;
	boolean usingProxy = false;

	/**
	 * Target object URI sent with every call.
	 */
	static final String urn = "urn:KDS";
	TNailPanel tNPanel;
	Container parent;
	/**
	 * Set only by informConnection, so a call that returns no value without throwing leaves the
	 * previous result in place.
	 */
	boolean prevConnected = false;	//直前のサーバ呼び出しが成功したか
	
	/**
	 * Set only by getConnectionInfo, so the constructors that take a URL directly leave it false.
	 */
	boolean isServer = false;	//サーバ上での実行、またはiniファイルで管理権限が設定されているか

	//キャッシュは都度取得方式とする
	//サーバから取得したObjectを都度保持する
	Hashtable cacheGroups = new Hashtable();		//KEY: GID, VALUE: Group Obj
	/**
	 * Entries come from getUser and from the caches of the UserChooser dialogs that init merges
	 * in.
	 */
	Hashtable cacheUsers  = new Hashtable();		//KEY: UID, VALUE: User  Obj
	Hashtable cachePvs = new Hashtable();			//KEY: IID, VALUE: PVImage Obj
	
	//	SelectedUser ... 使用中のユーザ	
	int UID = -1;	//-1は未ログイン
	/**
	 * Group of the user picked in the last chooser pass.
	 */
	int GID = -1;

	String iniFileName = null;
	/**
	 * Passed to String.split as a regular expression; a tab has no special meaning there.
	 */
	String PS = "\t";	//サーバから返る文字列の区切り文字
	private String serverURLHead   = "http://";

	/**
	 * Defaults that setImageFileMaxSizeDefault copies into imageFileMaxWidth and
	 * imageFileMaxHeight.
	 */
	public static int imageFileDefaultMaxWidth  = 320;
	public static int imageFileDefaultMaxHeight = 240;

	public static int imageFileMaxWidth;
	public static int imageFileMaxHeight;

	/**
	 * call, par and p are reused fields that hold the most recent request, its return parameter
	 * and its argument list.
	 */
	Call call;
	Parameter par;
	Vector p;

	static {
		// Sets the limits before any instance exists, so registImage always has nonzero bounds
		// unless setImageFileMaxSize changes them.
		setImageFileMaxSizeDefault();
	}

	/**
	 * Makes no connection and no login; serverURL stays null.
	 */
	public ClientCore() {
	}


	/**
	 * getConnectionInfo already sends "startup" once, and init sends it again before checking
	 * prevConnected.
	 */
	public ClientCore(Container parent) {
		this.parent = parent;
		getConnectionInfo();
		init(parent);
	}
	

	/**
	 * Skips the ini file, so there is no proxy and isServer stays false.
	 */
	public ClientCore(Container parent, String url, String port) {
		System.out.println("直接、url, portを指定");

		setServerURL(url, port);
		init(parent);
	}


	/**
	 * The proxy is set before init so that the first "startup" check already goes through it.
	 */
	public ClientCore(Container parent, String url, String port, 
	                  String proxyHost, String proxyPort) {
		setServerURL(url, port);
		setProxy(proxyHost, proxyPort);
		init(parent);
	}

	private void init(Container parent) {
		this.parent = parent;
		// Decides whether the admin shortcut applies and whether parent is cast to KDS to hide its
		// title.
		boolean forDBMan = (parent instanceof DBManager);

		System.out.println("forDBMan=" + forDBMan);

		callServerMethod("startup");	//接続確認
		if(!prevConnected) {
			System.out.println("fLogin failure!");
			showConfirmOK("KBサーバ [http://" + 
						serverURL.getHost() + ":" + serverURL.getPort() + "/] に接続できませんでした。");
			// exitSystem calls System.exit, so no code after this runs on a failed connection.
			exitSystem();
		}
		// An admin DB manager takes the admin UID and skips the login dialog entirely.
		if(forDBMan && isServer) {
			UID = DBConnect.UID_Admin;
			return;
		}

		//サーバ上のGroupを取り込む
		int ret = KDServer.LoginUserNotExists;
		String name = "";

		// Each group string is parsed by the Group constructor and cached under its GID in
		// decimal.
		String[] groups = getGroups(0);
		for(int i = 0; i < groups.length; i ++) {
			Group g = new Group(groups[i]);
			cacheGroups.put(Integer.toString(g.GID), g);
		}

		getToolkit().beep();
		// Each pass builds a new chooser from a fresh group list and disposes it at the end.
		while(ret != KDServer.LoginSuccess) {
			//User選択＋Password入力ダイアログ
			UserChooser uc = new UserChooser(this, getGroups(0));
			System.out.println("  ... ret = " + ret);
			// Any parent that is not a DBManager is cast to KDS here.
			if(!forDBMan) {
				((KDS)parent).hideTitle();
			}
			uc.setVisible(true);

			UID = uc.getSelectedUID();
			GID = uc.getSelectedGID();
			name = uc.getSelectedName();
			System.out.println("ClientPanel.selectedGID=" + GID);

			//cacheUsersにUserChooserが取得したuserを加える
			Hashtable cu = uc.getCacheUsers();
			Enumeration en = cu.keys();
			while(en.hasMoreElements()) {
				Object key = en.nextElement();
				cacheUsers.put(key, cu.get(key));
			}

			if(UID == UserChooser.CANCELED) {
				//終了が選択された
				exitSystem();
			}

			// WRONG means no valid user was chosen; ret is unchanged, so the loop asks again.
			if(UID != UserChooser.WRONG) {
				//OKで、有効なユーザが選ばれた
				ret = login(uc.getPassword(), forDBMan);
				if(ret == KDServer.LoginPassWordIncorrect) {
					getToolkit().beep();
					KDUtil.showConfirmOK(this, "パスワードが間違っています。");
				}else
				if(ret == KDServer.LoginUserIsNotAdmin) {
					getToolkit().beep();
					KDUtil.showConfirmOK(this, "DB管理の権限がありません。");
				}else
				if(ret == KDServer.LoginAlreadyLoggedIn) {
					//多重ログインされたのでどうするかユーザに尋ねる
					int res = KDUtil.showConfirmYesNo(this, "選択されたユーザは既にログインしています。\t強制的にログインしますか？");
					System.out.println(">>> res = " + res + ", UID = " + UID);
					if(res == KDUtil.YES_OPTION) {						
						// Sends only the UID, and ret is set to success whatever the server
						// replies.
						login();	//強制的にログイン
						ret = KDServer.LoginSuccess;
					}
				}
			}
			uc.dispose();
		}
	}


	public void showConfirmOK(String message) {
		// For a KDS parent the title is sent to the back before the message dialog opens.
		if(parent instanceof KDS) {
			((KDS)parent).toBackTitle();
		}
		KDUtil.showConfirmOK(this, message);
	}


	
	//返り値：-1: 通信エラー、それ以外はサーバのログイン結果
	int login(String password, boolean forDBMan) {
		// Fallback used when the local host name cannot be resolved.
		String ipAddress = "0.0.0.0";

		try {
			ipAddress = InetAddress.getLocalHost().getHostAddress();
		}catch(UnknownHostException e) {
		}
		ipAddress = "V" + KDS.Version + ":" + ipAddress;

		if(forDBMan) {
			ipAddress = ipAddress + ":db";
		}
		System.out.println("ipAddress=" + ipAddress + ", " + forDBMan);
		System.out.println("KDServer.LoginType_DBMan=" + ":db");

		Parameter[] params = {
			new Parameter("UID", Integer.TYPE, new Integer(UID), null),
			new Parameter("password", String.class, password, null),
			new Parameter("ipaddress", String.class, ipAddress, null)
		};

		Object ret = callServerMethod("login", params);

		// A non-numeric reply makes parseInt throw NumberFormatException.
		return (ret == null) ? -1 : Integer.parseInt(ret.toString());
	}


	/**
	 * Login without a password or address; init uses it after the user confirms a forced login.
	 */
	void login() {

		Parameter[] params = {
			new Parameter("UID", Integer.TYPE, new Integer(UID), null)
		};

		callServerMethod("login", params);
	}


	void logout() {
		// Does nothing when not logged in; otherwise it tells the server and then ends the JVM.
		if(UID != -1) {
			Parameter[] params = {
			new Parameter("UID", Integer.TYPE, new Integer(UID), null)
			};

			callServerMethod("logout", params);
			exitSystem();
		}
	}


	public void loginForTest(int UID, String password) {
		// Uses its own UID argument and leaves the UID field and the caches untouched.
		Parameter[] params = {
			new Parameter("UID", Integer.TYPE, new Integer(UID), null),
			new Parameter("password", String.class, password, null),
			new Parameter("ipaddress", String.class, "127.0.0.1", null)
		};

		callServerMethod("login", params);
	}


	public void logoutForTest(int UID) {
		Parameter[] params = {
			new Parameter("UID", Integer.TYPE, new Integer(UID), null)
		};

		callServerMethod("logout", params);
	}



	public Frame getFrame() {
		// Throws ClassCastException if parent is not a Frame.
		return (Frame)parent;
	}


	public String getIniFileName() {
		String currentDirPath = KDUtil.getCurrentDirectory();
		String f = "";
		// kb3.ini takes priority over kb2.ini; if neither exists, the bare directory path is
		// returned and opening it in getConnectionInfo fails.
		if(KDUtil.isFileExist(f=currentDirPath + "kb3.ini")) {
			return f;
		}else
		if(KDUtil.isFileExist(f=currentDirPath + "kb2.ini")) {
			return f;
		}
		return currentDirPath;
	}
	

	//接続情報の取得(ini file)
	void getConnectionInfo() {
		Properties props = new Properties();
		// These defaults apply only when a key is absent from the file.
		String f = "http://localhost/";
		String port = "80";
		String proxyHost = "";
		String proxyPort = "";
		
		iniFileName = getIniFileName();
		
		System.out.println("iniFileName=" + iniFileName);

		try {
			try(FileInputStream in = new FileInputStream(iniFileName)) { props.load(in); }

			f = props.getProperty("url",  "http://localhost/");
			port = props.getProperty("port",  "80");
			
			// Strips the scheme because setServerURL adds it back together with the port and path.
			if(f.startsWith(serverURLHead)) {	//先頭の"http://"を除く
				f = f.substring(serverURLHead.length());
			}
			
			if(f.endsWith("/")) {
				f = KDUtil.trimRightChar(f);
			}

			setServerURL(f, port);

			//DB管理権限の設定(ini)があるときはこれが最優先
			isServer = ((props.getProperty("DBAdmin", "false")).equals("on"));
			
			//ini設定が無いときは、LocalとServerのIPAddressを見て、一致したら管理権限を與えること
			if(!isServer) {
				// Without the ini flag, admin is granted when the local address equals the
				// resolved server address; an unresolvable host leaves it false.
				try {
					String hostIP = InetAddress.getLocalHost().getHostAddress();
					String serverIP = InetAddress.getByName(f).getHostAddress();
					isServer = hostIP.equals(serverIP);
					System.out.println("local: " + hostIP + ", server: " + serverIP);
					if(hostIP.equals(serverIP)) {
						System.out.println(" > サーバ上でクライアントが実行されている");
					}
				}catch(UnknownHostException uhe) {
					uhe.printStackTrace();
				}
			}
			else {
				System.out.println("管理権限は、iniファイルで設定されている");
			}
			System.out.println("isServer ? " + isServer);

			
			//KB用iniファイルからProxy情報を取得
			proxyHost = props.getProperty("proxyHost",  "");
			proxyPort = props.getProperty("proxyPort",  "");

			System.out.println("proxyHost=" + proxyHost);
			System.out.println("proxyPort=" + proxyPort);

		}
		catch(Exception e) {
			e.printStackTrace();
			// Any failure while loading the file shows this message and exits.
			showConfirmOK("KB用iniファイルを読み込めませんでした。\t \t[" + iniFileName + "]を探しましたが、見つかりませんでした。");
			exitSystem();
		}

		
		// A proxy is set only when both host and port are non-empty.
		if(!proxyHost.equals("") && !proxyPort.equals("")) {
			setProxy(proxyHost, proxyPort);
		}

		callServerMethod("startup");	//接続確認
	}



	private void setServerURL(String url, String port) {
		try {
			serverURL  = new URL(serverURLHead + url+ ":"+port+"/soap/servlet/rpcrouter");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("serverURL=[" + serverURL + "]");
	}



	private void setProxy(String host, String port) {
		// A non-numeric port leaves the proxy port at 0.
		int iPort=0;
		try{
			iPort = Integer.parseInt(port);
		}catch(NumberFormatException e) {
		}

		proxy = new SOAPHTTPConnection();
		proxy.setProxyHost(host);
		proxy.setProxyPort(iPort);
		usingProxy = true;
		
		System.out.println("Set proxy Host=[" + host + "], Port=[" + port + "]");
	}




	public User getUser(String UID) {
		// Looks up the exact string given, so "07" and "7" are separate keys; on a miss, new
		// Integer throws for non-numeric text.
		User u = (User)cacheUsers.get(UID);
		if(u != null) {
			return u;
		}

		Parameter[] params = {
			new Parameter("UID", Integer.TYPE, new Integer(UID), null)
		};

		Object ret = callServerMethod("getUser", params);
System.out.println("getUser を呼んだ > " + ret);

		// The server reply string is parsed by the User constructor.
		u = new User((String)ret);	//Userクラスのコンストラクタに情報を整形させる
		cacheUsers.put(UID, u);		//キャッシュに保持

		return u;
	}


	//キャッシュに無ければサーバからグループ一覧を再取得する
	public Group getGroup(String GID) {
		// On a miss the whole group list is fetched and cached up to the first match; if nothing
		// matches, an empty Group is returned and not cached.
		Group g = (Group)cacheGroups.get(GID);
		if(g != null) {
			return g;
		}
		
		String[] groups = getGroups(0);
		for(int i = 0; i < groups.length; i ++) {
			g = new Group(groups[i]);
			String sGID = Integer.toString(g.GID);
			cacheGroups.put(sGID, g);
			if(sGID.equals(GID)) {
				System.out.println("  => サーバから読み込んだ");
				return g;
			}
		}
		g = new Group();
		return g;
	}


	public String getOwnerName(int UID) {
		User u = getUser(Integer.toString(UID));
		Group g = getGroup(Integer.toString(u.GID));
		// Returns "groupName:userName".
		return g.name + ":" + u.name;
	}


	//サーバからグループ一覧を取得する
	public String[] getGroups(int GID) {

		Parameter[] params = {
			new Parameter("GID", Integer.TYPE, new Integer(GID), null)
		};

		return (String[])callServerMethod("getGroups", params);
	}


	public String[] getUsers(int GID) {

		Parameter[] params = {
			new Parameter("GID",  Integer.TYPE, new Integer(GID), null)
		};

		return (String[])callServerMethod("getUsers", params);
	}


	public String[] getSheets(int GID) {

		Parameter[] params = {
			new Parameter("GID", Integer.TYPE, new Integer(GID), null)
		};

		return (String[])callServerMethod("getSheets", params);
	}

	
	/**
	 * One request for several IDs; getPVImages(int) relies on the rows coming back in the same
	 * order as IIDs.
	 */
	public byte[][] getPVImages(int[] IIDs) {
		Parameter[] params = {
			new Parameter("IIDs", int[].class, IIDs, null)
		};

		return (byte[][])callServerMethod("getPVImages", params);
	}



	/**
	 * First fetches descriptor strings for the group, then makes a second request only for the
	 * IIDs that are not cached.
	 */
	public Vector getPVImages(int GID) {

		Parameter[] params = {
			new Parameter("GID", Integer.TYPE, new Integer(GID), null)
		};


		String[] pvs = (String[])callServerMethod("getPVImages", params);


		//
		//キャッシュに無いpvのIIDだけをまとめて送信し、その画像のみ
		//サーバから取得する。キャッシュと合わせてサムネイルが揃う
		//

		Vector ret = new Vector(20);

		StringDynamicArray sdaIID  = new StringDynamicArray(20);
		StringDynamicArray sdaSize = new StringDynamicArray(20);
		StringDynamicArray sdaName = new StringDynamicArray(20);
		int i;
		for(i = 0; i < pvs.length; i ++) {
			// split drops trailing empty fields, so "12\t\t" would give only ["12"]; with the
			// suffix, "12\t\t\t." gives ["12","","","."], keeping the IID, size and name fields at
			// indexes 0 to 2.
			String[] ss = (pvs[i] + "\t.").split(PS);	//分割文字が末尾の場合、末尾が無くなる不都合を避ける

			String sIID = ss[0];
	
			PVImage pv  = (PVImage)cachePvs.get(sIID);
			System.out.println(" key=[" + sIID + "]");
			if(pv == null) {
System.out.println("      no!!!");
				sdaIID. add(sIID);
				sdaSize.add(ss[1]);
				sdaName.add(ss[2]);
			}
			else {
				// Cached images are added in server order and fetched ones after them, so with a
				// partial cache the result order differs from the server list.
				ret.add(pv);
			}
		}


		int n = sdaIID.size();
		//要求したIIDの画像全てがキャッシュ済みだと、この時点でnは0となる
		//==>サーバに画像は取りに行かない
		if(n > 0) {
			int[] IIDs = new int[sdaIID.size()];
			for(i = 0; i < n; i ++) {
				IIDs[i] = Integer.parseInt(sdaIID.get(i));
			}

			Parameter[] params2 = {
				new Parameter("IIDs", int[].class, IIDs, null)
			};

			byte[][] imgs = (byte[][])callServerMethod("getPVImages", params2);

System.out.println("cachePvs へのプール");
			for(i = 0; i < n; i ++) {
				// Each new PVImage takes this client's current UID and the requested GID.
				PVImage pv = new PVImage(imgs[i], 
					Integer.parseInt(sdaIID.get(i)), GID, UID, 
					sdaName.get(i));

				pv.setSize(Integer.parseInt(sdaSize.get(i)));
				ret.add(pv);
	
				cachePvs.put(Integer.toString(pv.IID), pv);
System.out.println(" IID=" + pv.IID + ", " + pv.name);
			}
System.out.println("---------------------");
		}

		return ret;
	}


	public byte[] getImage(int IID) {

		Parameter[] params = {
			new Parameter("IID", Integer.TYPE, new Integer(IID), null)
		};

		return (byte[])callServerMethod("getImage", params);
	}


	public int registImage(byte[] img, int GID, String name) {
		//未ログインの場合はUID=1として登録する
		int rUID = (UID > 0) ? UID : 1;

		Parameter[] params = {
			new Parameter("img", byte[].class, img, null),
			new Parameter("GID",  Integer.TYPE, new Integer(GID), null),
			new Parameter("UID",  Integer.TYPE, new Integer(rUID), null),
			new Parameter("name", String.class, name, null)
		};

		Object ret = callServerMethod("registImage", params);

		return Integer.parseInt(ret.toString());
	}


	//画像ファイルを登録し、{IID, 幅, 高さ, 背景画像なら1} を返す。キャンセル・失敗時はnull
	public int[] registImage(File file, int GID) {

System.out.println("registImage(" + file.getAbsolutePath() + ", " + GID + ")");

		PVIViewer pvivr;

		// With GID below 1 the viewer is built without a group argument.
		if(GID < 1) {
			pvivr = new PVIViewer(this, PVIViewer.PV_RegistAndCreate, file.getAbsolutePath());
		}
		else {
			pvivr = new PVIViewer(this, PVIViewer.PV_RegistAndCreate, file.getAbsolutePath(), GID);
		}

		pvivr.setVisible(true);
		
		// A canceled dialog returns null before the file is read.
		if(pvivr.isCanceled()) {
			return null;
		}

		byte[] imgData = new byte[(int)file.length()];
		byte[] sendImgData = null;
System.out.println("  imgData.length=" + imgData.length);
		
		try {
			FileInputStream is = new FileInputStream(file.getAbsolutePath());

			is.read(imgData);

			is.close();

			ImageIcon icon = new ImageIcon(imgData);
System.out.println("  ImageIcon 成功");

			//最大サイズを超える画像は縮小して送る
			sendImgData = (icon.getIconWidth() <= imageFileMaxWidth &&
						   icon.getIconHeight() <= imageFileMaxHeight) ? 
				imgData : 
				(new ImageFile(imageFileMaxWidth, imageFileMaxHeight)).createPVFile(imgData);

System.out.println("imageFileMaxSize = (" + imageFileMaxWidth +  " x " + imageFileMaxHeight + ")");
System.out.println("imageFileSize = (" + icon.getIconWidth() +  " x " + icon.getIconHeight() + ")");

System.out.println("  resize 成功");

System.out.println("  pvivr.getSelectedGID()=" + pvivr.getSelectedGID());
			int IID = registImage(sendImgData, pvivr.getSelectedGID(), pvivr.getSelectedName());
System.out.println("  IID=" + IID);

			// The dimensions are read from the data actually sent, so they reflect any resizing.
			icon = new ImageIcon(sendImgData);

			return new int[] {IID, icon.getIconWidth(), icon.getIconHeight(), (pvivr.isForBGImage() ? 1 : 0)}; 

		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		// Reached after any exception while reading, converting or registering.
		return null;
	}


	public static void setImageFileMaxSizeDefault() {
		imageFileMaxWidth = imageFileDefaultMaxWidth;
		imageFileMaxHeight = imageFileDefaultMaxHeight;

System.out.println("setImageFileMaxSizeDefault()");
	}
	

	public static void setImageFileMaxSize(int w, int h) {
		// Static, so it changes the limit for every instance until setImageFileMaxSizeDefault
		// runs.
		imageFileMaxWidth = w;
		imageFileMaxHeight = h;

System.out.println("setImageFileMaxSize(" + w + "," + h + ")");
	}


	public void setCachePVImageName(PVImage pvi) {
		// Requires the image to be cached already; otherwise p is null when the name is assigned.
		PVImage p = (PVImage)cachePvs.get(Integer.toString(pvi.IID));	//画像は最初から持っているはず

		p.name  = pvi.name;

		cachePvs.put(Integer.toString(p.IID), p);
	}


	public Object callServerMethod(String method) {

		try {
			call = new Call();
			if(usingProxy) {
				call.setSOAPTransport(proxy);			//外部ProxyからTCP/IPアクセスするために使う
			}
			call.setTargetObjectURI(urn);
			call.setMethodName(method);
			call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

			// An empty SOAPAction is sent; a null return value yields null without updating the
			// connection state.
			par = call.invoke(serverURL, "").getReturnValue();
			if(par != null) {
				informConnection(true);
				return par.getValue();
			} 
		}
		catch(Exception e) {
			informConnection(false);
			e.printStackTrace();
		}

		return null;
	}
	

	public Object callServerMethod(String method, Parameter[] params) {

		try {
			call = new Call();
			if(usingProxy) {
				call.setSOAPTransport(proxy);			//外部ProxyからTCP/IPアクセスするために使う
			}
			call.setTargetObjectURI(urn);
			call.setMethodName(method);

			// Parameters keep their array order in the request.
			p = new Vector();
			for(int i = 0; i < params.length; i ++) {
				p.add(params[i]);
			}
			call.setParams(p);
			call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");


			par = call.invoke(serverURL, "").getReturnValue();
			if(par != null) {
				informConnection(true);
				return par.getValue();
			} 
		}
		catch(Exception e) {
			// Any exception marks the connection as failed and returns null, the same as a call
			// with no return value.
			informConnection(false);
			e.printStackTrace();
		}

		return null;
	}
	

	private void informConnection(boolean connected) {
		// The indicator is updated only when a thumbnail panel is attached; prevConnected is
		// updated either way.
		if(tNPanel != null) {
			tNPanel.setConnectionIndicator(connected);
		}
		prevConnected = connected;
	}


	void exitSystem() {
		// Ends the whole JVM, not just this panel.
		System.exit(0);
	}

}
