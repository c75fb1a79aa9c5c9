/*
 * Customer contact details taken from a basket or from a user descriptor. Both factories treat
 * empty strings as null. Both return null unless email, phone and at least one of name or surname
 * are present. getUserName joins name and surname for display.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.BasketUtils;
import com.brimeto.core.data.user.UserInfoDescriptor;

public class ContactsDataDTO {

    public String email;
    public String name;
    public String surname;
    public String phoneNormalized;
    public String userId;

    /**
     * Four-argument form leaves surname null.
     */
    public ContactsDataDTO(String email, String name, String phoneNormalized, String userId) {
        this(email, name, null, phoneNormalized, userId);
    }

    public ContactsDataDTO(String email, String name, String surname, String phoneNormalized, String userId) {
        this.email = email;
        this.name = name;
        this.surname = surname;
        this.phoneNormalized = phoneNormalized;
        this.userId = userId;
    }

    /**
     * The phone is normalized through BasketUtils. Any exception during the build is swallowed and
     * gives null, and so does a null basket. userId is passed through unchecked.
     */
    public static ContactsDataDTO buildFromBasketDTO(BasketDTO basket) {
        try {
            String email = basket.customerEmail != null && !basket.customerEmail.equals("") ? basket.customerEmail : null;
            String surname = basket.customerSurname != null && !basket.customerSurname.equals("") ? basket.customerSurname : null;
            String name = basket.customerName != null && !basket.customerName.equals("") ? basket.customerName : null;
            String phoneNormalized = basket.customerPhone != null && !basket.customerPhone.equals("") ? BasketUtils.normalizePhone(basket.customerPhone) : null;
            String userId = basket.customerUserId;

            if (email != null && phoneNormalized != null && (surname != null || name != null)) {
                return new ContactsDataDTO(email, name, surname, phoneNormalized, userId);
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Unlike the basket factory, the phone is kept as given rather than normalized, and a null
     * userInfo throws instead of returning null.
     */
    public static ContactsDataDTO buildFromUserDescriptor(UserInfoDescriptor userInfo) {
        String email = userInfo.email != null && !userInfo.email.equals("") ? userInfo.email : null;
        String surname = userInfo.surname != null && !userInfo.surname.equals("") ? userInfo.surname : null;
        String name = userInfo.name != null && !userInfo.name.equals("") ? userInfo.name : null;
        String mobilePhone = userInfo.mobilePhone != null && !userInfo.mobilePhone.equals("") ? userInfo.mobilePhone : null;
        String userId = userInfo.userId;

        if (email == null || mobilePhone == null || (surname == null && name == null)) {
            return null;
        }

        return new ContactsDataDTO(email, name, surname, mobilePhone, userId);
    }

    /**
     * Returns name and surname separated by one space, or just the one that is non-empty, or null
     * when both are empty. For example, name "N" and surname "S" give "N S", and name "N" with
     * surname null gives "N".
     */
    public String getUserName() {
        StringBuilder sb = new StringBuilder();
        if (name != null && !name.equals("")) {
            sb.append(name);
        }
        if (surname != null && !surname.equals("")) {
            if (!sb.toString().equals("")) {
                sb.append(" ");
            }
            sb.append(surname);
        }
        return sb.toString().equals("") ? null : sb.toString();
    }

}
