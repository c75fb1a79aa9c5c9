/*
 * Wraps a fingerprint authentication request in connect and disconnect calls and reports its
 * outcome to a weakly held ConnectionCallbacks listener. connect builds a CryptoObject through
 * FingerprintCryptoHelper and, only when one is returned, starts
 * FingerprintManagerCompat.authenticate with this object as the callback. A successful scan maps
 * to onConnected and a rejected one to onDisconnected. An error maps to onError, which is
 * suppressed once disconnect has cancelled the request.
 */
package com.brimeto.core.dataModels;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.brimeto.AppContextHolder;
import com.brimeto.core.dataModels.bunny.FingerprintCryptoHelper;

import java.lang.ref.WeakReference;

public class PlaybackConnector extends FingerprintManagerCompat.AuthenticationCallback {

    public interface ConnectionCallbacks {

        void onConnected();
        void onDisconnected();

        void onError(String error);
    }

    private WeakReference<ConnectionCallbacks> listenerRef = new WeakReference<>(null);
    private CancellationSignal cancellationSignal;
    private boolean cancelled;

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult b) {

        if (listenerRef.get() != null) {
            listenerRef.get().onConnected();
        }
    }

    @Override
    public void onAuthenticationFailed() {

        if (listenerRef.get() != null) {
            listenerRef.get().onDisconnected();
        }
    }

    @Override
    public void onAuthenticationError(int i, CharSequence charSequence) {

        // cancelled filters out the error reported for a cancellation that disconnect requested;
        // other errors fall back to a fixed message when the text is null.
        if (listenerRef.get() != null && !cancelled) {
            CharSequence toUse = charSequence == null ? "Что-то пошло не так" : charSequence;
            listenerRef.get().onError(toUse.toString());
        }
    }

    /**
     * Help messages are ignored and never reach the listener.
     */
    @Override
    public void onAuthenticationHelp(int i, CharSequence charSequence) {

    }

    public void connect(ConnectionCallbacks listener) {

        FingerprintManagerCompat.CryptoObject cryptoObject = FingerprintCryptoHelper.createCryptoObject();
        // If no CryptoObject can be created, nothing starts, and the listener is neither stored
        // nor called.
        if (cryptoObject != null) {
            listenerRef = new WeakReference<>(listener);
            cancellationSignal = new CancellationSignal();
            cancelled = false;
            FingerprintManagerCompat.from(AppContextHolder.context).authenticate(cryptoObject, 0, cancellationSignal, this, null);
        }
    }

    public void disconnect() {

        if (cancellationSignal != null) {
            // The flag is set before cancel so the error callback that the cancellation produces
            // sees it; calling disconnect with nothing started does nothing.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
