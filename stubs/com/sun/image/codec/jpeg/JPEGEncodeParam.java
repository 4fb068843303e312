/*
 * Stand-in (see JPEGCodec): holds the quality that JPEGImageEncoder writes with.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
  float quality = 0.75f;

  public void setQuality(float quality, boolean forceBaseline) {
    this.quality = quality;
  }
}
