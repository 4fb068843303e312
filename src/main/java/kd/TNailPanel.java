/*
 * Side panel that stacks sheet thumbnails (TNail) below a strip with a connection indicator and an
 * open-sheet button, and above a UsersInfo panel that it hands to the client. The tnails vector
 * and the children of pnlTNails are kept in the same order; index 0 is the top thumbnail, drawn at
 * y 0. relocateTNails lays out the others and also reruns on every resize. toTop moves a thumbnail
 * to index 0 and slides it up on a separate thread, and toWait blocks further moves until the
 * slide ends.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import kd.balloonhelp.BHButton;

public class TNailPanel extends JPanel
{

ClientPanel client;
JLayeredPane pane;

JPanel pnlTNails=new JPanel();
JPanel info=new JPanel();
JScrollPane jsp=new JScrollPane(pnlTNails);
Vector tnails=new Vector();
JLabel connectionIndicator=new JLabel("");
ToolButton btnSelectSheet=new ToolButton(this,"image/btnNewSheet.gif","シートを開く");

public TNailPanel(ClientPanel client,JLayeredPane pane)
{
this.client=client;
this.pane=pane;

int btnSelectSheetWidth=32;

pnlTNails.setLayout(null);
pnlTNails.addComponentListener(new TNailPanelResizeListener(this));
pnlTNails.setBackground(Color.darkGray);

info.setPreferredSize(new Dimension(80,26));
info.setLayout(new BorderLayout());
connectionIndicator.setOpaque(true);
connectionIndicator.setBorder(BorderFactory.createLineBorder(Color.darkGray));
info.add(connectionIndicator,BorderLayout.CENTER);

btnSelectSheet.setFocusPainted(false);
btnSelectSheet.setPreferredSize(new Dimension(btnSelectSheetWidth,26));
info.add(btnSelectSheet,BorderLayout.WEST);

UsersInfo ui=new UsersInfo();
ui.setPreferredSize(new Dimension(80,80));

setLayout(new BorderLayout());
add(jsp,BorderLayout.CENTER);
add(info,BorderLayout.NORTH);
add(ui,BorderLayout.SOUTH);

client.setUsersInfo(ui);

Insets fi=getInsets();
Insets si=jsp.getBorder().getBorderInsets(jsp);

// The width fits one thumbnail of TNail.TNailWidth plus the border insets of the panel and the
// scroll pane; the height starts at 0.
setBounds(0,0,fi.left+fi.right+si.left+si.right+TNail.TNailWidth,0);

validate();

setPreferredSize(getSize());
setMinimumSize(new Dimension(btnSelectSheetWidth,80));
}

Color[] colorConnected=new Color[]{
	new Color(34,178,34),
	new Color(34,160,34)
	};
Color colorDisconnected=new Color(178,34,34);
private int colorIndex=0;

public void setConnectionIndicator(boolean state)
{
// colorIndex flips between 0 and 1 on each connected call, so repeated true calls alternate the
// two greens; false shows red.
connectionIndicator.setBackground(
	state?colorConnected[colorIndex=++colorIndex%2]:colorDisconnected);
}

void buttonAction(ActionEvent e)
{ client.selectSheets(); }

static class ToolButton extends BHButton
{
final TNailPanel panel;
public ToolButton(TNailPanel panel,String image,String toolTipText)
{
super(toolTipText);
this.panel=panel;
setIcon(KDUtil.createIcon(image));
setPreferredSize(new Dimension(48,32));
addActionListener(new TNailToolButtonListener(this));
}

}

public void addTNail(TNail tnail)
{
pnlTNails.add(tnail);
tnails.add(tnail);
}

public void addTNail(TNail tnail,int index)
{
pnlTNails.add(tnail,index);
tnails.add(index,tnail);
}

public void removeTNail(int SID)
{
TNail tn=null;
int index=-1;
for(int i=0;i<tnails.size();i++)
{tn=(TNail)tnails.get(i);
 if(tn.SID==SID){index=i;break;}
}
if(index>-1)
{
pnlTNails.remove(tn);
tnails.remove(tn);
relocateTNails();
}
}

public Vector getTNails(){ return tnails; }

public void setScale()
{
TNail.TNailWidth=getWidth();
int n=tnails.size();
for(int i=0;i<n;i++){  ((TNail)tnails.get(i)).setScale(); }
relocateTNails();
}

public void relocateTNails()
{
if(tnails.size()>0)
{
relocate2ndLaterTNails();
((TNail)tnails.get(0)).setLocation(0,0);
}
repaint();
}

void relocate2ndLaterTNails()
{
int n=tnails.size();
if(n>1)
{
int ph=pnlTNails.getHeight();
int tnsh=0;
for(int i=0;i<n;i++){ tnsh+=((TNail)tnails.get(i)).getHeight(); }
if(ph>tnsh)
{
int tiy=0;
for(int i=1;i<n;i++)
{
// Each thumbnail starts one pixel above the previous one's bottom, so adjacent borders overlap.
tiy+=((TNail)tnails.get(i-1)).getHeight()-1;
TNail tn=(TNail)tnails.get(i);
tn.setLocation(0,tiy);
tn.setVisible(true);
}
}
else
{
// Not enough height: spread the remaining thumbnails so they overlap
int y=getTop().getHeight();
// Example: a panel 300 high, a top thumbnail 100 high and five thumbnails give dy 50. Thumbnails
// 120 high then get y 150, 200, 250 and 300 and are placed at y minus their height, so the last
// one's bottom meets the panel's bottom.
int dy=(ph-y)/(n-1);
for(int i=1;i<n;i++)
{
TNail tn=(TNail)tnails.get(i);
int tih=tn.getHeight();

// A thumbnail no taller than dy is not squeezed; it starts one pixel above the previous bottom, as
// in the stacked layout.
if(tih<=dy)
{
y+=tih-1;
}
else
{
y+=dy;
}
tn.setLocation(0,y-tih);
}//~end of for
}//~end of if(ph>tnsh)
}//~end of if(n>1)
}

public void toTop(TNail tn)
{
if(!toWait)
{
// Both lists are reordered so they stay in step; the child at index 0 of pnlTNails is painted over
// the others.
tnails.remove(tn);
tnails.add(0,tn);
pnlTNails.remove(tn);
pnlTNails.add(tn,0);
toWait=true;
new ToTopAnimation(this).start();
}
}

public TNail getTop(){ return (TNail)tnails.get(0); }

/**
 * Written by the animation thread and read by toTop, hence volatile.
 */
volatile boolean toWait=false;

static class ToTopAnimation extends Thread
{
private final TNailPanel panel;
public ToTopAnimation(TNailPanel panel){ this.panel=panel; }

public void run()
{
panel.toWait=true;

if(panel.tnails.size()>0)
{
TNail top=panel.getTop();
int y2=top.getY();
// Slides the top thumbnail up 32 pixels per step, for example from y 100 through 68, 36 and 4,
// then pins it at 0 before the others are laid out again.
int tdy=32;
while(y2>0)
{try{ Thread.sleep(1); }catch(InterruptedException e){}
top.setLocation(0,y2);
Thread.yield();
y2-=tdy;
}
top.setLocation(0,0);
panel.relocate2ndLaterTNails();
}

panel.toWait=false;
}
}
}
