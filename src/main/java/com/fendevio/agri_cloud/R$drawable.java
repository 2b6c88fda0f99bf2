/*
 * Integer IDs of the app's drawable resources, one static field per image. The private constructor
 * keeps the class from being instantiated.
 */
package com.fendevio.agri_cloud;

public final class R$drawable {
    public static int agree = 2131165263;
    public static int android12splash = 2131165264;
    public static int background = 2131165277;
    public static int launch_background = 2131165314;
    public static int login_back = 2131165315;
    public static int logo = 2131165316;
    public static int splash = 2131165331;
    public static int unagree = 2131165334;

    private R$drawable() {
    }
}
