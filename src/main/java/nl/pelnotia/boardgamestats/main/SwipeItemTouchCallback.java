/*
 * Connects RecyclerView's ItemTouchHelper to the app's listeners. Drag start, moves and drag end
 * go to the MoveActionsListener, and left or right swipes go to the SwipeActionListener by adapter
 * position. While a row is being swiped, a colored band with an optional icon is painted behind
 * it. A null move listener turns off long-press drag, and a null swipe listener turns off swiping.
 * swipeAllowed is asked for each row, so single rows can refuse a swipe.
 */
package nl.pelnotia.boardgamestats.main;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import nl.pelnotia.boardgamestats.R;

class SwipeItemTouchCallback extends ItemTouchHelper.SimpleCallback {
    final Activity activity;
    final int dragFlags;
    final AppUtils.SwipeActionListener listener;
    final AppUtils.MoveActionsListener moveListener;
    /**
     * The caller shares this Paint, and each swipe frame recolors it. After a draw it holds the
     * header background color.
     */
    final Paint paint;
    /**
     * Sets the band height when positive. Zero or less means the full row height, and a
     * ViewHolderSwipeHeightProvider overrides both.
     */
    final float rowHeight;
    final int swipeDirs;
    final int swipeLeftColorId;
    /**
     * An icon id of 0 means that side draws only the colored band.
     */
    final int swipeLeftIconId;
    final int swipeRightColorId;
    final int swipeRightIconId;

    SwipeItemTouchCallback(int superDragDirs, int superSwipeDirs, AppUtils.SwipeActionListener listener, int dragFlags, int swipeDirs, AppUtils.MoveActionsListener moveListener, float rowHeight, Paint paint, Activity activity, int swipeRightColorId, int swipeRightIconId, int swipeLeftColorId, int swipeLeftIconId) {
        // superDragDirs and superSwipeDirs go to the superclass. getMovementFlags builds its flags
        // from dragFlags and swipeDirs instead.
        super(superDragDirs, superSwipeDirs);
        this.listener = listener;
        this.dragFlags = dragFlags;
        this.swipeDirs = swipeDirs;
        this.moveListener = moveListener;
        this.rowHeight = rowHeight;
        this.paint = paint;
        this.activity = activity;
        this.swipeRightColorId = swipeRightColorId;
        this.swipeRightIconId = swipeRightIconId;
        this.swipeLeftColorId = swipeLeftColorId;
        this.swipeLeftIconId = swipeLeftIconId;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // moveStarted fires only when a drag begins. It fires before the superclass updates its
        // selection.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && this.moveListener != null) {
            this.moveListener.moveStarted(viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView also runs when a swipe ends, so moveDone can arrive without an earlier
        // moveStarted.
        super.clearView(recyclerView, viewHolder);
        if (this.moveListener != null) {
            this.moveListener.moveDone(viewHolder);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        if (this.moveListener != null) {
            // Either position can be RecyclerView.NO_POSITION (-1) while adapter updates are
            // pending, and it is passed on unchecked.
            this.moveListener.move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        }
        // Returns true even when there is no listener, so ItemTouchHelper always treats the move
        // as done.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return this.moveListener != null && this.moveListener.moveWithLongPressAllowed();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag directions always come from dragFlags. A disallowed row with dragFlags UP|DOWN can
        // still be dragged but not swiped.
        return makeMovementFlags(this.dragFlags, (this.listener != null && this.listener.swipeAllowed(viewHolder)) ? this.swipeDirs : 0);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (this.listener == null || !this.listener.swipeAllowed(viewHolder)) {
            return 0;
        }
        // Allowed rows fall back to the superclass default, which is superSwipeDirs and not
        // swipeDirs.
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Any other direction than left or right is ignored.
        if (direction == ItemTouchHelper.LEFT && this.listener != null) {
            this.listener.swipedLeft(viewHolder.getAdapterPosition());
        } else if (direction == ItemTouchHelper.RIGHT && this.listener != null) {
            this.listener.swipedRight(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only while swiping: paint the background and icon behind the row
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            // This is the full row height, while slidesAtHeight is the height of the band,
            // measured up from the row bottom.
            float height = ((float) itemView.getBottom()) - ((float) itemView.getTop());
            float slidesAtHeight = this.rowHeight > 0.0f ? this.rowHeight : height;
            if (viewHolder instanceof AppUtils.ViewHolderSwipeHeightProvider) {
                slidesAtHeight = ((AppUtils.ViewHolderSwipeHeightProvider) viewHolder).getSwipeHeight();
            }
            int intHeight = (int) slidesAtHeight;
            // Example: a 120 px band gives textOffset 40, a 60×60 icon and an icon top 30 px into
            // the band, so the icon is centered vertically.
            int textOffset = intHeight / 3;
            // A dX of exactly 0 falls into the left branch, where both rectangles have zero width.
            if (dX > 0.0f) {
                this.paint.setColor(ContextCompat.getColor(this.activity, this.swipeRightColorId));
                // The band's right edge is dX, so its width follows the swipe distance.
                RectF iconRect = new RectF((float) itemView.getLeft(), ((float) itemView.getTop()) + (height - slidesAtHeight), dX, (float) itemView.getBottom());
                c.drawRect(iconRect, this.paint);
                // The strip above the band is painted with the header background. For a 150 px row
                // with a 120 px band it covers the top 30 px, and it is empty when the band fills
                // the row.
                RectF leftRect = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, ((float) itemView.getTop()) + (height - slidesAtHeight));
                this.paint.setColor(ContextCompat.getColor(this.activity, R.color.listSegmentHeaderBackground));
                c.drawRect(leftRect, this.paint);
                if (this.swipeRightIconId != 0) {
                    Drawable icon = ContextCompat.getDrawable(this.activity, this.swipeRightIconId);
                    icon.setBounds(0, 0, intHeight / 2, intHeight / 2);
                    // The icon is drawn at x = textOffset, so 40 to 100 px in the 120 px example.
                    c.translate((float) textOffset, ((float) itemView.getTop()) + (height - slidesAtHeight) + (intHeight / 4));
                    icon.draw(c);
                }
            } else {
                this.paint.setColor(ContextCompat.getColor(this.activity, this.swipeLeftColorId));
                // dX is negative here, so the band runs from right + dX to the right edge.
                RectF iconRect = new RectF(((float) itemView.getRight()) + dX, ((float) itemView.getTop()) + (height - slidesAtHeight), (float) itemView.getRight(), (float) itemView.getBottom());
                c.drawRect(iconRect, this.paint);
                RectF rightRect = new RectF(((float) itemView.getRight()) + dX, (float) itemView.getTop(), (float) itemView.getRight(), ((float) itemView.getTop()) + (height - slidesAtHeight));
                this.paint.setColor(ContextCompat.getColor(this.activity, R.color.listSegmentHeaderBackground));
                c.drawRect(rightRect, this.paint);
                if (this.swipeLeftIconId != 0) {
                    Drawable icon = ContextCompat.getDrawable(this.activity, this.swipeLeftIconId);
                    icon.setBounds(0, 0, intHeight / 2, intHeight / 2);
                    // With textOffset 40 and a 60 px icon, the icon spans right−80 to right−20.
                    c.translate(((float) itemView.getRight()) - (((float) textOffset) * 2.0f), ((float) itemView.getTop()) + (height - slidesAtHeight) + (intHeight / 4));
                    icon.draw(c);
                }
            }
        }
        // Runs for every action state, so the superclass still moves the row by dX and dY during
        // drags as well as swipes.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
