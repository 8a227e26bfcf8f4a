/*
 * Pairs an integer menu ID with a drawable image; they start as 0 and null until the setters are
 * called.
 */
package com.peltalor.o2obooks.object;

import android.graphics.drawable.Drawable;

public class ObjMenu {
    int MenuId;
    Drawable MenuImage;

    public int getmMenuId() {
        return MenuId;
    }

    public void setmMenuId(int mMenuId) {
        this.MenuId = mMenuId;
    }

    public Drawable getmMenuImage() {
        return MenuImage;
    }

    public void setmMenuImage(Drawable mMenuImage) {
        this.MenuImage = mMenuImage;
    }
}
