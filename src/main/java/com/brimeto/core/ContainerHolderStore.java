/*
 * Static holder for one Tag Manager ContainerHolder shared across the app; the getter returns null
 * until the setter is called.
 */
package com.brimeto.core;

import com.google.android.gms.tagmanager.ContainerHolder;

public class ContainerHolderStore {

    private static ContainerHolder containerHolder;
    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }
    public static void setContainerHolder(ContainerHolder containerHolder) {
        ContainerHolderStore.containerHolder = containerHolder;
    }
}
