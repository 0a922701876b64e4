package com.renrimex;

/**
 * App-wide settings. UIApplication appends the package name and XML_URL_VERSION_SUFIX to XML_URL
 * once per process, and fills the rest from resources.
 */
public class Constants {
    /** The content server; in this build the stand-in server on this machine (see README). */
    public static String XML_URL = "http://localhost:8089/";
    /**
     * This begins with a slash, so after the package name the URL ends in "/categories.xml".
     */
    public static final String XML_URL_VERSION_SUFIX = "/categories.xml";

    public static int FIRST_LOCKED_PUZZLE_INDEX = 0;
    public static int NATIVE_ADS_ROWS_SKIPPER = 4;
    public static int WATCH_VIDEO_REWARD_HINTS = 2;
    public static int MAX_DIMENSION = 8;
}
