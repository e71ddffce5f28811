/*
 * Holds one fixed integer resource id as the constant appName.
 */
package app.ui;

public final class StringIds2 {

    public static final int appName = 2131886347;
}
