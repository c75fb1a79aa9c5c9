/*
 * Turns an error object from a server response into a list of ErrorDescriptor values for the
 * operation subclasses. parseErrors walks every key/value pair, builds a descriptor from the
 * value's text and overrides the code for three basket keys. If building any descriptor throws, it
 * drops its partial result and falls back to parseDefaultErrors, which looks up a fixed table of
 * keys instead. The protected errors list is where a subclass keeps a result between calls; both
 * parsers build and return new lists and leave that field alone.
 */
package com.brimeto.core.downloading.downloadOperations.base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.downloading.downloadOperations.BaseDownloadOperation;

import java.util.ArrayList;
import java.util.Map;

public class ErrorParsingOperation extends BaseDownloadOperation
{
    /**
     * Starts as an empty list, so a failure reported before any parse still carries a non-null
     * list.
     */
    protected ArrayList<ErrorDescriptor> errors = new ArrayList<ErrorDescriptor>();

    /**
     * The argument must not be null: the entry set is read before the try, so a null object throws
     * NullPointerException to the caller. An empty object yields an empty list, and n keys give n
     * descriptors.
     */
    protected ArrayList<ErrorDescriptor> parseErrors(JsonObject jsonObjectWithErrors)
    {
        ArrayList<ErrorDescriptor> errors = new ArrayList<>();

        if(jsonObjectWithErrors.entrySet() != null)
        {
            try
            {
                // Gson keeps members in the order they were parsed, so descriptors follow the
                // response's key order.
                for (Map.Entry<String, JsonElement> entry : jsonObjectWithErrors.entrySet())
                {
                    // The value is printed as JSON and every double quote removed. For example,
                    // "Item unavailable" becomes Item unavailable, an array ["a","b"] becomes
                    // [a,b], and a JSON null value becomes the text null.
                    ErrorDescriptor errorDescriptor = new ErrorDescriptor(entry.getValue().toString().replace("\"", ""));

                    // Keys must match exactly. This path gives basket3.finish.unprocessable_entity
                    // code 72, as parseDefaultErrors does.
                    if("basket3.increment.unprocessable_entity.need_auth".equals(entry.getKey()))
                    {
                        // Overrides the code after construction; the rest of the descriptor is the
                        // one built from the value.
                        errorDescriptor.errorCode = 68;
                    }

                    // These are separate ifs, but the three keys differ, so at most one matches an
                    // entry; every other key keeps whatever code the string constructor set.
                    if("basket3.increment.unprocessable_entity.too_much_qty_in_basket".equals(entry.getKey()))
                    {
                        errorDescriptor.errorCode = 69;
                    }
                    if("basket3.finish.unprocessable_entity".equals(entry.getKey()))
                    {
                        errorDescriptor.errorCode = 72;
                    }

                    // Added whether or not a code was overridden, so unknown keys still reach the
                    // result.
                    errors.add(errorDescriptor);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // A throw on any entry discards the descriptors already built and reparses the
                // whole object by the key table, so the result never mixes both methods; keys the
                // table lacks then add nothing.
                errors = parseDefaultErrors(jsonObjectWithErrors);
            }
        }
        else
        {
            errors = parseDefaultErrors(jsonObjectWithErrors);
        }

        return errors;
    }

    /**
     * Maps known error keys to fixed codes. Only the presence of a key matters; its value is
     * ignored, except for basket3.finish.unprocessable_entity. Order follows these checks, not
     * the response, and unknown keys add nothing. An object with no known key yields an empty
     * list. Codes 10, 65 and 67 are each shared by several keys, so one response can yield
     * duplicate codes.
     */
    protected ArrayList<ErrorDescriptor> parseDefaultErrors(JsonObject jsonObjectWithErrors)
    {
        ArrayList<ErrorDescriptor> errors = new ArrayList<>();

        // JsonObject.get returns null only for an absent key. A key whose value is JSON null comes
        // back as JsonNull, so {"user.register.not_specified_email": null} still adds code 8.
        if (jsonObjectWithErrors.get("user.register.not_specified_email") != null)
        {
            errors.add(new ErrorDescriptor(8));
        }

        if (jsonObjectWithErrors.get("user.register.not_specified_password") != null)
        {
            errors.add(new ErrorDescriptor(9));
        }

        if (jsonObjectWithErrors.get("user.register.user_already_exists") != null)
        {
            errors.add(new ErrorDescriptor(10));
        }

        if (jsonObjectWithErrors.get("multiplexer.timeout") != null)
        {
            errors.add(new ErrorDescriptor(11));
        }

        if (jsonObjectWithErrors.get("user.find_by_id.user_not_found") != null)
        {
            errors.add(new ErrorDescriptor(12));
        }

        if (jsonObjectWithErrors.get("user.register.not_specified_name") != null)
        {
            errors.add(new ErrorDescriptor(13));
        }

        if (jsonObjectWithErrors.get("user.register.not_specified_surname") != null)
        {
            errors.add(new ErrorDescriptor(14));
        }

        if (jsonObjectWithErrors.get("user.register.not_specified_mobile_phone") != null)
        {
            errors.add(new ErrorDescriptor(15));
        }

        if (jsonObjectWithErrors.get("user.find_by_email_and_password.user_not_found") != null)
        {
            errors.add(new ErrorDescriptor(16));
        }

        // The generic exception key maps to code 4, the code the download operations here also set
        // when handling a response throws. It lands after code 16 in the list, following the check
        // order.
        if (jsonObjectWithErrors.get("exception") != null)
        {
            errors.add(new ErrorDescriptor(4));
        }

        if (jsonObjectWithErrors.get("user_channel.basket_state_machine.cant_add_item") != null)
        {
            errors.add(new ErrorDescriptor(24));
        }

        if (jsonObjectWithErrors.get("user.remind_password.user_not_found") != null)
        {
            errors.add(new ErrorDescriptor(25));
        }

        if (jsonObjectWithErrors.get("user.find_by_email_and_password.wrong_password") != null)
        {
            errors.add(new ErrorDescriptor(26));
        }

        if (jsonObjectWithErrors.get("crm.add_card.add_card_error") != null)
        {
            errors.add(new ErrorDescriptor(28));
        }

        if (jsonObjectWithErrors.get("crm.send_auth_code.sending_error") != null)
        {
            errors.add(new ErrorDescriptor(29));
        }

        if (jsonObjectWithErrors.get("crm.check_auth_code.auth_code_expired") != null)
        {
            errors.add(new ErrorDescriptor(30));
        }

        if (jsonObjectWithErrors.get("crm.check_auth_code.auth_code_not_valid") != null)
        {
            errors.add(new ErrorDescriptor(31));
        }

        if (jsonObjectWithErrors.get("user.attach_order_to_user.not_found") != null)
        {
            errors.add(new ErrorDescriptor(32));
        }

        if (jsonObjectWithErrors.get("user.attach_order_to_user.invalid_date") != null)
        {
            errors.add(new ErrorDescriptor(33));
        }

        if (jsonObjectWithErrors.get("basket3.set_coupon_code.not_found") != null)
        {
            errors.add(new ErrorDescriptor(34));
        }

        if (jsonObjectWithErrors.get("user.attach_order_to_user.order_already_attached") != null)
        {
            errors.add(new ErrorDescriptor(35));
        }

        if (jsonObjectWithErrors.get("basket3.get_delivery_offers.not_found") != null)
        {
            errors.add(new ErrorDescriptor(36));
        }

        if (jsonObjectWithErrors.get("basket3.get_delivery_offers.precondition_failed") != null)
        {
            errors.add(new ErrorDescriptor(37));
        }

        if (jsonObjectWithErrors.get("basket3.set_delivery_address.unprocessable_entity") != null)
        {
            errors.add(new ErrorDescriptor(38));
        }

        if (jsonObjectWithErrors.get("captcha_required") != null)
        {
            errors.add(new ErrorDescriptor(39));
        }

        if (jsonObjectWithErrors.get("order.status.invalid_date") != null)
        {
            errors.add(new ErrorDescriptor(40));
        }

        // Exact key only: the need_auth and too_much_qty_in_basket variants, which parseErrors
        // maps to 68 and 69, do not match here and add nothing.
        if (jsonObjectWithErrors.get("basket3.increment.unprocessable_entity") != null)
        {
            errors.add(new ErrorDescriptor(41));
        }

        if (jsonObjectWithErrors.get("basket3.set_service_address.unprocessable_entity") != null)
        {
            errors.add(new ErrorDescriptor(42));
        }

        if (jsonObjectWithErrors.get("user.find_by_email_and_password.email_is_not_confirmed") != null)
        {
            errors.add(new ErrorDescriptor(43));
        }

        if (jsonObjectWithErrors.get("crm.lottery.max_tries_exceeded") != null)
        {
            errors.add(new ErrorDescriptor(44));
        }

        if (jsonObjectWithErrors.get("user.mobile_phone.send_confirmation.mobile_phone_not_defined") != null)
        {
            errors.add(new ErrorDescriptor(45));
        }

        if (jsonObjectWithErrors.get("user.mobile_phone.send_confirmation.sending_error") != null)
        {
            errors.add(new ErrorDescriptor(46));
        }

        if (jsonObjectWithErrors.get("user.mobile_phone.confirm.auth_code_not_valid") != null)
        {
            errors.add(new ErrorDescriptor(47));
        }

        if (jsonObjectWithErrors.get("user.send_confirmation.user_not_found") != null)
        {
            errors.add(new ErrorDescriptor(48));
        }

        if (jsonObjectWithErrors.get("user.send_confirmation.not_specified_email") != null)
        {
            errors.add(new ErrorDescriptor(49));
        }

        if (jsonObjectWithErrors.get("user.send_confirmation.not_specified_url") != null)
        {
            errors.add(new ErrorDescriptor(50));
        }

        if (jsonObjectWithErrors.get("user.send_confirmation.not_specified_token") != null)
        {
            errors.add(new ErrorDescriptor(51));
        }

        // Most crm register keys get their own codes between 52 and 64. The exceptions are the
        // already-exists key, which reuses 10, and the not-confirmed and phone-format keys further
        // down, which share 65 and 67 with the plain register flow.
        if (jsonObjectWithErrors.get("user.crm.register.not_specified_parameters") != null)
        {
            errors.add(new ErrorDescriptor(52));
        }

        if (jsonObjectWithErrors.get("user.crm.register.not_specified_card_number") != null)
        {
            errors.add(new ErrorDescriptor(53));
        }

        if (jsonObjectWithErrors.get("user.crm.register.not_specified_sex") != null)
        {
            errors.add(new ErrorDescriptor(54));
        }

        if (jsonObjectWithErrors.get("user.crm.register.not_specified_birthday") != null)
        {
            errors.add(new ErrorDescriptor(55));
        }

        if (jsonObjectWithErrors.get("user.crm.register.not_specified_sale_location_id") != null)
        {
            errors.add(new ErrorDescriptor(56));
        }

        if (jsonObjectWithErrors.get("user.crm.register.not_specified_name") != null)
        {
            errors.add(new ErrorDescriptor(57));
        }

        if (jsonObjectWithErrors.get("user.crm.register.not_specified_mobile_phone") != null)
        {
            errors.add(new ErrorDescriptor(58));
        }

        if (jsonObjectWithErrors.get("user.crm.register.not_specified_channel") != null)
        {
            errors.add(new ErrorDescriptor(59));
        }

        // Same code 10 as the plain register key; a response holding both keys yields two
        // descriptors with code 10.
        if (jsonObjectWithErrors.get("user.crm.register.user_already_exists") != null)
        {
            errors.add(new ErrorDescriptor(10));
        }

        if (jsonObjectWithErrors.get("user.crm.register.card_already_linked") != null)
        {
            errors.add(new ErrorDescriptor(61));
        }

        if (jsonObjectWithErrors.get("user.crm.register.card_unable_to_link") != null)
        {
            errors.add(new ErrorDescriptor(62));
        }

        if (jsonObjectWithErrors.get("user.crm.register.mobile_phone_not_confirmed") != null)
        {
            errors.add(new ErrorDescriptor(63));
        }

        if (jsonObjectWithErrors.get("user.crm.register.internal_error") != null)
        {
            errors.add(new ErrorDescriptor(64));
        }

        if (jsonObjectWithErrors.get("user.crm.register_with_virtual_card.user_already_exists") != null)
        {
            errors.add(new ErrorDescriptor(10));
        }

        if (jsonObjectWithErrors.get("user.register.user_not_confirmed") != null)
        {
            errors.add(new ErrorDescriptor(65));
        }

        if (jsonObjectWithErrors.get("user.crm.register.user_not_confirmed") != null)
        {
            errors.add(new ErrorDescriptor(65));
        }

        if (jsonObjectWithErrors.get("user.crm.register_with_virtual_card.user_not_confirmed") != null)
        {
            errors.add(new ErrorDescriptor(65));
        }

        if (jsonObjectWithErrors.get("user.register.mobile_phone_def_code_not_exist") != null)
        {
            errors.add(new ErrorDescriptor(66));
        }

        // For example, an object holding both user.register.mobile_phone_wrong_format and
        // user.crm.register.mobile_phone_wrong_format yields two descriptors with code 67, in
        // check order.
        if (jsonObjectWithErrors.get("user.register.mobile_phone_wrong_format") != null)
        {
            errors.add(new ErrorDescriptor(67));
        }

        if (jsonObjectWithErrors.get("user.crm.register.mobile_phone_wrong_format") != null)
        {
            errors.add(new ErrorDescriptor(67));
        }

        if (jsonObjectWithErrors.get("user.crm.register_with_virtual_card.mobile_phone_wrong_format") != null)
        {
            errors.add(new ErrorDescriptor(67));
        }

        // The same code 72 that parseErrors assigns to this key. Code 72 has no message of its
        // own, so the value is kept as the text, as parseErrors does.
        if (jsonObjectWithErrors.get("basket3.finish.unprocessable_entity") != null)
        {
            // With the value "Cart changed" the text is Cart changed. A JSON null value, which
            // still passes the check above, gives the text null.
            ErrorDescriptor errorDescriptor = new ErrorDescriptor(jsonObjectWithErrors.get("basket3.finish.unprocessable_entity").toString().replace("\"", ""));
            errorDescriptor.errorCode = 72;
            errors.add(errorDescriptor);
        }

        return errors;
    }
}
