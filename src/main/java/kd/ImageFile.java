/*
 * Makes JPEG preview bytes from image data, a file name or an ImageIcon. The image is shrunk,
 * keeping its aspect ratio, to fit within maxWidth by maxHeight and encoded at quality 0.6 with
 * the com.sun JPEG codec. It also offers helpers to test a file's extension and to read or write
 * whole files as bytes. A single byte -1 marks a failed preview.
 */
package kd;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ImageFile
{
  /**
   * Default bounds for a preview are 320 by 240; smaller images are not enlarged.
   */
  int maxWidth = 320;
  int maxHeight = 240;


  public ImageFile(){}

  public ImageFile(int maxWidth, int maxHeight)
  {
    setMaxSize(maxWidth, maxHeight);
  }

  public void setMaxSize(int maxWidth, int maxHeight)
  {
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
  }

  public static boolean isImageFile(String fileName)
  {
    String ext = getExtention(fileName);
    System.out.println("[isImageFile]");
    System.out.println("fileName=" + fileName);
    System.out.println("ext=" + ext);
    // The extension is lower-cased first, so "JPG" also matches.
    return ext != null
        && (ext.equals("jpeg")
        || ext.equals("jpg")
        || ext.equals("gif")
        || ext.equals("png"));
  }
  public static String getExtention(String fileName)
  {
    int li = fileName.lastIndexOf(".");
    System.out.println("length=" + fileName.length());
    System.out.println("li=" + li);
    // Example: "photo.JPG" gives li 5 and returns "jpg"; "a." and "" return null; a name with no
    // dot has li -1 and returns the whole name lower-cased.
    if(li<fileName.length()-1) return fileName.substring(li+1).toLowerCase();
    else return null;
  }


  public byte[] createPVFile(byte[] imgData)
  {
    System.out.println("ImageFile.createPVFile(byte[])");
    System.out.println("   pre ImageIcon");
    ImageIcon icon = new ImageIcon(imgData);
    System.out.println("   post ImageIcon");
    return createPVFile(icon);
  }

  public byte[] createPVFile(String fileName)
  {
    return createPVFile(new ImageIcon(fileName));
  }

  public byte[] createPVFile(ImageIcon icon)
  {
    System.out.println("ImageFile.createPVFile() "+maxWidth+","+maxHeight);
    Image image = icon.getImage();
    // A throwaway component serves as the observer required by the size and drawing calls.
    ImageObserver observer = new JLabel();

    // 画像のサイズを読み取る
    float iw = image.getWidth(observer);  // 縮小前の画像の幅
    float ih = image.getHeight(observer); // 縮小前の画像の高さ
    // A file that is no image gives -1: the result is the same single byte -1 as an encoding failure.
    if(iw < 1 || ih < 1) return new byte[]{(byte)(-1)};

    // Example with 320x240 bounds: 600x1200 becomes 320x640 here, then 120x240 below; 1024x768
    // becomes 320x240 in one step.
    if(iw > maxWidth)   // iwがmaxWidthより大きいとき
    {
      ih = ih / iw * maxWidth;  // iwをmaxWidthにしたときのihを計算
      iw = maxWidth;            // iwをmaxWidthに変更
    }
    if(ih > maxHeight)  // ihがmaxHeightより大きい場合
    {
      iw = iw / ih * maxHeight;  // ihをmaxHeightにしたときのiwを計算
      ih = maxHeight;            // ihをmaxHeightに変更
    }

    // BufferedImageに書き込み
    BufferedImage bi = new BufferedImage(
        (int)iw,
        (int)ih,
        BufferedImage.TYPE_INT_RGB);
    Graphics big = bi.getGraphics();
    big.setColor(Color.white);
    // The white fill covers the whole bitmap, so transparent GIF or PNG pixels come out white.
    big.fillRect(0,0,maxWidth,maxHeight);
    big.drawImage(image, 0, 0,(int)iw,(int)ih, observer);

    byte[] outData;
    try
    {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
      JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
      // The second argument false means baseline JPEG is not forced.
      param.setQuality(0.6f,false);  // jpegの品質(圧縮率)を決める(0.0 ～ 1.0)
      encoder.setJPEGEncodeParam(param);
      encoder.encode(bi);
      outData = os.toByteArray();
    }
    catch(Exception ex)
    {
      // A one-byte array holding -1 is the failure marker, the same value returned for a
      // non-image.
      outData = new byte[]{(byte)(-1)};
      ex.printStackTrace();
    }

    big.dispose();
    return outData;
  }


  public static void writeBytes(String fileName, byte[] bytes)
  {
    // try-with-resources closes the stream; errors are only printed, not passed to the caller.
    try(FileOutputStream os = new FileOutputStream(fileName))
    {
      os.write(bytes);
    }
    catch(Exception ioe)
    {
      ioe.printStackTrace();
    }
  }

  public static byte[] readBytes(String imageFileName)
  {
    File inFile = new File(imageFileName);
    // A file can exist with length 0 before it has been written, so this waits up to 100 times 10
    // ms for content.
    if(inFile.exists())
    {
      // ファイルが作成できてもファイルサイズが0の場合があるので、
      // その時はファイルサイズが１以上になるまで待つ（最大1秒）
      for(int i = 0; inFile.length() == 0 && i < 100; i++)
        try { Thread.sleep(10); } catch(InterruptedException e) {}
    }

    // ファイルの準備
    int size = (int)inFile.length();
    // The array is sized from the file length read after the wait.
    byte bytes[] = new byte[size];

    try(FileInputStream is = new FileInputStream(imageFileName))
    {
      is.read(bytes);
    }
    catch(Exception ioe)
    {
      ioe.printStackTrace();
      // null signals that the file could not be opened or read.
      bytes = null;
    }
    return bytes;
  }
}
