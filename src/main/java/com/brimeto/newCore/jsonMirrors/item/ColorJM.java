/*
 * Gson mirror of one color entry, holding its name and an rgb value as plain strings.
 */
package com.brimeto.newCore.jsonMirrors.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ColorJM {

    @SerializedName("color_name")
    @Expose
    public String colorName;
    @SerializedName("rgb")
    @Expose
    public String rgb;
}
