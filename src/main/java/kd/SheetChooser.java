/*
 * Shows the sheets of the group picked in the inherited group tree as a column of check boxes and
 * hands back the checked ones. A group with GID above zero rebuilds the column from
 * clientCore.getSheets, and a box whose SID is a key of the table given to the constructor is
 * disabled. actionOK collects the enabled, checked boxes into getSelectedSheets and hides the
 * dialog. actionCancel leaves that result null, so callers can tell a cancel from an empty choice.
 */
package kd;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class SheetChooser extends KBChooser
{

JPanel pnlSheets=new JPanel(null);
Hashtable loggedinSheets;

public SheetChooser(ClientPanel clientPanel,String[] groups,Hashtable alreadeyLoggedinSheets)
{
super(clientPanel,groups);

setTitle("シートを選ぶ");
lblMassage.setText("開きたいシートを選んで下さい。");
lblList.setText("シート名");

pnlSheets.setBackground(SystemColor.text);

jspList.setViewportView(pnlSheets);

loggedinSheets=alreadeyLoggedinSheets;
}

private SheetInfo[] selectedSheets=null;
public SheetInfo[] getSelectedSheets(){ return selectedSheets; }

public void actionGroupTreeClicked()
{
if(pnlSheets==null){ return; }

int GID=gTree.getSelectedGID();
if(GID<0){ return; }

String[] sheets=clientCore.getSheets(GID);

if(GID>0)
{
pnlSheets.removeAll();

if(sheets.length>0)
{
// The layout is null, so each box is placed by hand below the last one; y ends as the column's
// total height, which becomes the preferred height the scroll pane scrolls over.
int y=0;
int h=1;
for(int i=0;i<sheets.length;i++)
{
// Fields come in the order SID, name, width, height, gridWidth, fontSize; the GID comes from the
// tree, not from the string.
String[] ss=sheets[i].split(PS);
SheetInfo si=new SheetInfo(
	Integer.parseInt(ss[0]),
	GID,ss[1],
	Integer.parseInt(ss[2]),
	Integer.parseInt(ss[3]),
	Integer.parseInt(ss[4]),
	Integer.parseInt(ss[5])
	);
SheetCheckBox chb=new SheetCheckBox(si);
Dimension s=chb.getPreferredSize();
h=s.height;
chb.setBounds(0,y,s.width+16,h);
y+=h;
pnlSheets.add(chb);
}

// h holds the last box's height, so one scroll step moves by one row of that height.
JScrollBar jsb=jspList.getVerticalScrollBar();
jsb.setBlockIncrement(h);
jsb.setUnitIncrement(h);

pnlSheets.setPreferredSize(new Dimension(100,y));

jspList.validate();
}

}

repaint();
}

class SheetCheckBox extends JCheckBox
{
SheetInfo sheetInfo=null;
public SheetCheckBox(SheetInfo si)
{
	super(si.name,false);
	sheetInfo=si;
	setFont(fontItem);
	setBackground(SystemColor.text);
	if(loggedinSheets.get(Integer.toString(si.SID))!=null){ setEnabled(false); }
}
}

public void actionOK()
{
Vector v=new Vector();
for(int i=0;i<pnlSheets.getComponentCount();i++)
{
Component c=pnlSheets.getComponent(i);
if(c instanceof SheetCheckBox)
{if(c.isEnabled() && ((SheetCheckBox)c).isSelected())
 { v.add(((SheetCheckBox)c).sheetInfo);
 }
}
}

int n=v.size();
selectedSheets=new SheetInfo[n];
for(int i=0;i<n;i++){ selectedSheets[i]=(SheetInfo)v.get(i); }

setVisible(false);
}

public void actionCancel()
{
selectedSheets=null;
setVisible(false);
}
}
