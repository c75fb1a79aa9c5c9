/*
 * Persists a feature group as an ORMLite row linked to its ItemDetail, with its features loaded
 * eagerly as child rows.
 */
package com.brimeto.core.data.item;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/** A titled group of an article's features. */
@DatabaseTable
public class FeatureGroup {

    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField(foreign = true)
    public ItemDetail detail;

    @SerializedName("group_name")
    @DatabaseField
    public String groupName;

    /**
     * In the JSON, the features arrive under the key group.
     */
    @SerializedName("group")
    @ForeignCollectionField(eager = true)
    public Collection<Feature> features;
}
