/*
 * Defines the short string codes that a KDCommand carries as its op, plus codes used as its
 * parameters for booleans and background-image sub-operations. Every code here is distinct from
 * every other, and Login and Logout are the only codes longer than one character. getBoolean and
 * isTrue convert between Java booleans and the True/False codes, and KDCommand.setParams(boolean)
 * encodes its value through getBoolean.
 */
package kd;

/**
 * KD上のオペレーション定数
 */
public class KDAction
{
    //オペレーション定数=================================================
    //--- マウスステータス
    public static String MouseStatus = "p";
    /**
     * The mouse-mode codes from here to Revive are single letters that differ from each other and
     * from every later code, so the op string alone tells the operations apart.
     */
    public static String Select = "s";
    public static String Move = "m";
    public static String Arrange = "a";
    public static String CreateNode = "n";
    public static String CreateImageNode = "i";
    public static String CreateLink = "l";
    public static String EditCaption = "c";
    public static String CreateGroup = "g";
    public static String Erase = "e";
    public static String Revive = "d";

    //--- 背景画像
    public static String SetBGImage = "b";

    //--- プロパティ関連
    public static String SetColor = "r";
    public static String SetLWordPos = "w";
    public static String SetLWordVisible = "u";
    public static String SetLinkWidth = "j";

    //-- 選択結果のハイライト
    public static String Highlight = "h";

    //--- オブジェクト生成
    public static String CreateObjects = "y";

    //--- シート選択
    public static String ActivateSheet = "x";
    public static String SelectSheet = "z";

    //--- ログイン/ログアウト
    public static String Login = "li";
    public static String Logout = "lo";

    //--- 真偽値
    public static String True = "t";
    public static String False = "f";

    //--- 背景画像操作
    public static String BGImageErase = "0";
    public static String BGImageUpdate = "1";
    public static String BGImageResize = "2";

    /**
     * BooleanをKDActionの対応するブール値に変換
     * @param b boolean
     * @return ブール値を表す文字列
     */
    public static String getBoolean(boolean b)
    {
        // For example, getBoolean(true) returns "t" and getBoolean(false) returns "f".
        return b ? True : False;
    }

    /**
     * 指定された文字列がKDActionのブール値に等しいか判定
     * @param b ブール値を表す文字列
     * @return 判定値
     */
    public static boolean isTrue(String b)
    {
        // The comparison is exact and case-sensitive, so "T" or "true" yield false, and a null
        // argument throws NullPointerException.
        return b.equals(True);
    }
}
