/*
 * Empty payload that carries only the inherited error descriptor and errors list.
 */
package com.brimeto.core.notificationObjects.bunny;

public class RecoverPasswordNotificationData extends BaseBunnyNotificationData {

}
