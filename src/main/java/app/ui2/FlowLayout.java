/*
 * Arranges children left to right, wrapping to a new row when the next child would pass the right
 * padding edge, with 8dp between items and between rows. onMeasure and onLayout apply the same
 * wrap test separately, so a change to one must be matched in the other or measured height and
 * placed rows will disagree. A child wider than the row still takes a row of its own, and GONE
 * children are skipped.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Single responsibility: simple wrapping container for suggestions. */
public final class FlowLayout extends ViewGroup {
    public final int itemSpacing;
    public final int rowSpacing;

    public FlowLayout(Context context) {
        super(context, null);
        itemSpacing = ViewFactory.dpToPx(context, 8);
        rowSpacing = ViewFactory.dpToPx(context, 8);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under UNSPECIFIED the limit becomes Integer.MAX_VALUE, so nothing wraps and the width
        // reported later is the widest row plus padding. In the other modes the full spec size is
        // reported whatever the content.
        int limit = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            limit = Integer.MAX_VALUE;
        }
        int availableWidth = limit - getPaddingLeft() - getPaddingRight();
        int currentLeft = 0;
        int rowHeight = 0;
        int measuredWidth = 0;
        int measuredHeight = getPaddingTop() + getPaddingBottom();
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child may be at most the available row width (measureChild takes the padding off
            // the full width), and its height is unconstrained.
            measureChild(child, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int nextLeft = currentLeft + childWidth + (currentLeft > 0 ? itemSpacing : 0);
            // Wrapping is never done for the first child on a row, so an oversized child is kept.
            // Example: 300px available, three 120px children: 120, then 248, then 376 > 300 wraps,
            // adding the row height plus 8 and starting the new row at 120.
            if (currentLeft > 0 && nextLeft > availableWidth) {
                measuredHeight += rowHeight + rowSpacing;
                measuredWidth = Math.max(measuredWidth, currentLeft);
                currentLeft = childWidth;
                rowHeight = childHeight;
            } else {
                currentLeft = nextLeft;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }
        measuredHeight += rowHeight;
        measuredWidth = Math.max(measuredWidth, currentLeft);
        if (mode == MeasureSpec.UNSPECIFIED) {
            limit = measuredWidth + getPaddingLeft() + getPaddingRight();
        }
        setMeasuredDimension(limit, measuredHeight);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int availableWidth = right - left - getPaddingLeft() - getPaddingRight();
        int currentLeft = getPaddingLeft();
        int currentTop = getPaddingTop();
        int rowHeight = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same rule as onMeasure in absolute coordinates: currentLeft already includes the
            // trailing spacing, and a child is moved down only when it is not first on its row.
            if (currentLeft > getPaddingLeft() && currentLeft + childWidth > getPaddingLeft() + availableWidth) {
                currentLeft = getPaddingLeft();
                currentTop += rowHeight + rowSpacing;
                rowHeight = 0;
            }
            child.layout(currentLeft, currentTop, currentLeft + childWidth, currentTop + childHeight);
            currentLeft += childWidth + itemSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
