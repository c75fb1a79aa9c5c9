/*
 * Checked exception whose fixed Russian message depends on the constructor flag. When the flag is
 * true, it asks for an installation address in the long order form or for the services to be
 * removed. When it is false, it says orders with services cannot be placed now and asks for their
 * removal.
 */
package com.brimeto.newCore.exceptions;

public class ServiceAddressRequiredException extends Exception {

    private final boolean basketHasServices;

    public ServiceAddressRequiredException(boolean basketHasServices) {
        this.basketHasServices = basketHasServices;
    }

    @Override
    public String getMessage() {
        return basketHasServices
                ? "В Вашей корзине есть сервисы. Для оформления заказа, укажите адрес установки в длинной форме заказа или удалите сервисы из корзины - с Вами свяжется наш менеджер для уточнения деталей заказа"
                : "В Вашей корзине есть сервисы. К сожалению, в данный момент мы не можем оформить заказ с сервисами. Для оформления заказа, удалите сервисы из корзины - с Вами свяжется наш менеджер для уточнения деталей заказа";
    }
}
