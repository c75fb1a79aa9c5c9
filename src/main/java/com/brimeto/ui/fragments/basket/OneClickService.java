/*
 * Backs the one-click purchase flow. loadOneClickDto adds an item to the one-click basket while
 * fetching the user's info, and combines both results into one OneClickFragmentDTO. createBasket
 * first checks the name, e-mail and phone. If any check fails it returns an error stream whose
 * message holds every failure on its own line. Otherwise it fetches the basket, updates its
 * contacts, then applies the payment step, each stage flat-mapped onto the one before.
 */
package com.brimeto.ui.fragments.basket;

import com.brimeto.BasketUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataProviders.OneClickBasketDataProvider;
import com.brimeto.newCore.dataProviders.UserInfoDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.ContactsDataDTO;
import com.brimeto.newCore.dataTransferObjects.OneClickFragmentDTO;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;

public class OneClickService {

    @NonNull
    public Observable<OneClickFragmentDTO> loadOneClickDto(@NonNull ItemCard itemDto) {
        // zip pairs the first emission of each source and emits only once both have produced a
        // value; an error from either source ends the combined stream with that error.
        return Observable.zip(
                OneClickBasketDataProvider.getInstance().addItemToBasket(itemDto),
                UserInfoDataProvider.getInstance().getUserInfo(),
                new BiFunction<BasketDTO, UserInfoDescriptor, OneClickFragmentDTO>() {
                    @Override
                    public OneClickFragmentDTO apply(@NonNull BasketDTO basket, @NonNull UserInfoDescriptor userInfo) throws Exception {
                        OneClickFragmentDTO dto = new OneClickFragmentDTO();
                        dto.basket = basket;
                        dto.user = ContactsDataDTO.buildFromUserDescriptor(userInfo);
                        return dto;
                    }
                }
        );
    }

    public Observable<BasketDTO> createBasket(@NonNull String name, @NonNull String email, @NonNull String phone) {
        // Arguments are passed in validateFields' own order (email, name, phone), which differs
        // from this method's parameter order.
        String checkError = validateFields(email, name, phone);
        if (checkError != null) {
            // The combined validation text becomes the Throwable's message; no network call is
            // made in this branch.
            return Observable.error(new Throwable(checkError));
        } else {
            String userId = UserInfoDataProvider.getInstance().getUserId();
            return OneClickBasketDataProvider.getInstance().fetchBasket()
                    .flatMap(OneClickBasketDataProvider.getInstance().buildContactsUpdater(userId, email, name, phone))
                    .flatMap(OneClickBasketDataProvider.getInstance().buildPaymentFunction(false));
        }
    }

    private String validateFields(@NonNull String email, @NonNull String name, @NonNull String phone) {
        // Despite the annotations, nulls are turned into empty strings so they fall into the
        // "missing value" messages instead of throwing.
        if (email == null) {
            email = "";
        }
        if (name == null) {
            name = "";
        }
        if (phone == null) {
            phone = "";
        }

        // Each failed check appends its message, preceded by a newline when something is already
        // there; e.g. an empty name and phone "123" yield two lines.
        StringBuilder builder = new StringBuilder();

        if (name.isEmpty()) {
            if (!builder.toString().equals(""))
                builder.append("\n").toString();
            builder.append("Укажите свое имя");
        }

        // Any surrogate char (half of a pair, as used by emoji) or OTHER_SYMBOL character rejects
        // the name; break keeps the message from repeating for each bad character.
        for (int i = 0; i < name.length(); i++) {
            int type = Character.getType(name.charAt(i));
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                if (!builder.toString().equals(""))
                    builder.append("\n").toString();
                builder.append("Некорректные символы в строке");
                break;
            }
        }

        if (!BasketUtils.isValidEmail(email)) {
            if (!builder.toString().equals(""))
                builder.append("\n").toString();
            // An empty e-mail asks the user to enter one, while a non-empty invalid one reports a
            // bad format; the phone check below splits the same way.
            if (!email.equals(""))
                builder.append("Неверный формат e-mail");
            else
                builder.append("Укажите свой e-mail");
        }

        if (!BasketUtils.isCompleteNumber(phone)) {
            if (!builder.toString().equals(""))
                builder.append("\n").toString();
            if (!phone.equals(""))
                builder.append("Номер телефона должен содержать 10 цифр, без “7” или “8” в начале.");
            else
                builder.append("Укажите свой номер телефона");
        }

        // Null means every check passed; createBasket relies on this to choose the success branch.
        return builder.toString().equals("") ? null : builder.toString();
    }
}
