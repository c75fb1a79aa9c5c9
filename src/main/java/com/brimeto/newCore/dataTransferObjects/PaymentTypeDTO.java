/*
 * Describes one payment option through its title, code, annotation, promo data and bonus flag. It
 * also lists the known payment codes, each with its Russian display phrase.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.newCore.jsonMirrors.basket3.PaymentTypeOptionsJM;

public class PaymentTypeDTO {
    public String title;
    public String code;
    public String annotation;
    public PaymentTypeOptionsJM.PromoData promoData;
    public boolean isBonusesAvailable = false;

    /**
     * Several codes share one phrase; for example cod and cash both map to "наличными". The phrase
     * therefore cannot identify the code.
     */
    public enum PaymentCode {
        COD("cod", "наличными"),
        CASH("cash", "наличными"),
        DCOD("dcod", "банковской картой"),
        PAYMENT_BY_CARD("paymentbycard", "банковской картой"),
        FIN("fin", "в кредит"),
        GC("gc", "подарочной картой"),
        CRM("crm", "бонусами"),
        MASTERCARD("mastercard", "банковской картой (Mastercard)"),
        RAIFFEISEN_CREDIT_CARDS("raiffeisen_credit_cards", "Онлайн банковской картой"),
        SBERBANK_CREDIT_CARDS("sberbank_credit_cards", "Онлайн банковской картой"),
        ;

        final public String code;
        final public String annotation;

        PaymentCode(String code, String annotation) {
            this.code = code;
            this.annotation = annotation;
        }

        /**
         * Returns the wire code, not the phrase, so string concatenation gives values such as
         * paymentbycard.
         */
        @Override
        public String toString() {
            return this.code;
        }
    }
}
