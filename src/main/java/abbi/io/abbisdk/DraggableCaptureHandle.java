/*
 * Shows an image marker that the user drags around, and reports its center to a PositionListener
 * on every touch event. Down and move events report endDrag as false, and up reports true.
 * Coordinates come from getX and getY, so they are relative to the parent. centerOn lets other
 * code place the marker by its center instead of its corner.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Draggable marker image that is used to pick the view under it.
 */
public class DraggableCaptureHandle extends AppCompatImageView implements View.OnTouchListener {

    /**
     * These hold the view's position at ACTION_DOWN; downRawX and downRawY hold the finger's raw
     * screen position at the same moment.
     */
    private int startX, startY;

    private PositionListener listener;
    private float downRawX;
    private float downRawY;

    public interface PositionListener {
        public void onPositionChanged(int x, int y, boolean endDrag);
    }

    public DraggableCaptureHandle(Context context, PositionListener listener) {
        super(context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
        ViewCompat.setElevation(this, 4);

        ImageLoader.getInstance().loadImage(ImagePaths.captureRegionMarker, this);

        setOnTouchListener(this);

        this.listener = listener;
    }

    /**
     * The view moves by the finger's raw offset from the down point, so it does not jump to the
     * finger. For example, a down at raw (100,200) with the view at (40,60), then a move to
     * (130,190), gives an offset of (30,-10) and places the view at (70,50). Returning true for
     * ACTION_DOWN is what keeps the move and up events arriving.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = (int) v.getX();
                startY = (int) v.getY();
                // The center is reported as the position plus half the width and height.
                listener.onPositionChanged(
                        (int) v.getX() + v.getWidth() / 2,
                        (int) v.getY() + v.getHeight() / 2, false);
                break;
            case MotionEvent.ACTION_MOVE:

                float offsetX = event.getRawX() - downRawX;
                float offsetY = event.getRawY() - downRawY;

                v.setX((int) (startX + offsetX));
                v.setY((int) (startY + offsetY));

                listener.onPositionChanged((int) v.getX() + v.getWidth() / 2,
                        (int) v.getY() + v.getHeight() / 2, false);
                break;
            case MotionEvent.ACTION_UP:
                listener.onPositionChanged((int) v.getX() + v.getWidth() / 2,
                        (int) v.getY() + v.getHeight() / 2, true);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Before the first layout pass the width and height are 0, so the top-left corner lands on
     * (x,y).
     */
    public void centerOn(int x, int y) {
        setX(x - getWidth()/2);
        setY(y - getHeight()/2);
    }
}
