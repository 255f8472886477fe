package com.galvabex.android.sdk.internal;

/**
 * Events sent to the analytics SDKs; the name is the event name Flurry and Facebook receive.
 */
public enum AnalysisType {
	GALVABEX_AccountCreation,
	GALVABEX_CreateCharacter,
	GALVABEX_PlaceOrder,
	GALVABEX_Purchase,
	GALVABEX_TutorialComplete,
	GALVABEX_TutorialStart,
	GALVABEX_CDNStart,
	GALVABEX_CDNComplete
}
