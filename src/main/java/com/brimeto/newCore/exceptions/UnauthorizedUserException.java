/*
 * Checked exception tied to the item card being bought, reporting an unauthorized or unconfirmed
 * user. The one-argument constructor supplies a default Russian message about signing in to buy a
 * digital good. The type is UNAUTHORIZED_USER unless the three-argument constructor sets another.
 * getMessage returns the stored message instead of the Throwable's own.
 */
package com.brimeto.newCore.exceptions;

import com.brimeto.core.data.item.ItemCard;

import io.reactivex.annotations.NonNull;

public class UnauthorizedUserException extends Exception {

    public enum UnauthorizedExceptionType {
        UNAUTHORIZED_USER,
        UNCONFIRMED_USER
    }

    private String message;
    private final ItemCard item;
    private UnauthorizedExceptionType exceptionType = UnauthorizedExceptionType.UNAUTHORIZED_USER;

    public UnauthorizedUserException(@NonNull ItemCard item) {
        this.message = "Чтобы приобрести цифровой товар необходимо авторизоваться.";
        this.item = item;
    }

    public UnauthorizedUserException(@NonNull ItemCard item, String message) {
        this.item = item;
        this.message = message;
    }

    public UnauthorizedUserException(@NonNull ItemCard item, @NonNull String message, @NonNull UnauthorizedExceptionType exceptionType) {
        this.item = item;
        this.message = message;
        this.exceptionType = exceptionType;
    }

    public ItemCard getItem() {
        return item;
    }

    public UnauthorizedExceptionType getExceptionType() {
        return exceptionType;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
