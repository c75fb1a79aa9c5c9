package com.brimeto.newCore.jsonMirrors.item;

/**
 * Declares no fields, so Gson drops the contents of the labels object.
 */
public class LabelsJM {
}
