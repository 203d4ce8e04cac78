/*
 * Adds spacing and a themed divider between RecyclerView items, but only for items that opt in.
 * getItemOffsets reserves room before each qualifying item: an edge offset, the padding and the
 * divider's thickness. onDraw then picks a loop by orientation, and that loop paints the divider
 * into the strip just before each qualifying child. Both passes use shouldDrawDivider and skip
 * position 0, so the reserved space and the painted dividers stay in step.
 */
package com.galritro.songs.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that decide, item by item, whether they get a divider; holders
     * without it use selectAllByDefault.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    private Drawable divider;
    private int orientation;
    /**
     * When true, position 0 is treated as a header, so the first real item is position 1 for the
     * leading edge offset.
     */
    private boolean hasHeader;
    private boolean selectAllByDefault;
    /**
     * Gap in pixels added before a divider; edgeOffset starts equal to it and pads the first item
     * and the last.
     */
    private int padding;
    private int edgeOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's listDivider drawable; the TypedArray is recycled right after, as the
        // platform requires.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayout.VERTICAL && orientation != LinearLayout.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = padding;
    }

    /**
     * A holder implementing Selectable answers for itself; any other falls back to
     * selectAllByDefault, which is false unless set.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof Selectable)
            return ((Selectable) viewHolder).isSelectable();
        return selectAllByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int before = 0;
        int after = 0;
        // Only one edge applies per item: if the first item is also the last (a header plus one
        // item, at position 1), it gets the leading offset and no trailing one.
        if (itemPosition == (hasHeader ? 1 : 0)) {
            before = edgeOffset;
        } else if (itemPosition == (parent.getAdapter().getItemCount() - 1)) {
            after = edgeOffset;
        }
        // Position 0 never gets divider space, matching the draw loops that skip it.
        if (itemPosition <= 0 || !shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, before, 0, after);
            } else {
                outRect.set(before, 0, after, 0);
            }
        } else {
            // Worked example, vertical, padding 16, a 2px divider, header on: position 1 gets top
            // 16+16+2 = 34; the last selectable item gets top 16+2 = 18 and bottom 16.
            before += padding;
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, before + divider.getIntrinsicHeight(), 0, after);
            } else {
                outRect.set(before + divider.getIntrinsicWidth(), 0, after, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    protected void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        final int dividerHeight = divider.getIntrinsicHeight();

        // Position 0 gets no divider above it, as in getItemOffsets.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) <= 0 || !shouldDrawDivider(child, parent))
                continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                                                   child.getLayoutParams();
            final int translationOffset = (int) (child.getTranslationY() + 0.5f);
            // Adding 0.5 before the int cast rounds a positive translation to the nearest pixel
            // (2.6 becomes 3), so the divider follows an animating item; the strip sits just above
            // the child's top margin.
            final int top = child.getTop() - params.topMargin - dividerHeight + translationOffset;
            divider.setBounds(left, top, right, top + dividerHeight);
            divider.draw(c);
        }
    }

    protected void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int dividerWidth = divider.getIntrinsicWidth();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) <= 0 || !shouldDrawDivider(child, parent))
                continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                                                   child.getLayoutParams();
            final int translationOffset = (int) (child.getTranslationX() + 0.5f);
            // Mirrors drawVertical: the divider fills the strip just left of the child's margin,
            // across the parent's height inside its padding.
            final int left = child.getLeft() - params.leftMargin - dividerWidth + translationOffset;
            divider.setBounds(left, top, left + dividerWidth, bottom);
            divider.draw(c);
        }
    }
}
