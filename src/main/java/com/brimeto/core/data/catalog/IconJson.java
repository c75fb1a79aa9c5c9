/*
 * Empty type returned by Category's icon deserializer; it holds no fields.
 */
package com.brimeto.core.data.catalog;

public class IconJson {
}
