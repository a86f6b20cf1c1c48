package com.evrelor.util;

/**
 * Values the screens share: the pixel sizes pictures are resized to (a child's picture, and the
 * smaller one in alert and contact rows), and the session values some screens note down.
 */
public class Constant {

    /**
     * Public and not final: a change here reaches every screen that reads it.
     */
    public static int size = 300;
    public static int alertSize = 150;

    /**
     * Null until some screen sets it.
     */
    public static String ACCESSTOKEN;
    public static String USERID;
    public static String VILLAGEINDICATOR;
}
