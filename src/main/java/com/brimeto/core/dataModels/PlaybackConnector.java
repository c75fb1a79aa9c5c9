package com.brimeto.core.dataModels;

import android.support.v4.b.a.a_2;
import android.support.v4.os.b;

import com.brimeto.AppContextHolder;
import com.brimeto.core.dataModels.bunny.FingerprintCryptoHelper;

import java.lang.ref.WeakReference;

/**
 * Wraps one request made with FingerprintCryptoHelper's crypto object and forwards its callbacks
 * to a weakly held ConnectionCallbacks.
 */
public class PlaybackConnector extends a_2.a_3 {

    public interface ConnectionCallbacks {

        void onConnected();
        void onDisconnected();

        void onError(String error);
    }

    private WeakReference<ConnectionCallbacks> listenerRef = new WeakReference<>(null);
    private b cancellationSignal;
    private boolean cancelled;

    @Override
    public void a(a_2.b b) {

        if (listenerRef.get() != null) {
            listenerRef.get().onConnected();
        }
    }

    @Override
    public void a() {

        if (listenerRef.get() != null) {
            listenerRef.get().onDisconnected();
        }
    }

    @Override
    public void a(int i, CharSequence charSequence) {

        // Errors arriving after disconnect() are not forwarded.
        if (listenerRef.get() != null && !cancelled) {
            // A null message is replaced by a fixed text, so onError never receives null.
            CharSequence toUse = charSequence == null ? "Что-то пошло не так" : charSequence;
            listenerRef.get().onError(toUse.toString());
        }
    }

    @Override
    public void b(int i, CharSequence charSequence) {

    }

    public void connect(ConnectionCallbacks listener) {

        // With no crypto object nothing starts, the previous listener stays, and no callback
        // fires.
        a_2.c cryptoObject = FingerprintCryptoHelper.createCryptoObject();
        if (cryptoObject != null) {
            listenerRef = new WeakReference<>(listener);
            cancellationSignal = new b();
            cancelled = false;
            a_2.a(AppContextHolder.context).a(cryptoObject, 0, cancellationSignal, this, null);
        }
    }

    public void disconnect() {

        if (cancellationSignal != null) {
            // Set before cancelling so that an error delivered during cancellation is dropped.
            cancelled = true;
            cancellationSignal.a();
            // Nulled so a second disconnect() does nothing.
            cancellationSignal = null;
        }
    }
}
