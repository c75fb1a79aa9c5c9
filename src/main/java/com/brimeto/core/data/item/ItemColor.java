package com.brimeto.core.data.item;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A colour of an article: its name and RGB value. */
public class ItemColor implements Serializable {

    @SerializedName("color_name")
    @JsonProperty("color_name")
    public String name;

    public String rgb;
}
