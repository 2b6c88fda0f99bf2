/*
 * Integer resource ID of the network security configuration XML.
 */
package com.fendevio.agri_cloud;

public final class R$xml {
    public static int network_security_config = 2131755010;

    private R$xml() {
    }
}
