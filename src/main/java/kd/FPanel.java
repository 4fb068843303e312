/*
 * A JPanel that reports a fixed set of insets, zero on every side unless set, so its layout
 * manager keeps those margins around the children.
 */
package kd;

import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class FPanel extends JPanel
{
  Insets insets = new Insets(0,0,0,0);

  public FPanel(){super();}
  public FPanel(LayoutManager lm)
  {
    super();
    setLayout(lm);
  }
  public FPanel(int top, int left, int bottom, int right)
  {
    super();
    setInsets(top,left,bottom,right);
  }
  public FPanel(int top, int left, int bottom, int right, LayoutManager lm)
  {
    super();
    setInsets(top,left,bottom,right);
    setLayout(lm);
  }
  public void setInsets(int top, int left, int bottom, int right)
    {insets = new Insets(top,left,bottom,right);}
  /**
   * Layout managers ask for getInsets when placing children, so the stored margins are used
   * instead of ones taken from a border.
   */
  public Insets getInsets(){return insets;}
}
