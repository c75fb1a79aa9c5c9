/*
 * Maps a response down to just its image URL, read through the nested "image" object.
 */
package com.brimeto.newCore.jsonMirrors.question;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FindBySlugJM {

  @SerializedName("image")
  @Expose
  public Image image;


  public class Image {
    @SerializedName("url")
    @Expose
    public String url;
  }
}
