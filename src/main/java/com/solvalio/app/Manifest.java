/*
 * Declares a custom permission name as a static string constant.
 */
package com.solvalio.app;

public final class Manifest {
    public static final class permission {
        public static final String app="getui.permission.GetuiService.com.awesome1.app";
    }
}
