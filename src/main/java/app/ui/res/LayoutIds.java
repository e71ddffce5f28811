/*
 * Holds int constants used as layout resource ids; CallScreenBinding.inflate inflates
 * callScreenLayoutId.
 */
package app.ui.res;

/**
 * Layout resource ids.
 */
public final class LayoutIds {

    public static final int callScreenLayoutId = 2131492906;
    public static final int layoutIdB = 2131492949;
    public static final int layoutIdC = 2131493007;
    public static final int layoutIdD = 2131493016;
}
