/*
 * Holds four int constants naming theme style resources by their resource id.
 */
package app.ui.res;

public final class StyleIds {

    public static final int themeIdA = 2131886345;
    public static final int themeIdB = 2131886346;
    public static final int themeIdC = 2131886507;
    public static final int themeIdD = 2131886508;
}
