/*
 * Wraps the network calls of the data providers with shared behavior: success logging, conversion
 * of any upstream error into an Exception carrying a user-facing message, and subscription on
 * RxJava's IO scheduler. Subclasses build request bodies with toJsonBody, pass the Retrofit
 * Observable or Single to processObservable or processSingle, and chain their own operators after
 * it. toUserException reads an HTTP error body as JSON to choose the message, logs the failing
 * URL, request body and response, and picks the exception type from markers in the response text.
 */
package com.brimeto.newCore.dataProviders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.newCore.exceptions.BasketFinishedException;
import com.brimeto.newCore.exceptions.OrderPayException;
import com.brimeto.newCore.exceptions.PreorderOnlyOneItemException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

public class BaseDataProvider {
  private static final String TAG = BaseDataProvider.class.getSimpleName();

  /**
   * serializeNulls writes map entries whose value is null as JSON null instead of dropping the
   * key.
   */
  protected final Gson gson = new GsonBuilder().serializeNulls().create();

  /**
   * Sends the request like processObservable.
   */
  protected static <T> Observable<T> neverObservable(Observable<T> observable) {
    return processObservable(observable);
  }

  protected static <T> Single<T> neverSingle(Single<T> single) {
    return processSingle(single);
  }

  protected static <T> Observable<T> processObservable(Observable<T> observable) {
    return observable
        .doOnNext(new Consumer<T>() {
          @Override
          public void accept(@NonNull T t) throws Exception {
            logSuccess(t);
          }
        })
        .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends T>>() {
          @Override
          public ObservableSource<? extends T> apply(@NonNull Throwable throwable) throws Exception {
            return Observable.error(toUserException(throwable));
          }
        })
        .subscribeOn(Schedulers.io())
        ;
  }

  protected static <T> Single<T> processSingle(Single<T> single) {
    return single
        .doOnSuccess(new Consumer<T>() {
          @Override
          public void accept(@NonNull T t) throws Exception {
            logSuccess(t);
          }
        })
        .onErrorResumeNext(new Function<Throwable, SingleSource<? extends T>>() {
          @Override
          public SingleSource<? extends T> apply(@NonNull Throwable throwable) throws Exception {
            return Single.error(toUserException(throwable));
          }
        })
        .subscribeOn(Schedulers.io())
        ;
  }

  protected RequestBody toJsonBody(Map<String, Object> param) {
    return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(param));
  }

  private static <T> void logSuccess(T value) {
    CoreUtils.logDebug(TAG, "BaseDataProvider # Success action");
    String request = "";
    String params = "";

    request = "\tRequest: " + request + "\n";
    params = "\tParams: " + params + "\n";

    CoreUtils.logDebug(TAG, "BaseDataProvider # Success action:\n" + request + params);
  }

  private static Exception toUserException(@NonNull Throwable throwable) {
    String message = "";
    String exceptionMessage = "";
    String url = "";
    String params = "";

    Buffer buffer = new Buffer();
    try {
      if (throwable instanceof HttpException) {
        HttpException httpException = ((HttpException) throwable);
        Response<?> response = httpException.response();
        // The error body is read once here; this single string feeds both the message and the log.
        String errorBody = new String(response.errorBody().bytes(), "UTF-8");
        exceptionMessage = errorBody;
        if (errorBody != null && !errorBody.isEmpty()) {
          JSONObject jErrors = new JSONObject(errorBody);

          // For the return-creation endpoint the message is built from whichever validation_errors
          // fields are non-null, each fixed text followed by a space; without validation_errors it
          // stays empty and falls back to the raw body further down.
          if (response.raw().request().url().toString().endsWith("user.return.create")) {

            if (jErrors.isNull("validation_errors")) {
              message = "";
            } else {
              JSONObject errorsUser = jErrors.getJSONObject("validation_errors");
              message = "";

              if (!errorsUser.isNull("order_id")) {
                message += "Не указан номер заказа ";
              }
              if (!errorsUser.isNull("return_reason")) {
                message += "Не указана причина возврата ";
              }
              if (!errorsUser.isNull("client_info")) {
                message += "Ошибка при чтении данных о пользователе ";
              }
              if (!errorsUser.isNull("bank_account")) {
                message += "Ошибка при чтении данных о банке ";
              }
            }
          } else {
            // For other endpoints error_description is used, with invalid_credential replaced by
            // fixed text; otherwise the value under the first name returned by names() is taken,
            // so {"error":"x"} gives "x".
            if (jErrors.has("error_description")) {
              if (jErrors.getString("error_description").equals("invalid_credential")) {
                message = "Неверный логин или пароль";
              } else {
                message = jErrors.getString("error_description");
              }
            } else {
              message = jErrors.toJSONArray(jErrors.names()).get(0).toString();
            }
          }
        } else {
          message = "Что-то пошло не так";
        }

        // URL and request body are gathered only for the log: the body is written into an okio
        // Buffer and read back line by line, with lines joined without separators.
        url = response.raw().request().url().toString();
        RequestBody requestBody = response.raw().request().body();
        if (requestBody != null) {
          requestBody.writeTo(buffer);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(buffer.inputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }

        params = sb.toString();
      } else if (throwable instanceof UnknownHostException) {
        message = AppContextHolder.context.getResources().getString(R.string.error3);
        exceptionMessage = message;
      } else if (throwable instanceof OrderPayException) {
        message = throwable.getMessage();
        exceptionMessage = throwable.getMessage();
      } else {
        message = "Что-то пошло не так";
        exceptionMessage = throwable.getMessage();
      }

      // An empty message falls back to the raw text, so a return-creation error with no
      // validation_errors shows the whole response body.
      if (message == null || message.isEmpty()) {
        message = exceptionMessage;
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      message = "Что-то пошло не так";
      exceptionMessage = throwable.getMessage();
    }

    String errorText = "BaseDataProvider # Error action:\n" +
        "\tRequest: " + url + "\n" +
        "\tParams: " + params + "\n" +
        "\tResponse: " + exceptionMessage + "\n";
    // The exception type is chosen by substrings of the raw response text; the precondition check
    // runs second, so when both markers appear BasketFinishedException wins.
    Exception result = new Exception(message);
    if (exceptionMessage != null) {
      if (exceptionMessage.contains("basket3.increment.unprocessable_entity.quantity")) {
        result = new PreorderOnlyOneItemException(message);
      }
      if (exceptionMessage.contains("basket3.increment.precondition_failed")) {
        result = new BasketFinishedException(message);
      }
    }

    CoreUtils.logDebug(TAG, errorText);
    return result;
  }
}
