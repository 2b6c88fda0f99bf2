/*
 * Integer resource IDs of the launcher icon mipmaps.
 */
package com.fendevio.agri_cloud;

public final class R$mipmap {
    public static int ic_launcher = 2131492864;
    public static int launcher_icon = 2131492865;

    private R$mipmap() {
    }
}
