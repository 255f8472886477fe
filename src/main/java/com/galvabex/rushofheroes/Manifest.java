/*
 * Exposes one permission-name string constant, grouped under a nested permission class.
 */
package com.galvabex.rushofheroes;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "app.bundle.identifier.permission.C2D_MESSAGE";
	}
}
