/*
 * Holds one sheet's SID, GID, name and sizes, built either from separate values or from a
 * tab-separated line that sets GID to -1; toString returns the name, so components that render it
 * through toString show the name.
 */
package kd;

public class SheetInfo
{
int SID=-1;
int GID=-1;
int width=800;
int height=600;
int gridWidth=20;
int fontSize=20;
String name="untitled";
public SheetInfo(int SID,int GID,String name,int width,int height,int gridWidth,int fontSize)
{
setID(SID,GID);
setParam(name,width,height,gridWidth,fontSize);
}
public SheetInfo(String info)
{
String[] ss=info.split("\t");
setID(Integer.parseInt(ss[0]),-1);
setParam(ss[1],Integer.parseInt(ss[2]),Integer.parseInt(ss[3]),
	Integer.parseInt(ss[4]),Integer.parseInt(ss[5]));
}
public void setID(int SID,int GID)
{
this.SID=SID;
this.GID=GID;
}
public void setParam(String name,int width,int height,int gridWidth,int fontSize)
{
this.name=name;
this.width=width;
this.height=height;
this.gridWidth=gridWidth;
this.fontSize=fontSize;
}
public String toString(){ return name; }
}
