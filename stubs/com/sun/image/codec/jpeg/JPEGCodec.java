/*
 * Stand-in for the JPEG codec that old JDKs shipped as com.sun.image.codec.jpeg and that no
 * registry serves. Only the members that ImageFile and FNSFrame call are here; the encoding is
 * done by javax.imageio at the quality given.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {
  public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
    return new JPEGImageEncoder(dest);
  }
}
