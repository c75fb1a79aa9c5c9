/*
 * Pairs one article string with the list of requirements the JSON reply gives for it.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ArticlesRequirementJM {

    @SerializedName("article")
    public String article;

    @SerializedName("requirements")
    public ArrayList<RequirementsJM> requirements;

}
