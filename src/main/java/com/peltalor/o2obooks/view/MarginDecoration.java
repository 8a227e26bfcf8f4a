package com.peltalor.o2obooks.view;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Book grid decoration: a 4 dp margin on every side of each cell.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {

    private final int mHorizontalmargin = (int) (4 * Resources.getSystem().getDisplayMetrics().density);

    /** The cell margin in px; the grids also use it as the side padding of the list. */
    public int getmHorizontalmargin() {
        return mHorizontalmargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mHorizontalmargin, mHorizontalmargin, mHorizontalmargin, mHorizontalmargin);
    }
}
