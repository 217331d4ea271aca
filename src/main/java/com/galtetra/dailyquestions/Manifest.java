/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.galtetra.dailyquestions;

public final class Manifest
{
    public final static class permission
    {
        public static final String C2D_MESSAGE = "com.galtetra.dailyquestions.permission.C2D_MESSAGE";
    }
}
