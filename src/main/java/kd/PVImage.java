/*
 * Holds one stored image: its bytes, its id, group and user ids, a name and a size. Equality and
 * hashCode depend only on IID, so two records with the same IID match in sets and maps whatever
 * their other fields hold.
 */
package kd;

public class PVImage {
  byte[] imgData;
  String name="";
  int IID=-1;
  int GID=-1;
  int UID=-1;
  int size=0;
  boolean forBGImage = false;

  static String PS = "\t";

  public PVImage(byte[] imgData, int IID, int GID, int UID, String name){
    this(IID, GID, UID, name);
    this.imgData = imgData;
  }

  public PVImage(int IID, int GID, int UID, String name){
    this.UID = UID;
    this.GID = GID;
    this.IID = IID;
    this.name = name;
  }

  public boolean equals(Object o) {
    if (o instanceof PVImage) return ((PVImage)o).IID == IID;
    return false;
  }

  public int hashCode() { return IID; }

  public void setImgData(byte[] imgData) { this.imgData = imgData; }

  public void setSize(int size) { this.size = size; }

  /**
   * Joins the fields with tabs; for example IID 5, GID 2, UID 7 and name "a" give "5\t2\t7\ta".
   */
  public String toInfoString() { return IID + PS + GID + PS + UID + PS + name; }
}
