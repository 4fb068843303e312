/*
 * Shows the group hierarchy as a JTree of GroupNode objects inside a scroll pane and edits it by
 * GID. Lookups scan only the visible rows, so a group under a collapsed parent cannot be found
 * until that parent is expanded. After any change to the structure, init builds a new JTree over
 * the same root, and the rows that were expanded are expanded again with their indices shifted
 * around the inserted or removed row. Listeners and the font are kept in fields so each rebuild
 * can put them back on the new JTree.
 */
package kd;

import java.awt.Font;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class GroupTree extends JScrollPane
{
  /**
   * Root has GID 0, and isRootSelected treats any GID below 1 as the root.
   */
  GroupNode root = new GroupNode(0, -1, "ルート");
  JTree tree;
  Font font = null;


  MouseListener mouseListener;
  KeyListener keyListener;
  TreeSelectionListener treeSelectionListener;


  // コンストラクタ
  public GroupTree(){init();}

  // インタンスを生成
  private void init()
  {
    // Called on every rebuild, so it must restore everything set on the previous JTree: font and
    // listeners.
    tree = new JTree(root);
    tree.setFont(font);
    setViewportView(tree);
    getVerticalScrollBar().setFocusable(false);
    getHorizontalScrollBar().setFocusable(false);

    if(mouseListener != null) tree.addMouseListener(mouseListener);
    if(keyListener != null) tree.addKeyListener(keyListener);
    if(treeSelectionListener != null)
      tree.addTreeSelectionListener(treeSelectionListener);
  }

  // フォント
  public void setFont(Font f)
  {
    font = f;
    // tree is still null while construction has not yet reached init.
    if (tree != null) tree.setFont(font);
  }

  public Font getFont()
  {
    return tree == null ? null : tree.getFont();
  }


  // rootを選ぶ
  public void setRootSelected()
  {
    // Row 0 is the root because the JTree shows its root.
    tree.setSelectionPath(tree.getPathForRow(0));
  }


  // GIDで指定されたグループを選ぶ
  public void setSelected(int GID)
  {
    System.out.println("GroupTree.setSelected(" + GID + ")");
    // The GID must be on a visible row, because getGroupNode returns null otherwise.
    tree.setSelectionPath(new TreePath(getGroupNode(GID).getPath()));
  }


  // リフレッシュ
  public void refresh(GroupNode parent, GroupNode me)
  {
    int sr = tree.getRowForPath(new TreePath(parent.getPath()));
    int ir = tree.getRowForPath(new TreePath(me.getPath()));
    // Expanded rows are saved before init, since the new JTree starts collapsed.
    int[] er = getExpandedRows();
    init();
    // Rows at or after the inserted one move down by one: expanded {0,3} with insertion at row 2
    // become rows 0 and 4.
    expandRows(er, ir);
    // The parent is expanded so the new child is visible, and then the parent is selected.
    tree.expandRow(sr);
    tree.setSelectionRow(sr);
  }

  public void refresh(GroupNode gn)
  {
    int ir = tree.getRowForPath(new TreePath(gn.getPath()));
    int[] er = getExpandedRows();
    init();
    expandRows(er, ir);
    tree.expandRow(ir);
    tree.setSelectionRow(ir);
  }


  // 選択されたGIDを返す
  public int getSelectedGID()
  {
    GroupNode gn = getSelectedGroupNode();
    return gn!=null ? gn.GID : -1;
  }

  public TreePath getSelectionPath(){return tree.getSelectionPath();}

  public GroupNode getSelectedGroupNode()
  {
    GroupNode[] gns = getSelectedGroupNodes();
    // Null when nothing or more than one node is selected.
    return gns.length==1 ? gns[0] : null;
  }

  public GroupNode[] getSelectedGroupNodes()
  {
    TreePath[] tp = tree.getSelectionPaths();
    Vector v = new Vector();
    if(tp != null && tp.length > 0)
    {
      for(int i=0; i<tp.length; i++)
      {
        // The last component of each path is the selected node.
        v.add((GroupNode)tp[i].getPathComponent(tp[i].getPathCount()-1));
      }
    }
    GroupNode[] gns = new GroupNode[v.size()];
    for(int i=0; i<v.size(); i++)
    {
      gns[i] = (GroupNode)v.get(i);
    }
    return gns;
  }

  public boolean isRootSelected()
  {
    // True with no selection (GID -1) or with the root (GID 0) selected.
    return getSelectedGID() < 1;
  }


  // GID, parentGID, nameでグループを追加する
  // GIDを返す(GIDが重複していれば追加せずに返す)
  // parentGIDがなければ-1を返す
  public int addGroup(int GID, int parentGID, String name)
  {
    // The parent must be on a visible row; a GID that already exists under this parent is returned
    // without adding a duplicate.
    GroupNode pgn = getGroupNode(parentGID);
    if(pgn != null)
    {
      // 親がいて、自分のIDが重複してなければ、追加する
      if(!pgn.contains(GID))
      {
        GroupNode gn = new GroupNode(GID, parentGID, name);
        pgn.add(gn);

        // 追加されたら、リフレッシュする
        refresh(pgn, gn);
      }
      return GID;
    }
    else
    {
      System.out.println("addFolder: 親フォルダが見つからないので、追加できません");
      return -1;
    }
  }
  public void addGroups(String[] groups)
  {
    for(int i=0; i<groups.length; i++)
    {
      // Each line is "GID\tparentGID\tname"; the "\t." suffix keeps an empty name. Parents must
      // come before their children, because refresh expands each new node's parent so the next
      // line can find it.
      String[] ss = (groups[i]+"\t.").split("\t");
      addGroup(Integer.parseInt(ss[0]), Integer.parseInt(ss[1]), ss[2]);
    }
  }


  // GIDと新しい名前でグループを更新する
  // 変更されたらGIDを返す
  // GIDが無ければ-1を返す
  public int updateGroup(int GID, String name)
  {
    GroupNode gn = getGroupNode(GID);
    if(gn != null)
    {
      gn.setName(name);
      repaint();
      return GID;
    }
    else
    {
      System.out.println("updateGroup: 指定されたグループが見つからないので、更新できません");
      return -1;
    }
  }


  // GIDで指定されたフォルダを削除する
  // 削除されたらGIDを返す
  // GIDが無ければ-1を返す
  public int removeGroup(int GID)
  {
    GroupNode gn = getGroupNode(GID);
    if(gn == null) return -1;
    // The root and any group with children are refused, and the method returns -1.
    if(gn == root) System.out.println("removeGroup: rootなので、削除できません");
    else if(gn.getChildCount() == 0)
    {
      int removedRow = tree.getRowForPath(new TreePath(gn.getPath()));
      ((GroupNode)gn.getParent()).remove(gn);
      int[] er = getExpandedRows();
      // Expanded rows below the removed one move up by one, e.g. expanded {0,2,5} with row 3
      // removed become {0,2,4}.
      for(int i=0; i<er.length; i++) if(er[i] > removedRow) er[i]--;
      init();
      expandRows(er);
      return GID;
    }
    else System.out.println("removeGroup: 子を持っているので、削除できません");
    return -1;
  }


  // GNを返す
  public GroupNode getGroupNode(int GID)
  {
    // A linear scan of the visible rows only.
    for(int i=0; i<tree.getRowCount(); i++)
    {
      TreePath tp = tree.getPathForRow(i);
      GroupNode gn = (GroupNode)tp.getPathComponent(tp.getPathCount()-1);
      if(gn.GID == GID) return gn;
    }
    return null;
  }


  // 展開されているrowのintの配列
  public int[] getExpandedRows()
  {
    Vector v = new Vector();
    for(int i=0; i<tree.getRowCount(); i++) if(tree.isExpanded(i))
      v.add(new Integer(i));
    int[] ret = new int[v.size()];
    for(int i=0; i<v.size(); i++) ret[i] = ((Integer)v.get(i)).intValue();
    return ret;
  }

  public void expandRows(int[] rows)
  {
    // Rows must be in ascending order, as getExpandedRows returns them: each earlier expansion
    // rebuilds the rows above, so the saved indices point at the same nodes again.
    for(int i=0; i<rows.length; i++) tree.expandRow(rows[i]);
  }

  public void expandRows(int[] rows, int insertedRow)
  {
    for(int i=0; i<rows.length; i++)
    {
      if(rows[i] < insertedRow) tree.expandRow(rows[i]);
      else tree.expandRow(rows[i]+1);
    }
  }

  public void expandAllRows()
  {
    for(int i=0; i<tree.getRowCount(); i++)
    {
      tree.expandRow(i);
    }
  }



  public void addMouseListener(MouseListener ml)
  {
    // Only the latest listener of each kind is stored and re-added after a rebuild.
    mouseListener = ml;
    tree.addMouseListener(ml);
  }
  public void addKeyListener(KeyListener kl)
  {
    keyListener = kl;
    tree.addKeyListener(kl);
  }
  public void addTreeSelectionListener(TreeSelectionListener tsl)
  {
    treeSelectionListener = tsl;
    tree.addTreeSelectionListener(tsl);
  }

}
