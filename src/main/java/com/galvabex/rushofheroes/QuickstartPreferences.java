/*
 * Names the preference key and local broadcast action used to report token registration status.
 */
package com.galvabex.rushofheroes;

public class QuickstartPreferences
{
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
