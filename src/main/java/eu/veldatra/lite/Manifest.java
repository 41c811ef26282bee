package eu.veldatra.lite;

/**
 * Permission name constants for the eu.veldatra.lite package, used by their string values.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="eu.veldatra.lite.permission.C2D_MESSAGE";
    }
}
