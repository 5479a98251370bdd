/*
 * getInstance creates a single GsonUtil on its first call and from then on returns that instance's
 * Gson. Every call to the constructor replaces the static Gson.
 */
package com.jalrelia.kmyjexamapp.util;

import com.google.gson.Gson;

public class GsonUtil {
	private static Gson gson;
	private static GsonUtil instance;

	public GsonUtil() {
		super();
		gson = new Gson();
	}

	public Gson getGson() {
		return gson;
	}

	public static Gson getInstance() {
		if (instance == null) {
			instance = new GsonUtil();
		}
		return instance.getGson();
	}
}
