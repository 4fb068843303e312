/*
 * Static helpers used across the application: tab-separated token parsing, path and file-name
 * trimming, window placement, confirm dialogs, font sizing and timestamp strings. The static
 * initializer picks the OS-dependent line separator CR once. Creating a KDUtil instance loads
 * kdIcon and stores the class that createIcon resolves resources against, so a constructor call
 * must come before createIcon. Every getFontFor… method sizes its font through getFontScale, which
 * measures a 100-point Dialog font once and caches the ratio.
 */
package kd;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class KDUtil {
	public static final String PS = "\t"; // parameter separator
	public static final String VS = ","; // vector separator
	public static String CR = "\n"; // line separator

	public static final String SplitTerminal = PS + ".";

	/**
	 * Length of PS (1), used to step past the separator when slicing tokens.
	 */
	public static final int PSLength = PS.length();

	static {
		String os = System.getProperty("os.name");
		System.out.println("OS Name=" + os);
		// Matching is case-sensitive: "Windows ..." gets "\r\n", and any name containing "Mac",
		// including "Mac OS X", gets "\n".
		if (os.indexOf("Win") >= 0) {
			CR = "\r\n";
		} else if (os.indexOf("Mac") >= 0) {
			CR = "\n";
		} else { // Linux etc.
			CR = "\n";
		}
	}

	/**
	 * Loads the 16-pixel icon relative to this class's package and records the class for
	 * createIcon; each new instance overwrites both static fields.
	 */
	public KDUtil() {
		kdIcon = new ImageIcon(getClass().getResource("image/icon16.gif"));
		thisClass = getClass();
	}

	public static ImageIcon kdIcon = null;
	/**
	 * Resolves fname against thisClass, which is null until a KDUtil has been constructed.
	 */
	public static ImageIcon createIcon(String fname) { 
		return new ImageIcon(thisClass.getResource(fname));
	}
	// return value: {1st token, all token except 1st one}
	public static String[] getFirstToken(String target) {
		// Returns null both when there is no tab and when the tab is the first character (pos 0),
		// so an empty first token counts as no token; "a\tb\tc" gives {"a", "b\tc"}.
		int pos = target.indexOf(PS);
		return (pos > 0 ? new String[] {
			target.substring(0, pos),
			target.substring(pos + PSLength)} : null);
	}
	public static String getFirstTokenOnly(String target) {
		int pos = target.indexOf(PS);
		// Has the same null cases as getFirstToken; "a\tb" yields "a".
		return (pos > 0 ? target.substring(0, target.indexOf(PS)) : null);
	}
	// return value: {1st token, 2nd one}
	public static String[] getFirstAndSecondToken(String target) {
		// Expects at least one tab, since with none pos is -1 and substring(0, -1) throws. The
		// second token runs to the next tab or to the end, so "a\tb\tc" and "a\tb" both give {"a",
		// "b"}.
		int pos = target.indexOf(PS);
		int pos2 = target.indexOf(PS, pos + PSLength);
		return new String[] {
			target.substring(0, pos),
			target.substring(pos + PSLength, (pos2 < 0 ? target.length() : pos2))};
	}
	public static String getNextTokens(String target) {
		int pos = target.indexOf(PS);
		// Returns everything after the first tab, or "" when there is no tab or the tab comes
		// first.
		return (pos > 0 ? target.substring(pos + PSLength) : "");
	}
	public static String trimRightChar(String s) {
		int len = s.length();
		// Drops the last character only when the length is at least two: "ab" becomes "a", while
		// "a" and "" come back unchanged.
		return (len > 1 ? s.substring(0, len - 1) : s);
	}
	public static void center(Window frame) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = frame.getSize();
		// Clamping the size to the screen keeps the computed origin non-negative; an 800x600
		// window on a 1920x1080 screen lands at (560, 240).
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}
	public static void maximumize(Window frame) {
		if (frame instanceof JFrame) {
			Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			// Sizing to 80% of the usable area and centring before maximizing gives the frame set,
			// centred bounds beneath the maximized state.
			frame.setSize((int)(r.width * 0.8), (int)(r.height * 0.8));
			center(frame);
			((JFrame)frame).setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else {
			// Windows other than JFrame have no extended state here, so they are stretched over
			// the usable screen area.
			frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		}
	}

	public static String extractFileName(String fileName) {
		String name = "";
		if (!fileName.equals("")) {
			// Splits on both the path-list separator and the file separator and keeps the last
			// token; StringTokenizer skips empty tokens, so a trailing separator does not blank
			// the name.
			StringTokenizer st = new StringTokenizer(fileName, File.pathSeparator + File.separator);
			while (st.hasMoreTokens()) {
				name = st.nextToken();
			}
			int pos = name.lastIndexOf('.');
			// Because pos must be above 0, names that start with a dot stay intact: "/x/photo.jpg"
			// becomes "photo", while ".profile" stays ".profile".
			if (pos > 0) {
				name = name.substring(0, pos);
			}
		}
		return name;
	}
	/**
	 * get current directory
	 * @return current directory
	 */
	public static String getCurrentDirectory(){
		String p = new File(".").getAbsolutePath();
		// The absolute path of "." ends in that dot, so dropping one character leaves the
		// directory with a trailing separator, e.g. "/home/u/." becomes "/home/u/".
		p = p.substring(0,p.length()-1);
		System.out.println("currentDirPath=["+p+"]");
		return p;
	}
	public static String getCurrentDirectoryPath(String path){
		// Keeps everything through the last '/', so "a/b/c.txt" gives "a/b/"; with no '/' the
		// result is "". Only '/' is recognised, not the platform separator.
		return path.substring(0,path.lastIndexOf("/")+1);
	}
	public static String getParentDirectoryPath(String path) {
		String parentDir = getCurrentDirectoryPath(path);
		// Needs the path to contain a '/', because an empty directory part makes this substring(0,
		// -1) throw. The trailing slash is cut, then the text is kept through the previous '/':
		// "a/b/c.txt" goes to "a/b/", then "a/b", then "a/".
		parentDir = parentDir.substring(0,parentDir.length()-1);
		parentDir = parentDir.substring(0,parentDir.lastIndexOf("/")+1);
		return parentDir;
	}
	public static boolean isFileExist(String filename) {
		return (new File(filename)).exists();
	}

	public static void out(String info) {
	}

	public static Class thisClass = null;
	public static int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;
	public static int YES_OPTION = JOptionPane.YES_OPTION;
	public static int NO_OPTION = JOptionPane.NO_OPTION;
	public static int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;
	public static int DEFAULT_OPTION = JOptionPane.DEFAULT_OPTION;
	public static int showConfirmDialog(Component parent, String message, int option) {
		// Each tab-separated piece becomes its own element of the message array, and JOptionPane
		// shows each on a separate row; the dialog title is empty.
		String[] msgs = message.split(PS);
		return JOptionPane.showConfirmDialog(parent,  msgs, "", option);
	}
	public static int showConfirmYesNo(Component parent, String message) {
		return showConfirmDialog(parent, message, YES_NO_OPTION);
	}
	public static int showConfirmOK(Component parent, String message) {
		// DEFAULT_OPTION shows a single OK button.
		return showConfirmDialog(parent, message, DEFAULT_OPTION);
	}

	public static void printHashElements(Hashtable h, String name) {
		System.out.println("printHashElements [" + name + "]");
		for (Enumeration en = h.elements(); en.hasMoreElements();) {
			System.out.println(en.nextElement());
		}
		System.out.println("-------------------");
	}
	public static void printHashKeys(Hashtable h, String name) {
		System.out.println("printHashKeys [" + name + "]");
		for (Enumeration en = h.keys(); en.hasMoreElements();) {
			System.out.println(en.nextElement());
		}
		System.out.println("-------------------");
	}

	private static float fontScale = 0; // 必要なフォントサイズのデフォルトのフォントに対する倍率
	private static Font defaultFont = null;

	/**
	 * 縦131ピクセルの表示にデフォルトフォントのサイズを調整する倍率を求める。
	 * prefferedSizeを変えるだけでアプリケーション全体のフォントサイズが調整
	 * できる。
	 * @return 倍率
	 */
	public static float getFontScale() {
		// Zero means "not yet measured". If measuring throws, the value stays 0, this call returns
		// 0, and the next call measures again.
		if (fontScale == 0) {
			try {
				float prefferedSize = 131;
				Font font = new Font("Dialog", Font.PLAIN, 100);
				FontMetrics fm = new Label().getFontMetrics(font);
				float fontBaseLineWidth = fm.getHeight() + fm.getLeading();
				// Ratio of the target 131 pixels to the measured height plus leading of the
				// 100-point font. If that sum were 119, the scale is about 1.10 and a requested
				// size 16 becomes 17.
				fontScale = prefferedSize / fontBaseLineWidth;
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("KDUtil.getFontScale() = " + fontScale);
		}
		return fontScale;
	}

	/**
	 * 対応する指定されたフォントサイズから、アプリケーションに合ったフォントサイズを返す。
	 * @param s 指定されたフォントサイズ
	 * @return アプリケーションに合ったフォントサイズ
	 */
	public static int getPrefferedFontSize(int s) {
		// The cast truncates, so a scaled 17.6 becomes 17.
		return (int) (getFontScale() * s);
	}
	/**
	 * デフォルトフォントを返す。
	 * @return デフォルトフォント
	 */
	public static Font getDefaultFont() {
		if (defaultFont == null) {
			// Created on first use and then shared by every getFontFor… method, which take only
			// its face name.
			defaultFont = new Font("dialog", Font.PLAIN, 12);
			System.out.println("KDUtil.getDefaultFont() = " + defaultFont);
		}
		return defaultFont;
	}

	/**
	 * キャプションに使うデフォルトフォントを返す。
	 * @return デフォルトフォント
	 */
	public static Font getFontForCaption() {
		// Bold at scaled size 16, the same result as getFontForButton.
		return new Font(KDUtil.getDefaultFont().getFontName(), Font.BOLD, KDUtil.getPrefferedFontSize(16));
	}
	/**
	 * ボタンに使うデフォルトフォントを返す。
	 * @return デフォルトフォント
	 */
	public static Font getFontForButton() {
		return new Font(KDUtil.getDefaultFont().getFontName(), Font.BOLD, KDUtil.getPrefferedFontSize(16));
	}
	/**
	 * CheckboxMenuItemに使うデフォルトフォントを返す。
	 * @return デフォルトフォント
	 */
	public static Font getFontForItem() {
		return new Font(KDUtil.getDefaultFont().getFontName(), Font.PLAIN, KDUtil.getPrefferedFontSize(14));
	}
	/**
	 * マウスカーソルに使うデフォルトフォントを返す。
	 * @return デフォルトフォント
	 */
	public static Font getFontForMouseCursor() {
		return new Font(KDUtil.getDefaultFont().getFontName(), Font.BOLD, KDUtil.getPrefferedFontSize(10));
	}
	/**
	 * サムネイルに使うデフォルトフォントを返す。
	 * @return デフォルトフォント
	 */
	public static Font getFontForTNail() {
		return new Font(KDUtil.getDefaultFont().getFontName(), Font.BOLD, getPrefferedFontSize(12));
	}
	/**
	 * 現在時刻（ミリ秒）を返す。
	 * @return 現在時刻のミリ秒
	 */
	public static long getTime() {
		return (new Date()).getTime();
	}

	/**
	 * Two-digit year and 24-hour clock; one formatter instance is shared by all callers.
	 */
	static SimpleDateFormat DFTime = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
	/**
	 * 現在時刻の文字列"YY/MM/DD HH:MM:SS"を返す。
	 * @return 時刻文字列
	 */
	public static String getTimeString() {
		return DFTime.format(new Date());
	}

	static SimpleDateFormat DFFile = new SimpleDateFormat("yyMMddHHmmss");
	/**
	 * 日付入りファイル名用の現在日時文字列"YYMMDDHHMMSS"を返す。
	 * @return 時刻文字列
	 */
	public static String getTimeFileName() {
		// A fixed-width 12-digit string with no separators, so names built from it sort in time
		// order within a century.
		return DFFile.format(new Date());
	}
}
