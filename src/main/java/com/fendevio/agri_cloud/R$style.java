/*
 * Integer resource IDs of the app's three themes, held as static fields.
 */
package com.fendevio.agri_cloud;

public final class R$style {
    public static int LaunchTheme = 2131624098;
    public static int NoActionBarTheme = 2131624099;
    public static int NormalTheme = 2131624100;

    private R$style() {
    }
}
