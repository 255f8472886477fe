/*
 * Names two billing routes; the enum carries no behaviour of its own.
 */
package com.galvabex.android.sdk.internal;

public enum BillType {
	BillCenter,
	GoogleIAB
}
