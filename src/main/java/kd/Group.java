/*
 * Holds one group's GID, parent GID and name, converts to and from a tab-separated line, and
 * compares groups by GID alone.
 */
package kd;

public class Group
{
  int GID;
  int parentGID;
  String name;

  String PS = "\t";

  public Group(int GID, int parentGID, String name)
  {
    this.GID = GID;
    this.parentGID = parentGID;
    this.name = name;
  }

  public Group(String info)
  {
    // The added "\t." keeps split from dropping an empty name: "5\t0\t" becomes ["5","0","","."],
    // so ss[2] is "".
    String[] ss = (info+"\t.").split(PS);
    this.GID = Integer.parseInt(ss[0]);
    this.parentGID = Integer.parseInt(ss[1]);
    this.name = ss[2];
  }

  public Group()
  {
    GID = -1;
    parentGID = -1;
    name = "\u7121\u540D";
  }


  public String toInfoString()
  {
    return GID + PS + parentGID + PS + name;
  }

  public String toString()
  {
    return name;
  }



  public Integer getKey()
  {
    return new Integer(GID);
  }

  public int hashCode()
  {
    // Depends only on GID, like equals, so equal groups always share a hash code.
    return Integer.toString(GID).hashCode();
  }

  public boolean equals(Object object)
  {
    // Requires the exact same class, so an instance of a subclass never equals a Group.
    if(object.getClass().equals(this.getClass()))
    {
      Group group = (Group)object;
      return (group.GID==GID);
    }
    else
    {
      return false;
    }
  }
}
