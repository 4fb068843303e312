/*
 * A JTree node for one group, carrying its GID, parent GID and display name; the contains methods
 * look only at direct children.
 */
package kd;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

class GroupNode extends DefaultMutableTreeNode
{
  int GID = -1;
  int parentGID = -1;
  String name;

  String path;

  // コンストラクタ
  public GroupNode(int GID, int parentGID, String name)
  {
    super(name);
    this.GID = GID;
    this.parentGID = parentGID;
    this.name = name;
  }

  public boolean contains(GroupNode gn)
  {
    int n = super.getChildCount();
    for(int i=0; i<n; i++)
    {
      // Neither this class nor DefaultMutableTreeNode overrides equals, so this matches only that
      // very node object.
      if(super.getChildAt(i).equals(gn)) return true;
    }
    return false;
  }

  public boolean contains(int GID)
  {
    int n = super.getChildCount();
    for(int i=0; i<n; i++)
    {
      TreeNode tn = super.getChildAt(i);
      if((tn instanceof GroupNode) && (((GroupNode)tn).GID == GID))
      {
        return true;
      }
    }
    return false;
  }



  /**
   * Changes only the text shown by toString; the user object given to the constructor keeps the
   * old name.
   */
  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Always false, so an empty group is still drawn as a folder rather than as a leaf.
   */
  public boolean isLeaf(){return false;}

  public String toString()
  {
    return name;
  }

}
