package com.vallaRa;

/**
 * Base address for all server requests. The version check appends its service path to it.
 */
public class Properties {
	public static final String SERVER_URL = "http://203.0.113.10:8080";

}
