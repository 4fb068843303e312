/*
 * Growable list of strings whose backing array gets longer by a fixed increment whenever add finds
 * it full. size counts the added entries, and copy, copyAndClear and getArray copy just those
 * entries.
 */
package kd;

public class StringDynamicArray
{
int index=0;
int increment=10;
String[] array;

public StringDynamicArray()
{
array=new String[increment];
}
public StringDynamicArray(int capacityIncrement)
{
increment=(capacityIncrement>0)?capacityIncrement:10;
array=new String[increment];
}
public void add(String s)
{
// With an increment of 10, the eleventh add grows the array from 10 to 20 slots.
if(index>=array.length)
{String[] old=array.clone();
array=new String[index+increment];
System.arraycopy(old,0,array,0,old.length);}
array[index++]=s;
}
public void set(int i,String s){ array[i]=s; }
public String get(int i){ return array[i]; }
public void clear(){ index=0; }
public StringDynamicArray copy()
{
int i=index;
StringDynamicArray c=new StringDynamicArray(i);
System.arraycopy(array,0,c.array,0,i);
c.index=i;
return c;
}
public StringDynamicArray copyAndClear()
{
int i=index;
StringDynamicArray c=new StringDynamicArray(i);
System.arraycopy(array,0,c.array,0,i);
c.index=i;
index=0;
return c;
}
public int size()
{ return index; }
public String[] getArray()
{
String[] ret=new String[index];
System.arraycopy(array,0,ret,0,index);
return ret;
}
}
