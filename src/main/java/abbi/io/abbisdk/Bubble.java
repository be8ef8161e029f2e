package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The tooltip bubble of a walk-through step. A full-size layer is laid over the activity's front
 * root, and inside it a body, painted by TooltipBubbleDrawable (shadow) under BubbleDrawable
 * (fill), holds a text or a content layout and points its arrow at an anchor view or rectangle.
 */
public class Bubble {

    /**
     * The side of the anchor the bubble sits on. The arrow is on the body's opposite edge.
     */
    public enum ArrowSide {TOP, BOTTOM, LEFT, RIGHT}

    public interface Listener {
        void onShow();

        void onHide();

        /**
         * A tap on the body of a bubble that takes no touches itself.
         */
        void dispatchTouch(MotionEvent event);
    }

    public interface Controller {
        /**
         * Moves the bubble into the host's window when it is not there, places it again and plays
         * the entrance animation on its body.
         */
        void update(@NonNull View host, @Nullable AnimationConfig animation);

        void setVisibility(int visibility);

        void hide();

        void destroy();

        /**
         * Follows an anchor that moved by (dx, dy).
         */
        void moveTo(int dx, int dy);

        /**
         * Points the bubble at a rectangle, in the coordinates of the root it is shown in.
         */
        void setBounds(@Nullable Rect bounds);
    }

    public static class BubbleConfig {
        final int id;
        @Nullable
        PromotionLayout accessibleView;
        @Nullable
        WeakReference<View> anchor;
        @NonNull
        ArrowSide arrowSide = ArrowSide.TOP;
        /**
         * Kept as given; neither drawable paints a border.
         */
        @Nullable
        Integer borderColor;
        @Nullable
        Rect bounds;
        /**
         * Both touchable and hideOnTap default to true.
         */
        boolean touchable = true, hideOnTap = true, targetMatched, animated;
        @Nullable
        String text;
        @Nullable
        Typeface typeface;
        /**
         * radius is the fill's corner radius and cornerRadius the shadow's; both take the same value.
         */
        float radius, cornerRadius;
        /**
         * A size of 0 or less keeps the TextView's default text size; a positive size is in
         * pixels.
         */
        double fontSize;
        /**
         * As in PromotionStyle, the backcover colour is the text colour and the tint the fill.
         */
        @Nullable
        String textColor;
        /**
         * White unless setTint is given a non-null value.
         */
        int fillColor = Color.WHITE;
        /**
         * The fade-in length in milliseconds, used only when animated is set.
         */
        long duration;
        /**
         * Kept as given (the spotlight's offset around the target); the arrow tip meets the anchor's edge.
         */
        int offset;
        @Nullable
        Listener listener;
        @Nullable
        PromotionStyle.Gradient gradient;
        @Nullable
        PromotionStyle.Shadow shadow;
        /**
         * 0 or less means wrap the content; a positive value is the content's size in pixels, and
         * the body adds its padding on both sides.
         */
        int width, height;

        public BubbleConfig(int id) {
            this.id = id;
        }

        public BubbleConfig setAccessibleView(@Nullable PromotionLayout accessibleView) {
            this.accessibleView = accessibleView;
            return this;
        }

        public BubbleConfig setAnchor(@Nullable View anchor, @NonNull ArrowSide arrowSide, @Nullable Integer borderColor) {
            // Held weakly, so the bubble never keeps the anchor alive; once it is collected, the
            // layer falls back to bounds or centres the body.
            this.anchor = anchor != null ? new WeakReference<>(anchor) : null;
            this.arrowSide = arrowSide;
            this.borderColor = borderColor;
            return this;
        }

        public BubbleConfig setBounds(@Nullable Rect bounds) {
            // Kept as given; BubbleLayer copies it when the bubble is shown.
            this.bounds = bounds;
            return this;
        }

        public BubbleConfig setTouchable(boolean touchable) {
            this.touchable = touchable;
            return this;
        }

        public BubbleConfig setHideOnTap(boolean hideOnTap) {
            this.hideOnTap = hideOnTap;
            return this;
        }

        public BubbleConfig setTargetMatched(boolean targetMatched) {
            this.targetMatched = targetMatched;
            return this;
        }

        public BubbleConfig setText(@Nullable String text) {
            this.text = text;
            return this;
        }

        public BubbleConfig setTypeface(@Nullable Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public BubbleConfig setCornerRadius(int cornerRadius) {
            this.radius = cornerRadius;
            this.cornerRadius = cornerRadius;
            return this;
        }

        public BubbleConfig setFontSize(double fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public BubbleConfig setBackcoverColor(@Nullable String color) {
            this.textColor = color;
            return this;
        }

        public BubbleConfig setTint(@Nullable Integer tint) {
            if (tint != null) {
                this.fillColor = tint;
            }
            return this;
        }

        public BubbleConfig setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public BubbleConfig setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public BubbleConfig setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public BubbleConfig setListener(@Nullable Listener listener) {
            this.listener = listener;
            return this;
        }

        public BubbleConfig setGradient(@Nullable PromotionStyle.Gradient gradient) {
            this.gradient = gradient;
            return this;
        }

        public BubbleConfig setShadow(@Nullable PromotionStyle.Shadow shadow) {
            this.shadow = shadow;
            return this;
        }

        public BubbleConfig setWidth(int width) {
            this.width = width;
            return this;
        }

        public BubbleConfig setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * Returns the same object, and the layer keeps reading arrowSide, touchable, hideOnTap and
         * listener from it, so later setter calls still change those.
         */
        public BubbleConfig build() {
            return this;
        }
    }

    /**
     * Adds the bubble over the activity's front root; it is placed on the next layout pass.
     */
    @NonNull
    public static Controller show(@NonNull Activity activity, @NonNull BubbleConfig config) {
        BubbleLayer layer = new BubbleLayer(activity, config);
        DisplayUtils.addViewToDecor(activity, layer, true);
        if (config.animated) {
            // Starts fully transparent and fades to opaque over config.duration.
            layer.setAlpha(0f);
            layer.animate().alpha(1f).setDuration(config.duration);
        }
        if (config.listener != null) {
            // Called at once, before the first layout and before any fade has run.
            config.listener.onShow();
        }
        return layer;
    }

    @SuppressLint("ViewConstructor")
    private static class BubbleLayer extends FrameLayout implements Controller {
        @NonNull
        private final BubbleConfig config;
        @NonNull
        private final FrameLayout body;
        @NonNull
        private final BubbleDrawable fill;
        @NonNull
        private final TooltipBubbleDrawable shadow;
        @Nullable
        private final WeakReference<View> anchorRef;
        @Nullable
        private Rect bounds;
        /**
         * The arrow's length; the body is inset by it on every side.
         */
        private final int arrowSize = DisplayUtils.dpToPx(10);

        BubbleLayer(@NonNull Activity activity, @NonNull BubbleConfig config) {
            super(activity);
            this.config = config;
            setId(config.id);
            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            anchorRef = config.anchor;
            // Copied, so later changes to the caller's rectangle do not move the bubble.
            bounds = config.bounds != null ? new Rect(config.bounds) : null;

            fill = new BubbleDrawable(config);
            shadow = new TooltipBubbleDrawable(config);
            body = new FrameLayout(activity);
            body.setBackground(new LayerDrawable(new Drawable[]{shadow, fill}));
            if (config.shadow != null) {
                // The shadow layer of a path is drawn only in software before API 28.
                body.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // 10 dp of arrow plus 8 dp on each side: 18 dp, or 36 px at density 2.
            int padding = arrowSize + DisplayUtils.dpToPx(8);
            body.setPadding(padding, padding, padding, padding);

            View content = config.accessibleView;
            if (content == null) {
                TextView textView = new TextView(activity);
                textView.setText(config.text);
                textView.setGravity(Gravity.CENTER);
                if (config.typeface != null) {
                    textView.setTypeface(config.typeface);
                }
                if (config.fontSize > 0) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) config.fontSize);
                }
                // Black when no colour results from the backcover colour.
                Integer textColor = DisplayUtils.parseColorWithAlpha(config.textColor, 1f);
                textView.setTextColor(textColor != null ? textColor : Color.BLACK);
                content = textView;
            }
            // With a fixed size the content fills the body inside its padding.
            body.addView(content, new FrameLayout.LayoutParams(
                    config.width > 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    config.height > 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(body, new FrameLayout.LayoutParams(
                    config.width > 0 ? config.width + 2 * padding : ViewGroup.LayoutParams.WRAP_CONTENT,
                    config.height > 0 ? config.height + 2 * padding : ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Lays the body out on the anchor's side, kept inside this layer, and points both
         * drawables' arrows at the anchor.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // super.onLayout is not called; the body is the only child and is placed here by hand,
            // at its measured size.
            int w = body.getMeasuredWidth();
            int h = body.getMeasuredHeight();
            int layerW = right - left;
            int layerH = bottom - top;

            Rect target = new Rect();
            View anchor = anchorRef != null ? anchorRef.get() : null;
            if (anchor != null) {
                int[] anchorLoc = ViewLocator.getLocationOnScreen(anchor);
                int[] layerLoc = ViewLocator.getLocationOnScreen(this);
                // The difference of the two screen positions gives the anchor's rectangle in this
                // layer's coordinates.
                target.set(anchorLoc[0] - layerLoc[0], anchorLoc[1] - layerLoc[1],
                        anchorLoc[0] - layerLoc[0] + anchor.getWidth(), anchorLoc[1] - layerLoc[1] + anchor.getHeight());
            } else if (bounds != null) {
                target.set(bounds);
            } else {
                // Nothing to point at: the body is centred, without an arrow.
                int x = (layerW - w) / 2;
                int y = (layerH - h) / 2;
                fill.setArrow(null, arrowSize, null);
                shadow.setArrow(null, arrowSize, null);
                body.layout(x, y, x + w, y + h);
                return;
            }

            // A side the body does not fit on gives way to the opposite one; when it fits on
            // neither horizontal side, it goes above or below.
            ArrowSide side = config.arrowSide;
            // With layerW 1080, w 600 and a target from 300 to 780, the body fits on neither side,
            // since 300 - 600 < 0 and 780 + 600 > 1080, so it goes to TOP.
            if ((side == ArrowSide.LEFT || side == ArrowSide.RIGHT) && target.left - w < 0 && target.right + w > layerW) {
                side = ArrowSide.TOP;
            }
            // Only one switch is made; the new side is not tested for room, and the clamp below
            // keeps the body inside the layer.
            if (side == ArrowSide.TOP && target.top - h < 0) {
                side = ArrowSide.BOTTOM;
            } else if (side == ArrowSide.BOTTOM && target.bottom + h > layerH) {
                side = ArrowSide.TOP;
            } else if (side == ArrowSide.LEFT && target.left - w < 0) {
                side = ArrowSide.RIGHT;
            } else if (side == ArrowSide.RIGHT && target.right + w > layerW) {
                side = ArrowSide.LEFT;
            }

            int x, y;
            switch (side) {
                case BOTTOM:
                    x = target.centerX() - w / 2;
                    y = target.bottom;
                    break;
                case LEFT:
                    x = target.left - w;
                    y = target.centerY() - h / 2;
                    break;
                case RIGHT:
                    x = target.right;
                    y = target.centerY() - h / 2;
                    break;
                case TOP:
                default:
                    x = target.centerX() - w / 2;
                    y = target.top - h;
                    break;
            }
            // A body wider than the layer gets x = 0 and runs past the right edge; the same holds
            // for height.
            x = Math.max(0, Math.min(x, layerW - w));
            y = Math.max(0, Math.min(y, layerH - h));

            // The anchor's centre relative to the body's inset rectangle, as the drawables take
            // it; they draw the tip on the edge that faces the anchor.
            Point tip = new Point(target.centerX() - x - arrowSize, target.centerY() - y - arrowSize);
            fill.setArrow(side, arrowSize, tip);
            shadow.setArrow(side, arrowSize, tip);
            body.layout(x, y, x + w, y + h);
        }

        /**
         * Touches outside the body pass through the layer. On the body, a touchable bubble hands
         * them to its content; one that is not hands the tap to its listener instead.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            Rect hit = new Rect();
            body.getHitRect(hit);
            // The event is in this layer's coordinates, the same ones as the body's hit rectangle.
            if (!hit.contains((int) event.getX(), (int) event.getY())) {
                return false;
            }
            if (!config.touchable) {
                // Only the down event reaches the listener; the rest of the gesture is consumed.
                if (config.listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    config.listener.dispatchTouch(event);
                }
                return true;
            }
            // The content's result is ignored: a touch on the body is always consumed.
            super.dispatchTouchEvent(event);
            // The layer is hidden only after the content has been handed the up event.
            if (config.hideOnTap && event.getAction() == MotionEvent.ACTION_UP) {
                hide();
            }
            return true;
        }

        @Override
        public void update(@NonNull View host, @Nullable AnimationConfig animation) {
            View root = host.getRootView();
            // If the layer is already in this root it is only laid out again.
            if (root instanceof ViewGroup && root != getParent()) {
                // A view that still has a parent cannot be added elsewhere, so it is removed
                // first.
                DisplayUtils.removeViewFromDecor(this);
                ((ViewGroup) root).addView(this);
            }
            requestLayout();
            ObjectAnimator animator = ViewSlideAnimator.createSlideAnimator(body, animation, true);
            if (animator != null) {
                animator.start();
            }
        }

        @Override
        public void hide() {
            // Hiding only sets GONE and the layer stays attached; destroy removes it.
            setVisibility(View.GONE);
            if (config.listener != null) {
                // onHide runs on every call, also when the layer is already hidden.
                config.listener.onHide();
            }
        }

        @Override
        public void destroy() {
            DisplayUtils.removeViewFromDecor(this);
        }

        @Override
        public void moveTo(int dx, int dy) {
            // An anchor view is measured again on layout; a rectangle is moved with it.
            if (anchorRef == null && bounds != null) {
                bounds.offset(dx, dy);
            }
            requestLayout();
        }

        @Override
        public void setBounds(@Nullable Rect newBounds) {
            // Copied, so later changes to the caller's rectangle do not move the bubble.
            bounds = newBounds != null ? new Rect(newBounds) : null;
            requestLayout();
        }
    }
}
