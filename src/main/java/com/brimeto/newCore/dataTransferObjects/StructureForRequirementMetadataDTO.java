/*
 * Pairs an article with its list of requirements, and Gson maps the JSON keys "requirements" and
 * "article" onto the fields.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.google.gson.annotations.SerializedName;
import com.brimeto.newCore.jsonMirrors.basket3.RequirementsJM;

import java.util.ArrayList;

public class StructureForRequirementMetadataDTO {
    @SerializedName("requirements")
    public ArrayList<RequirementsJM> requirementsArray;
    @SerializedName("article")
    public String article;
}
