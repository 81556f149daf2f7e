/*
 * Stand-in for Google Play services' API client: the sign-in service is not part of this project.
 * connect() answers on the main thread: connected with the device's first Google account, or failed
 * with SIGN_IN_REQUIRED and the account chooser as the resolution when there is none.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Posts one main-thread account check: the first Google account found becomes the connection,
 * otherwise the failure listener gets the account chooser.
 */
public class GoogleApiClient {

    private static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        /**
         * Ignores the API name, as addScope ignores the scope, in this stub.
         */
        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private Account mAccount;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public void connect() {
        if (mConnecting || isConnected()) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // A disconnect() before this runs clears mConnecting, so the pending check then
                // does nothing.
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                Account[] accounts = AccountManager.get(mBuilder.mContext).getAccountsByType(ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    mAccount = accounts[0];
                    mBuilder.mCallbacks.onConnected(null);
                } else {
                    mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, null, null, null, null)));
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mAccount = null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    public Account getAccount() {
        return mAccount;
    }
}
