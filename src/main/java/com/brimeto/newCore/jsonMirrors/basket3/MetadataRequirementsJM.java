/*
 * Wraps the articles list, one ArticlesRequirementJM per article with its requirements.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MetadataRequirementsJM {

    @SerializedName("articles")
    public ArrayList<ArticlesRequirementJM> articlesRequirements;

}
