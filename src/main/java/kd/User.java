/*
 * Account record holding UID, GID, name, password, color and an authorship level, read from or
 * written to a tab-separated line. Two users are equal when their class, UID and GID match.
 * hashCode is built from the same two IDs, so hashed tables agree with equals.
 */
package kd;

import java.awt.Color;

public class User
{
	 int UID=-1;
	 int GID=-1;
	 String name="名無し";
	 String password="";
Color color=Color.white;
public static final int AS_ReadWrite=1;//シートへの返送可能
public static final int AS_ReadOnly=2;//シートへの返送不可
int authorship=AS_ReadOnly;
public static final int AL_None=0;
public static final int AL_OK=1;
String PS="\t";
public User(int UID,int GID,String name,String password,Color color)
{
System.out.println(
	" > User 1a("+UID+","+GID+","+name+",****,"+color+")");
this.UID=UID;
this.GID=GID;
this.name=name;
this.password=password;
this.color=color;
System.out.println(
	" > User 1b("+UID+","+GID+","+name+",****,"+color+")");
}
public User(int UID,int GID,String name,String password,int color)
{
this(UID,GID,name,password,new Color(color));
System.out.println(
	" > User 2b("+UID+","+GID+","+name+",****,"+color+")");
}
public User(int UID,int GID,String name,String password)
{
this(UID,GID,name,password,Color.white);
}
public User(String info)
{
// The extra "." field stops split from dropping trailing empty fields, so an empty trailing
// password still lands in ss[3]. ss.length above 5 means a color field was present; otherwise
// color stays white.
String[] ss=(info+PS+".").split(PS);
UID=Integer.parseInt(ss[0]);
GID=Integer.parseInt(ss[1]);
name=ss[2];
password=ss[3];
if(ss.length>5){ color=new Color(Integer.parseInt(ss[4])); }
}
public User(){ UID=-1; GID=-1; name="..."; password=""; color=Color.white; }
public void setAuthorship(int as){ authorship=as; }
public int getAuthorship(){ return authorship; }
/**
 * getRGB includes the alpha bits, which the Color(int) constructor drops when the line is read
 * back.
 */
public String toInfoString(){ return UID+PS+GID+PS+name+PS+password+PS+color.getRGB(); }
public String toString(){ return name; }
public boolean identify(String password)
{
if(password.equals(this.password)){ return true; }else{ return false; }
}
public Integer getKey(){ return new Integer(UID); }
public int hashCode(){ return new String(UID+":"+GID).hashCode(); }
public boolean equals(Object object)
{
if(object.getClass().equals(this.getClass()))
{
User user=(User)object;
if(user.UID==UID && user.GID==GID){return true;}
else{return false;}
}
else{return false; }
}
}
