/*
 * Stand-in (see JPEGCodec): writes a BufferedImage as JPEG through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder {
  private final OutputStream dest;
  private JPEGEncodeParam param = new JPEGEncodeParam();

  JPEGImageEncoder(OutputStream dest) {
    this.dest = dest;
  }

  /**
   * The image argument is ignored in this stub, unlike the real encoder, which derives the default
   * parameters from the image; here only a quality value is held.
   */
  public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
    return new JPEGEncodeParam();
  }

  public void setJPEGEncodeParam(JPEGEncodeParam param) {
    this.param = param;
  }

  public void encode(BufferedImage bi) throws IOException {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam wp = writer.getDefaultWriteParam();
    wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    wp.setCompressionQuality(param.quality);
    ImageOutputStream ios = ImageIO.createImageOutputStream(dest);
    try {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(bi, null, null), wp);
    } finally {
      writer.dispose();
      ios.close();
    }
  }
}
