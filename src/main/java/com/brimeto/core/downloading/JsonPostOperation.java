/*
 * Sends a list of JSON POST requests one after another on a background thread, keeping each
 * successful response as a parsed OperationResult and turning failed responses into
 * ErrorDescriptor lists. setOperations must be called before start(), which resets results and
 * submits one task that loops over the requests. The task then calls onSuccess or onFailure and
 * removes this operation from downloadManager. Subclasses read results, errors and resultCode from
 * those callbacks and may override parseErrors or parseKnownErrors to map error bodies
 * differently.
 */
package com.brimeto.core.downloading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brimeto.Keystore;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.downloading.downloadOperations.BaseDownloadOperation;
import com.brimeto.core.downloading.downloadOperations.DownloadRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JsonPostOperation extends BaseDownloadOperation {
    /**
     * Static and cached, so every instance shares one pool; each start() submits one task, so
     * different operations can run in parallel while the requests within one operation run in
     * order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final String TAG2 = JsonPostOperation.class.getSimpleName();

    /**
     * The background task reads this list by index after start() returns, so the list should not
     * change while that task runs.
     */
    private ArrayList<DownloadRequest> operations;
    /**
     * Replaced rather than appended by each failed request, so after the loop it holds only the
     * errors of the last request whose error body parsed as a JSON object.
     */
    protected ArrayList<ErrorDescriptor> errors = new ArrayList<>();
    /**
     * Reset to 0 before each request and set to 4 on a non-200 status or any exception, so after
     * the loop it reflects only the last request in the list.
     */
    protected int resultCode;
    /**
     * A new list is made on each start(); it gets one entry for each request that returned 200, in
     * request order.
     */
    protected ArrayList<OperationResult> results;
    protected JsonParser jsonParser;

    public void setOperations(ArrayList<DownloadRequest> operations) {
        this.operations = operations;
    }

    @Override
    public void start() {
        // running is set before the empty check, so with a null or empty operations list no task
        // is submitted, neither callback fires and running stays true.
        running = true;
        logStart();
        results=new ArrayList<>();
        if (operations != null && operations.size() > 0) {
            jsonParser=new JsonParser();
            EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    // The size is read once, when the task begins running rather than when start()
                    // is called.
                    int size = operations.size();
                    for (int i = 0; i < size; i++) {
                        resultCode = 0;
                        DownloadRequest operation = operations.get(i);
                        try {
                            CoreUtils.logDebug(TAG2, "starting operation = " + operation.getName());
                            // The request address comes from getPath(), while the string from
                            // getUrl() is written below as the JSON body.
                            URL url2=new URL(operation.getPath());
                            connection = (HttpURLConnection) url2.openConnection();
                            connection.addRequestProperty("Content-Type", "application/json");
                            // A fresh random UUID is made for each request, so every POST in the
                            // loop carries a different request ID; the other headers come from
                            // user settings and Keystore.
                            connection.addRequestProperty("X-Bunny-Request-ID", UUID.randomUUID().toString());
                            connection.addRequestProperty("X-Bunny-Session-ID", UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.BASKET_SESSION_ID));
                            connection.addRequestProperty("X-Calling-Service", Keystore.getBunnyRonCallingService());
                            connection.addRequestProperty("X-Calling-Method", Keystore.getBunnyRonCallingMethod());
                            connection.addRequestProperty("X-Api-Key", Keystore.getBunnyReleaseApiKey());
                            // 60000 ms, that is one minute each for connecting and for reading.
                            connection.setConnectTimeout(60000);
                            connection.setReadTimeout(60000);
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            // Opening the output stream starts the request, so the headers, the
                            // method and setDoOutput must all be set before this point.
                            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                            wr.write(operation.getUrl());
                            wr.flush();
                            wr.close();
                            connection.connect();
                            int status = connection.getResponseCode();
                            // On gateway timeout, query the status up to two more times
                            if (status == 504) {
                                for (int j = 0; j < 2; j++) {
                                    connection.connect();
                                    status = connection.getResponseCode();
                                    if (status != 504) {
                                        break;
                                    }
                                }
                            }
                            BufferedReader reader = null;
                            // Any status other than 200, including other 2xx codes, is read from
                            // the error stream; if that stream is null, the InputStreamReader
                            // constructor throws a NullPointerException, which the catch below
                            // turns into resultCode 4.
                            if (status != 200) {
                                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            } else {
                                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            }
                            StringBuilder builder = new StringBuilder();
                            String line;
                            // Lines are joined without separators, which leaves JSON intact
                            // because line breaks there can only be whitespace.
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                            reader.close();
                            CoreUtils.logDebug(TAG2, "response = " + builder.toString());
                            if (status == 200) {
                                // The body is parsed into a JsonElement and stored under the
                                // request's name; malformed JSON throws here and the request
                                // counts as failed.
                                results.add(new OperationResult().setName(operation.getName()).setData(jsonParser.parse(builder.toString())));
                            } else {
                                resultCode = 4;
                                // A body that is not a JSON object, such as an array, makes
                                // getAsJsonObject throw, so errors keeps its previous value and
                                // only resultCode records the failure.
                                errors=JsonPostOperation.this.parseErrors(jsonParser.parse(builder.toString()).getAsJsonObject());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            resultCode = 4;
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                    // One successful request is enough for onSuccess even if every other request
                    // failed; for example, three requests answered with 200, 500 and 504 leave one
                    // result and call onSuccess.
                    if (results != null && results.size() > 0) {
                        JsonPostOperation.this.onSuccess();
                    } else {
                        JsonPostOperation.this.onFailure();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // These flags are set and the operation is removed from downloadManager only
                    // after the callback returns, so the callback still sees running as true.
                    finished=true;
                    running=false;
                    downloadManager.remove(JsonPostOperation.this);
                }
            });
        }

    }

    /**
     * Makes one ErrorDescriptor per top-level entry from the value's JSON text with all double
     * quotes removed: {"email":"Not valid"} gives the text Not valid, and a nested value
     * {"a":{"b":1}} gives {b:1}. If building any descriptor throws, the whole list is discarded
     * and parseKnownErrors decides instead.
     */
    protected ArrayList<ErrorDescriptor> parseErrors(JsonObject rootObject) {
        ArrayList<ErrorDescriptor> parsedErrors = new ArrayList<>();
        if (rootObject.entrySet() != null) {
            try {
                for (Map.Entry<String, JsonElement> entry : rootObject.entrySet()) {
                    parsedErrors.add(new ErrorDescriptor(entry.getValue().toString().replace("\"", "")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                parsedErrors = parseKnownErrors(rootObject);
            }
        } else {
            parsedErrors = parseKnownErrors(rootObject);
        }
        return parsedErrors;
    }

    /**
     * Maps known keys to fixed numeric descriptors by checking only whether each key is present at
     * the top level; its value is never read. Every check runs, so several known keys give several
     * descriptors in the order of the checks rather than JSON order: a body with captcha_required
     * and exception gives 4, then 39. Keys not listed are ignored, and a body with none of them
     * gives an empty list.
     */
    protected ArrayList<ErrorDescriptor> parseKnownErrors(JsonObject rootObject) {
        ArrayList<ErrorDescriptor> parsedErrors = new ArrayList<>();
        if (rootObject.get("user.register.not_specified_email") != null)
            parsedErrors.add(new ErrorDescriptor(8));
        if (rootObject.get("user.register.not_specified_password") != null)
            parsedErrors.add(new ErrorDescriptor(9));
        if (rootObject.get("user.register.user_already_exists") != null)
            parsedErrors.add(new ErrorDescriptor(10));
        if (rootObject.get("multiplexer.timeout") != null)
            parsedErrors.add(new ErrorDescriptor(11));
        if (rootObject.get("user.find_by_id.user_not_found") != null)
            parsedErrors.add(new ErrorDescriptor(12));
        if (rootObject.get("user.register.not_specified_name") != null)
            parsedErrors.add(new ErrorDescriptor(13));
        if (rootObject.get("user.register.not_specified_surname") != null)
            parsedErrors.add(new ErrorDescriptor(14));
        if (rootObject.get("user.register.not_specified_mobile_phone") != null)
            parsedErrors.add(new ErrorDescriptor(15));
        if (rootObject.get("user.find_by_email_and_password.user_not_found") != null)
            parsedErrors.add(new ErrorDescriptor(16));
        // The generic exception key maps to 4, the same value start() stores in resultCode when a
        // request fails.
        if (rootObject.get("exception") != null)
            parsedErrors.add(new ErrorDescriptor(4));
        if (rootObject.get("user_channel.basket_state_machine.cant_add_item") != null)
            parsedErrors.add(new ErrorDescriptor(24));
        if (rootObject.get("user.remind_password.user_not_found") != null)
            parsedErrors.add(new ErrorDescriptor(25));
        if (rootObject.get("user.find_by_email_and_password.wrong_password") != null)
            parsedErrors.add(new ErrorDescriptor(26));
        if (rootObject.get("crm.add_card.add_card_error") != null)
            parsedErrors.add(new ErrorDescriptor(28));
        if (rootObject.get("crm.send_auth_code.sending_error") != null)
            parsedErrors.add(new ErrorDescriptor(29));
        if (rootObject.get("crm.check_auth_code.auth_code_expired") != null)
            parsedErrors.add(new ErrorDescriptor(30));
        if (rootObject.get("crm.check_auth_code.auth_code_not_valid") != null)
            parsedErrors.add(new ErrorDescriptor(31));
        if (rootObject.get("user.attach_order_to_user.not_found") != null)
            parsedErrors.add(new ErrorDescriptor(32));
        if (rootObject.get("user.attach_order_to_user.invalid_date") != null)
            parsedErrors.add(new ErrorDescriptor(33));
        if (rootObject.get("basket3.set_coupon_code.not_found") != null)
            parsedErrors.add(new ErrorDescriptor(34));
        if (rootObject.get("user.attach_order_to_user.order_already_attached") != null)
            parsedErrors.add(new ErrorDescriptor(35));
        if (rootObject.get("basket3.get_delivery_offers.not_found") != null)
            parsedErrors.add(new ErrorDescriptor(36));
        if (rootObject.get("basket3.get_delivery_offers.precondition_failed") != null)
            parsedErrors.add(new ErrorDescriptor(37));
        if (rootObject.get("basket3.set_delivery_address.unprocessable_entity") != null)
            parsedErrors.add(new ErrorDescriptor(38));

        if (rootObject.get("basket3.set_service_address.unprocessable_entity") != null)
            parsedErrors.add(new ErrorDescriptor(42));

        if (rootObject.get("captcha_required") != null)
            parsedErrors.add(new ErrorDescriptor(39));
        if (rootObject.get("order.status.invalid_date") != null)
            parsedErrors.add(new ErrorDescriptor(40));
        if (rootObject.get("basket3.increment.unprocessable_entity") != null)
            parsedErrors.add(new ErrorDescriptor(41));
        if (rootObject.get("user.find_by_email_and_password.email_is_not_confirmed") != null)
            parsedErrors.add(new ErrorDescriptor(43));
        if (rootObject.get("crm.lottery.max_tries_exceeded") != null)
            parsedErrors.add(new ErrorDescriptor(44));
        if (rootObject.get("user.mobile_phone.send_confirmation.mobile_phone_not_defined") != null)
            parsedErrors.add(new ErrorDescriptor(45));
        if (rootObject.get("user.mobile_phone.send_confirmation.sending_error") != null)
            parsedErrors.add(new ErrorDescriptor(46));
        if (rootObject.get("user.mobile_phone.confirm.auth_code_not_valid") != null)
            parsedErrors.add(new ErrorDescriptor(47));
        if (rootObject.get("user.send_confirmation.user_not_found") != null)
            parsedErrors.add(new ErrorDescriptor(48));
        if (rootObject.get("user.send_confirmation.not_specified_email") != null)
            parsedErrors.add(new ErrorDescriptor(49));
        if (rootObject.get("user.send_confirmation.not_specified_url") != null)
            parsedErrors.add(new ErrorDescriptor(50));
        if (rootObject.get("user.send_confirmation.not_specified_token") != null)
            parsedErrors.add(new ErrorDescriptor(51));

        //Errori CRM
        if (rootObject.get("user.crm.register.not_specified_parameters") != null)
            parsedErrors.add(new ErrorDescriptor(52));
        if (rootObject.get("user.crm.register.not_specified_card_number") != null)
            parsedErrors.add(new ErrorDescriptor(53));
        if (rootObject.get("user.crm.register.not_specified_sex") != null)
            parsedErrors.add(new ErrorDescriptor(54));
        if (rootObject.get("user.crm.register.not_specified_birthday") != null)
            parsedErrors.add(new ErrorDescriptor(55));
        if (rootObject.get("user.crm.register.not_specified_sale_location_id") != null)
            parsedErrors.add(new ErrorDescriptor(56));
        if (rootObject.get("user.crm.register.not_specified_name") != null)
            parsedErrors.add(new ErrorDescriptor(57));
        if (rootObject.get("user.crm.register.not_specified_mobile_phone") != null)
            parsedErrors.add(new ErrorDescriptor(58));
        if (rootObject.get("user.crm.register.not_specified_channel") != null)
            parsedErrors.add(new ErrorDescriptor(59));
        if (rootObject.get("user.crm.register.user_already_exists") != null)
            parsedErrors.add(new ErrorDescriptor(60));
        if (rootObject.get("user.crm.register.card_already_linked") != null)
            parsedErrors.add(new ErrorDescriptor(61));
        if (rootObject.get("user.crm.register.card_unable_to_link") != null)
            parsedErrors.add(new ErrorDescriptor(62));
        if (rootObject.get("user.crm.register.mobile_phone_not_confirmed") != null)
            parsedErrors.add(new ErrorDescriptor(63));
        if (rootObject.get("user.crm.register.internal_error") != null)
            parsedErrors.add(new ErrorDescriptor(64));

        return parsedErrors;
    }
}
