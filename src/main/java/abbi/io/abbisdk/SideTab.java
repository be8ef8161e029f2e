package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

/**
 * Side-tab launcher: a tab docked to one edge of the screen. ViewSlideAnimator slides a tab a short
 * way from the edge it is docked to.
 */
public class SideTab {

    public enum Direction {
        LEFT, RIGHT, TOP, BOTTOM
    }

    public static class TabView extends FrameLayout {

        @NonNull
        private final Direction direction;

        /**
         * The edge is fixed for the life of the view. ViewSlideAnimator reads it to choose the
         * slide direction.
         */
        public TabView(Context context, @NonNull Direction direction) {
            super(context);
            this.direction = direction;
        }

        @NonNull
        public Direction getDirection() {
            return direction;
        }
    }
}
