/*
 * Holds one address string, the current address; it has no logic.
 */
package com.brimeto.newCore.dataTransferObjects;

public class AddressFragmentDTO {

    public String currentAddress;

}
