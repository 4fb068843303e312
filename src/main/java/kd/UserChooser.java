/*
 * Login dialog. Picking a group in the inherited tree fills a single-selection list with that
 * group's users from clientCore.getUsers, and picking a user clears and focuses the password
 * field. Every user read is also kept in a table keyed by the UID string, across group changes.
 * Once the dialog hides, selectedUID holds the chosen UID. It holds WRONG when OK was pressed with
 * no user chosen, and CANCELED after cancel or closing the window.
 */
package kd;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.ListSelectionModel;

public class UserChooser extends KBChooser
{
JPasswordField txtPasswd=new JPasswordField("");

final static int WRONG=-10;
final static int CANCELED=-11;

private int selectedUID=CANCELED;
private int selectedGID=CANCELED;
private String selectedName="";

private Hashtable cahceUsers=new Hashtable();

JList list=new JList();

public UserChooser(ClientCore clientcore,String[] groups)
{
super(clientcore,groups);

setTitle("ログイン");
lblMassage.setText("ユーザを選び、パスワードを入力して下さい。");
JLabel lblPasswd=new JLabel("パスワード");
lblList.setText("ユーザ名");

txtPasswd.setEchoChar('*');

lblPasswd.setFont(fontCaption);
txtPasswd.setFont(fontItem);

JPanel pnlPasswd=new JPanel(new BorderLayout(8,8));
pnlPasswd.add(lblPasswd,BorderLayout.NORTH);
pnlPasswd.add(txtPasswd,BorderLayout.CENTER);
pnlList.add(pnlPasswd,BorderLayout.SOUTH);

jspList.getVerticalScrollBar().setFocusable(false);
jspList.getHorizontalScrollBar().setFocusable(false);

jspList.setViewportView(list);
list.setFont(jspList.getFont());
list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

list.addListSelectionListener(new UserListSelectionListener(this));
list.addKeyListener(new UserListKeyListener(this));
txtPasswd.addKeyListener(new UserPasswordKeyListener(this));
}

public int getSelectedUID(){ return selectedUID; }
public int getSelectedGID(){ return selectedGID; }
public String getSelectedName(){ return selectedName; }
public String getPassword(){ return new String(txtPasswd.getPassword()); }
public Hashtable getCacheUsers(){ return cahceUsers; }

public void actionGroupTreeClicked()
{
if(list==null || txtPasswd==null){ return; }

int GID=gTree.getSelectedGID();
if(GID<0){ return; }

String[] users=clientCore.getUsers(GID);

Vector v=new Vector();
// A GID of 0 leaves the list empty and selectedGID unchanged; only the password is cleared.
if(GID>0)
{
selectedGID=GID;
// A new group drops any earlier user choice, so OK reports WRONG until a user is picked.
selectedUID=CANCELED;
System.out.println("UserChooser.selectedGID="+selectedGID);
System.out.println("-------"+ users.length);
for(int i=0;i<users.length;i++)
{
// Fields are UID, name, password and an integer color; the "." sentinel keeps an empty trailing
// field from being dropped by split.
String[] ss=(users[i]+PS+".").split(PS);
System.out.println("UID="+ss[0]+", name="+ss[1]);
User u=new User(Integer.parseInt(ss[0]),GID,ss[1],ss[2],Integer.parseInt(ss[3]));
cahceUsers.put(Integer.toString(u.UID),u);
v.add(u);
}
}

list.setListData(v);

txtPasswd.setText("");
}

public void actionListClicked()
{
User u=(User)list.getSelectedValue();
// Nothing is chosen while the list has no selection.
if(u==null){ return; }
selectedUID=u.UID;
selectedName=u.name;
txtPasswd.setText("");
txtPasswd.requestFocus();
System.out.println("["+selectedUID+"] "+selectedName);
}

public void actionOK()
{
if(selectedUID==CANCELED){ selectedUID=WRONG; }
setVisible(false);
}

public void actionCancel()
{
selectedUID=CANCELED;
setVisible(false);
}

public void actionWindowClose(){ actionCancel(); }

}
