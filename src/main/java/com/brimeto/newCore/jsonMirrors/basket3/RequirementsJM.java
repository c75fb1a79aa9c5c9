/*
 * Mirrors one requirement entry; the keys name and required feed fields with other names, and
 * required reads false when absent.
 */
package com.brimeto.newCore.jsonMirrors.basket3;

import com.google.gson.annotations.SerializedName;

public class RequirementsJM {

    @SerializedName("prefilled_type")
    public String prefilledType;

    @SerializedName("name")
    public String nameParameter;

    @SerializedName("required")
    public boolean requiredFilled;
}
