/*
 * Describes one menu entry by resource ids for its title and icon, plus a type drawn from the TYPE
 * constants.
 */
package com.ralnorex.app.models;

public class SlidingMenuItem {
    private int titleResId;
    private int iconResId;

    public static final int TYPE_PUBLIC = 0;
    public static final int TYPE_PRIVATE = 1;
    public static final int TYPE_DIVIDER = 2;

    private int type;

    public SlidingMenuItem(int titleResId, int iconResId, int type) {
        super();
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.type = type;
    }

    /**
     * Leaves iconResId at 0. The argument order is title then type, so an icon id passed here
     * would be read as the type.
     */
    public SlidingMenuItem(int titleResId, int type) {
        super();
        this.titleResId = titleResId;
        this.type = type;
    }

    public SlidingMenuItem(int titleResId) {
        super();
        this.titleResId = titleResId;
        this.type = TYPE_PUBLIC;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getType() {
        return type;
    }
}
