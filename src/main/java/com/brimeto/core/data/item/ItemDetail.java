/*
 * ORMLite row with an article's descriptive data. Item's second constructor fills it from a
 * CompiledItem's extras. Unlike the card, relation group and stock info, it carries no sale
 * location id.
 */
package com.brimeto.core.data.item;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/** Stored details of an article (description, gallery, features, colour variants, bonus), kept per article. */
@DatabaseTable
public class ItemDetail {

    /**
     * Primary key taken from the article number alone.
     */
    @DatabaseField(id = true)
    public int article;

    @DatabaseField
    public String description;

    @DatabaseField
    public int imageCount;

    @DatabaseField
    public float bonus;

    @DatabaseField
    public long downloadTime;

    @DatabaseField
    public String timestamp;

    /**
     * Stored as one serialized column, so single URLs cannot be queried.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> videoURLs;

    /**
     * maxEagerLevel 2 lets foreign collections nested inside each FeatureGroup load eagerly with
     * this row too.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2)
    public Collection<FeatureGroup> featureGroups;

    @ForeignCollectionField(eager = true)
    public Collection<ColorVariant> colorVariants;
}
