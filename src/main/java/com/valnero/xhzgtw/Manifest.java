/*
 * Exposes the app's declared custom permission name as a constant.
 */
package com.valnero.xhzgtw;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.valnero.xhzgtw.permission.C2D_MESSAGE";
    }
}
