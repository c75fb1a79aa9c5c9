/*
 * Pairs a basket with a user's contact data in one holder.
 */
package com.brimeto.newCore.dataTransferObjects;

public class OneClickFragmentDTO {
    public BasketDTO basket;
    public ContactsDataDTO user;
}
