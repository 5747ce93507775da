/*
 * Process-wide JSON sections from the last parsed authenticate reply; each stays null until a
 * reply is parsed.
 */
package com.rensavio;

import org.json.JSONObject;

public class StaticContext {
    public static JSONObject Services;
    public static JSONObject User;
    public static JSONObject Settings;
}
