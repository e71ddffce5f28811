package app.ui;

public final class LayoutIds2 {

    public static final int dialogWidth = 2131558403;

    public static final int dialogHeight = 2131558408;

    public static final int dialogStyle = 2131558410;
}
