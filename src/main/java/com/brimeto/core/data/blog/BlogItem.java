/*
 * Blog article that Gson reads from JSON and ORMLite stores. Only the fields marked DatabaseField
 * become columns, so parentId and both category lists exist only in memory.
 */
package com.brimeto.core.data.blog;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable
public class BlogItem  {
    
	/**
	 * A non-static inner class, so every Category instance is bound to an enclosing BlogItem.
	 */
	public class Category {
    	
    	public String id;
    	public String name;
    	
    }
	
	@DatabaseField(id = true)
    public String id;
	
	@SerializedName("parent_id")
	public String parentId;
	
	@DatabaseField
	@SerializedName("title_image")
    public String imageURL;
    
    @DatabaseField
    @SerializedName("published_at")
    public long dateOfPublished;
    
    @DatabaseField
    public String title;
    
    @DatabaseField
    @SerializedName("description")
    public String content;
    
    @DatabaseField
    public String link;
    
    /**
     * categories holds bare id and name pairs, while blogCategories holds full BlogCategoryTable
     * rows; neither list is saved with the article row.
     */
    public ArrayList<Category> categories;
    
    public ArrayList<BlogCategoryTable> blogCategories;
}
