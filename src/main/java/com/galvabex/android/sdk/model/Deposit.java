package com.galvabex.android.sdk.model;

/**
 * Result payload of Callback.onDepositFinished; doDeposit does not fill one yet.
 */
public class Deposit {
}
