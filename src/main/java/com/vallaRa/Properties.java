package com.vallaRa;

/**
 * Base address for all server requests. The version check appends its service path to it.
 * The system property server.url points it at another server.
 */
public class Properties {
	public static final String SERVER_URL = System.getProperty("server.url", "http://203.0.113.10:8080");

}
