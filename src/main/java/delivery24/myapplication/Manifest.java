/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package delivery24.myapplication;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "delivery24.myapplication.permission.C2D_MESSAGE";
    }
}
