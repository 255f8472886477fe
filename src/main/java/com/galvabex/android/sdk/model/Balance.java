package com.galvabex.android.sdk.model;

/**
 * Result payload of Callback.onBalanceFinished; doBalance does not fill one yet.
 */
public class Balance {
}
