package kd;

/**
 * ユーザが行うオペレーションを表すクラス.<BR>
 * Command patternのCommand.<br>
 * @see KDAction
 */
public class KDCommand
{
  String op; //オペレータ
  String OID; //対象となるオブジェクトID
  /**
   * Stays null until a setParams overload is called. Each call replaces the whole array rather
   * than appending.
   */
  String[] params = null; //引数

  /**
   * コンストラクタ
   * @param OID 対象オブジェクトID
   * @param op オペレーション名、KDAction参照
   */
  public KDCommand(String OID,String op)
  {
    this.OID = OID;
    this.op = op;
  }

  /**
   * パラメータをセット（int 1値）
   * @param value 値
   */
  public void setParams(int value)
  {
      // Numbers are stored as decimal strings, e.g. setParams(10, -3) stores {"10", "-3"}.
      params = new String[]{Integer.toString(value)};
  }

  /**
   * パラメータをセット（int 2値）
   * @param val1 値
   * @param val2 値
   */
  public void setParams(int val1,int val2)
  {
      params = new String[]{Integer.toString(val1),Integer.toString(val2)};
  }

  /**
   * パラメータをセット（int 4値）
   * @param x 値1
   * @param y 値2
   * @param w 値3
   * @param h 値4
   */
  public void setParams(int x,int y,int w,int h)
  {
      params = new String[]{Integer.toString(x),Integer.toString(y),
                            Integer.toString(w),Integer.toString(h)};
  }

  /**
   * パラメータをセット（int 6値）
   * @param x1 値1
   * @param y1 値2
   * @param w1 値3
   * @param x2 値4
   * @param y2 値5
   * @param w2 値6
   */
  public void setParams(int x1,int y1,int w1,int x2,int y2,int w2)
  {
      params = new String[]{Integer.toString(x1),Integer.toString(y1),Integer.toString(w1),
                            Integer.toString(x2),Integer.toString(y2),Integer.toString(w2)};
  }

  /**
   * パラメータをセット（文字列1値）
   * @param val 値
   */
  public void setParams(String val)
  {
      // The string is stored as given; a null prints as "null" in toString.
      params = new String[]{val};
  }

  /**
   * パラメータをセット（文字列とint）
   * @param val1 値、文字列
   * @param val2 値、int
   */
  public void setParams(String val1,int val2)
  {
      params = new String[]{val1,Integer.toString(val2)};
  }

  /**
   * パラメータをセット（文字列とint 2値）
   * @param val1 値
   * @param val2 値
   * @param val3 値
   */
  public void setParams(String val1,int val2,int val3)
  {
      params = new String[]{val1,Integer.toString(val2),Integer.toString(val3)};
  }

  /**
   * パラメータをセット（boolean値）
   * @param val 値
   */
  public void setParams(boolean val)
  {
      // Stored as the KDAction True/False code, not as "true"/"false".
      params = new String[]{KDAction.getBoolean(val)};
  }

  /**
   * 引数を返す
   * @return 引数
   */
  public String[] getParams()
  {
    // Returns the internal array itself, so changes made by the caller alter this command.
    return params;
  }

  /**
   * データを文字列表現に変換.<BR>
   * @return 文字列表現
   */

  public String toString()
  {
    // Fails with NullPointerException when OID is null. Example: OID "o1", op "m", params
    // {"10","20"} gives "o1, m, 10, 20".
    StringBuffer buf = new StringBuffer(OID);
    buf.append(", ");
    buf.append(op);
    // Without parameters the result is just "OID, op".
    if (params != null) {
      for (int i=0,n=params.length;i<n;i++) {
        buf.append(", ");
        buf.append(params[i]);
      }
    }
    return buf.toString();
  }
}
