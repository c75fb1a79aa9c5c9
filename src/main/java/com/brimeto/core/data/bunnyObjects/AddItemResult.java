package com.brimeto.core.data.bunnyObjects;

/** Result of adding an article to a basket. */
public class AddItemResult {
    public int article;
}
