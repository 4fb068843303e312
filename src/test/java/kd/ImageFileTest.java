package kd;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * Image files and previews as the server and the image dialogs read them, and the group tree
 * that the choosers show.
 */
public class ImageFileTest
{
  @Test(timeout = 10000)
  public void emptyOrBrokenImageFilesGiveAnAnswer() throws Exception
  {
    File empty = File.createTempFile("empty", ".png");
    assertEquals(0, ImageFile.readBytes(empty.getPath()).length);
    assertNull(ImageFile.readBytes(empty.getPath() + ".missing"));
    assertArrayEquals(new byte[] {-1}, new ImageFile(64, 64).createPVFile(new byte[] {1, 2, 3}));
  }

  @Test
  public void groupTreeExpandsEveryRow()
  {
    GroupTree gt = new GroupTree();
    for (int i = 1; i <= 25; i++) {
      gt.addGroup(i, 0, "g" + i);
      gt.addGroup(100 + i, i, "c" + i);
    }
    for (int i = gt.tree.getRowCount() - 1; i > 0; i--) gt.tree.collapseRow(i);
    assertEquals(26, gt.tree.getRowCount());
    gt.expandAllRows();
    assertEquals(51, gt.tree.getRowCount());
  }
}
