/*
 * Renders one step of a walk-thru flow as a fixed 136×96dp card. Its child views and hand-drawn
 * lines follow the bound CampaignItem. setObject stores the item and calls refresh, which sets
 * visibility, icon, title, badges and background from the item's code and its expanded, checked,
 * visible and enabled flags. draw then adds connector lines, a pinned arrow and a dashed frame for
 * collapsed steps. A click expands the step when allowed, refreshes the card, and reports the
 * step's position to the StepListener. StepDecoration reads the item back through getCurrentObject
 * to draw links between cards.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StepView extends RelativeLayout implements View.OnClickListener {

    /**
     * Button-style titles shown instead of the step title while a step is expanded.
     */
    @NonNull
    private static String goToStepLabel = "GO TO THIS STEP";
    @NonNull
    private static String previewLabel = "Preview Campaign";
    @NonNull
    private static String goToSplitLabel = "GO TO THIS SPLIT";
    @NonNull
    private static String captureLabel = "CAPTURE STEP";
    @NonNull
    private static String recaptureLabel = "RE-CAPTURE STEP";
    @NonNull
    private static String previewStepLabel = "PREVIEW STEP";
    @NonNull
    private static String orangeColor = "#ff9634";
    @NonNull
    private static String pinkColor = "#ff3299";

    /**
     * stepPaint's style and path effect are changed inside draw, so its state depends on the last
     * draw pass.
     */
    private Paint stepPaint;
    private Paint arrowPaint;
    /**
     * Orange stroke for the in-card lines that line up with StepDecoration's connectors.
     */
    private Paint linePaint;
    private Paint dashPaint;
    private TextView titleView;
    private ImageView iconView;
    private TextView numberView;
    private ImageView arrowView;
    private View overlayView;
    private TextView branchLabel;
    private TextView noLabel;
    private TextView modifiedBadge;
    private View modifiedDot;
    /**
     * May be null; onClick checks before notifying.
     */
    private StepListener listener;
    /**
     * Null hides the whole card through alpha 0 in refresh.
     */
    @Nullable
    private CampaignItem step;
    /**
     * Last icon path loaded, compared case-insensitively so refresh reloads the image only when
     * the path changes.
     */
    @Nullable
    private String currentIcon;
    /**
     * Only affects codes 0 and 1, where it chooses recapture over preview for checked expanded
     * steps.
     */
    protected boolean editable;

    /**
     * Builds every child view once, most of them hidden. refresh only toggles their visibility and
     * text afterwards.
     */
    public StepView(Context context, StepListener listener, boolean editable) {
        super(context);
        this.editable = editable;
        this.listener = listener;
        LayoutParams params = new LayoutParams(DisplayUtils.dpToPx(136), DisplayUtils.dpToPx(96));
        setLayoutParams(params);
        setBackgroundColor(Color.TRANSPARENT);
        setOnClickListener(this);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(11);
        titleView.setIncludeFontPadding(false);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        // Title takes the bottom 32dp, single line, truncated with an ellipsis.
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(32));
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(ALIGN_PARENT_LEFT);
        addView(titleView, params);
        iconView = new ImageView(context);
        params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = DisplayUtils.dpToPx(16);
        ViewCompat.setElevation(iconView, 2);
        addView(iconView, params);
        numberView = new TextView(context);
        // setTextAlignment exists only from API 17, so older devices keep the default alignment.
        if (Build.VERSION.SDK_INT >= 17) {
            numberView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        numberView.setTextSize(11);
        numberView.setTextColor(Color.parseColor("#202225"));
        params = new LayoutParams(DisplayUtils.dpToPx(24), DisplayUtils.dpToPx(16));
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = DisplayUtils.dpToPx(4);
        params.leftMargin = DisplayUtils.dpToPx(8);
        addView(numberView, params);
        arrowView = new ImageView(context);
        // Loaded once here. refresh shows it only for expanded, unchecked steps and re-centres it
        // on the icon.
        arrowView.setVisibility(View.INVISIBLE);
        loadIcon(ImagePaths.gotoStep, arrowView);
        params = new LayoutParams(DisplayUtils.dpToPx(24), DisplayUtils.dpToPx(18));
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);
        params.leftMargin = DisplayUtils.dpToPx(16);
        addView(arrowView, params);
        // Bottom "NO" text for split steps (code 5) while collapsed.
        noLabel = new TextView(context);
        noLabel.setVisibility(View.INVISIBLE);
        noLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        noLabel.setTextColor(Color.parseColor(orangeColor));
        noLabel.setTextSize(10);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(16));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(noLabel, params);
        // Shows the split's title at 48dp from the top in place of titleView for collapsed split
        // steps.
        branchLabel = new TextView(context);
        branchLabel.setVisibility(View.INVISIBLE);
        branchLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        branchLabel.setTextColor(Color.parseColor(orangeColor));
        branchLabel.setTextSize(13);
        branchLabel.setTextColor(Color.parseColor("#333333"));
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(16));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = DisplayUtils.dpToPx(48);
        addView(branchLabel, params);
        modifiedBadge = new TextView(context);
        modifiedBadge.setText("MODIFIED");
        modifiedBadge.setTextColor(Color.WHITE);
        modifiedBadge.setTextSize(8);
        modifiedBadge.setGravity(Gravity.CENTER);
        modifiedBadge.setVisibility(View.INVISIBLE);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.parseColor(pinkColor));
        int borderRadius = DisplayUtils.dpToPx(8);
        // The radii come in corner pairs from top-left clockwise, so only the left corners are
        // rounded and the badge sits flush against the right edge.
        background.setCornerRadii(new float[]{borderRadius, borderRadius, 0, 0, 0, 0, borderRadius, borderRadius});
        modifiedBadge.setBackground(background);
        params = new LayoutParams(DisplayUtils.dpToPx(47), DisplayUtils.dpToPx(16));
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = DisplayUtils.dpToPx(8);
        addView(modifiedBadge, params);
        modifiedDot = new TextView(context);
        modifiedDot.setVisibility(View.INVISIBLE);
        background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor(pinkColor));
        background.setCornerRadius(DisplayUtils.dpToPx(8));
        modifiedDot.setBackground(background);
        params = new LayoutParams(DisplayUtils.dpToPx(16), DisplayUtils.dpToPx(16));
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        params.topMargin = DisplayUtils.dpToPx(8);
        params.rightMargin = DisplayUtils.dpToPx(33);
        addView(modifiedDot, params);
        // Added last so it lies above every other child. refresh shows it while the step is
        // selected.
        overlayView = new View(context);
        overlayView.setBackgroundColor(Color.parseColor("#fafafa"));
        overlayView.setAlpha(0.5f);
        overlayView.setVisibility(View.INVISIBLE);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(overlayView, params);
        stepPaint = new Paint();
        stepPaint.setColor(Color.parseColor("#01b768"));
        stepPaint.setStrokeWidth(DisplayUtils.dpToPx(1));
        stepPaint.setStyle(Paint.Style.FILL);
        stepPaint.setStrokeJoin(Paint.Join.ROUND);
        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor("#FF8B2E"));
        arrowPaint.setStrokeWidth(DisplayUtils.dpToPx(1));
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeJoin(Paint.Join.ROUND);
        arrowPaint.setPathEffect(new CornerPathEffect(DisplayUtils.dpToPx(4)));
        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStrokeWidth(DisplayUtils.dpToPx(1));
        dashPaint.setColor(Color.parseColor("#9bc6e2"));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{DisplayUtils.dpToPx(2), DisplayUtils.dpToPx(2)}, 0));
        // Forces software rendering for this view's drawing, including the dashed and
        // corner-rounded paths in draw.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor(orangeColor));
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(1));
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Every change of bound item goes through refresh so the card matches the new data at once.
     */
    public void setObject(CampaignItem object) {
        this.step = object;
        refresh();
    }

    /**
     * Expands the step unless it is hidden, or it is a code 7 step that is checked or has type 1.
     * Nothing here collapses a step, and the listener is notified even when step is null.
     */
    @Override
    public void onClick(View v) {
        if (step != null) {
            if (!(step.isHidden())) {
                if (!(step.getCode() == 7 && (step.isChecked() || step.getType() == 1))) {
                    step.setExpanded(true);
                }
            }
            refresh();
        }
        if (listener != null) {
            listener.onStepClicked(step != null ? step.getPosition() : null);
        }
    }

    /**
     * Rebuilds the card in a fixed order. It resets optional children, sets background and number,
     * picks icon and title by code, lets isVisible override them, applies the icon, places the
     * arrow, then shows a badge.
     */
    private void refresh() {
        if (this.step == null) {
            setAlpha(0);
            return;
        }
        setAlpha(1);
        overlayView.setVisibility(step.isSelected() ? View.VISIBLE : View.INVISIBLE);
        // Resetting first keeps a badge, NO label or hidden title from a previously bound item
        // from carrying over.
        modifiedBadge.setVisibility(View.INVISIBLE);
        modifiedDot.setVisibility(View.INVISIBLE);
        noLabel.setVisibility(View.INVISIBLE);
        branchLabel.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.VISIBLE);
        setBackgroundColor(step.isExpanded() ? Color.WHITE : Color.TRANSPARENT);
        // Expanded cards get a white background and raised elevation so they stand out over the
        // flat chart.
        ViewCompat.setElevation(this, step.isExpanded() ? 20 : 0);
        iconView.setVisibility(View.VISIBLE);
        numberView.setText(String.format("%d", step.getCount()));
        numberView.setVisibility(step.isExpanded() ? View.VISIBLE : View.INVISIBLE);
        String icon = null;
        String title = null;
        // Codes outside 0 to 7 leave icon and title null, so the title becomes empty and the
        // previous icon stays.
        switch (step.getCode()) {
            case 0:
            case 1:
                icon = (step.isExpanded() && step.isChecked() && editable) ? ImagePaths.wtRecaptureStep : ImagePaths.wtStep;
                // Worked example: expanded and checked gives RE-CAPTURE STEP when editable or
                // PREVIEW STEP otherwise. Expanded and unchecked gives GO TO THIS STEP. Collapsed
                // shows the step's own title.
                title = step.isExpanded() ? step.isChecked() ? editable
                        ? recaptureLabel
                        : previewStepLabel
                        : goToStepLabel
                        : step.getTitle();
                break;
            case 2:
                icon = ImagePaths.wtPopupStep;
                title = step.isExpanded() ? step.isChecked()
                        ? previewStepLabel
                        : goToStepLabel
                        : step.getTitle();
                break;
            case 3:
                icon = ImagePaths.wtWaitforStep;
                title = step.isExpanded() ? step.isChecked()
                        ? previewStepLabel
                        : goToStepLabel
                        : step.getTitle();
                break;
            case 4:
                icon = ImagePaths.wtWdataStep;
                title = step.isExpanded() ? goToStepLabel : step.getTitle();
                break;
            case 5:
                icon = ImagePaths.splitOutlined;
                title = step.isExpanded() ? goToSplitLabel : step.getTitle();
                // Collapsed splits replace the bottom title with the middle branch label plus NO
                // below it, matching the lines draw adds for code 5.
                if (!step.isExpanded()) {
                    noLabel.setVisibility(View.VISIBLE);
                    noLabel.setText("NO");
                    branchLabel.setVisibility(View.VISIBLE);
                    branchLabel.setText(title);
                    titleView.setVisibility(View.INVISIBLE);
                }
                break;
            case 6:
                icon = step.isExpanded() ? ImagePaths.wtAutoStep : ImagePaths.wtPendingStep;
                title = step.isExpanded() ? step.isChecked() ? captureLabel : goToStepLabel : step.getTitle();
                break;
            case 7:
                // For this code the icon path comes from the item's description, not from
                // ImagePaths.
                icon = step.getDescription();
                title = step.isExpanded() ? previewLabel : step.getTitle();
                break;
        }
        // Applied after the switch, so for visible steps these icons and titles win over whatever
        // the code chose.
        if (step.isVisible()) {
            icon = step.isExpanded() && step.isChecked()
                    ? ImagePaths.wtRecaptureStep
                    : ImagePaths.wtCapturePendingStep;
            title = step.isExpanded() ? step.isChecked()
                    ? recaptureLabel
                    : goToStepLabel
                    : step.getTitle();
        }
        titleView.setText(title != null ? title : "");
        if (icon != null && !icon.equalsIgnoreCase(currentIcon)) {
            loadIcon(icon, iconView);
            currentIcon = icon;
            // The split icon is 24dp; every other icon is 40dp.
            int iconSize = DisplayUtils.dpToPx(icon.equalsIgnoreCase(ImagePaths.splitOutlined) ? 24 : 40);
            LayoutParams params = (LayoutParams) iconView.getLayoutParams();
            params.height = iconSize;
            params.width = iconSize;
        }
        if (step.isExpanded() && !step.isChecked()) {
            arrowView.setVisibility(View.VISIBLE);
            LayoutParams iconParams = (LayoutParams) iconView.getLayoutParams();
            LayoutParams arrowParams = (LayoutParams) arrowView.getLayoutParams();
            // Centres the arrow on the icon. With a 16dp icon margin, a 40dp icon and an 18dp
            // arrow, the top margin is 16 + 20 - 9 = 27dp.
            arrowParams.topMargin = iconParams.topMargin + iconParams.height / 2 - arrowParams.height / 2;
        } else {
            arrowView.setVisibility(View.INVISIBLE);
            if (step.isChecked()) {
                // Requests a redraw so draw paints the checked frame for the current state.
                invalidate();
            }
        }
        // Enabled steps show the full MODIFIED badge when expanded and only the small dot when
        // collapsed.
        if (step.isEnabled()) {
            if (step.isExpanded()) {
                modifiedBadge.setVisibility(View.VISIBLE);
            } else {
                modifiedDot.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs after super.draw, so everything here is painted over the children. All of it is skipped
     * for expanded steps.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        if (step != null && !step.isExpanded()) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // getColor must return a valid colour.
            stepPaint.setColor(Color.parseColor(step.getColor()));
            if (step.getCode() == 5) {
                // Vertical line from the NO label up through the branch label, plus a horizontal
                // line from the icon's right edge to the card's right edge.
                canvas.drawLine(getWidth() >> 1, noLabel.getY(), getWidth() >> 1, branchLabel.getY() + branchLabel.getHeight(), linePaint);
                canvas.drawLine(iconView.getX() + iconView.getWidth(), iconView.getY() + (iconView.getHeight() >> 1), getWidth(), iconView.getY() + (iconView.getHeight() >> 1), linePaint);
            }
            if (step.getPosition() != null && step.getPosition().y != 1) {
                // Links the card's top edge down to the icon for steps not in the first row,
                // continuing StepDecoration's top stub.
                canvas.drawLine(getWidth() >> 1, 0, getWidth() >> 1, iconView.getY(), linePaint);
            }
            if (step.isPinned()) {
                // Outlined arrow, 15dp long and 24dp tall, with its tip 3dp left of the icon and
                // pointing at it.
                int fromX = (int) iconView.getX() - DisplayUtils.dpToPx(3);
                int fromY = (int) iconView.getY() + (iconView.getHeight() / 2);
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(fromX, fromY);
                path.lineTo(fromX - DisplayUtils.dpToPx(15), fromY - DisplayUtils.dpToPx(12));
                path.lineTo(fromX - DisplayUtils.dpToPx(15), fromY + DisplayUtils.dpToPx(12));
                path.lineTo(fromX, fromY);
                path.close();
                canvas.drawPath(path, arrowPaint);
            }
            if (step.isChecked()) {
                // solid corners joined by dashed edges
                stepPaint.setStyle(Paint.Style.STROKE);
                stepPaint.setPathEffect(new CornerPathEffect(DisplayUtils.dpToPx(8)));
                int length = DisplayUtils.dpToPx(20);
                Path path = new Path();
                path.moveTo(0, length);
                path.lineTo(0, 0);
                path.lineTo(length, 0);
                canvas.drawPath(path, stepPaint);
                path = new Path();
                path.moveTo(0, getHeight() - length);
                // Using height - 1 and width - 1 keeps the stroke on the last pixel row and column
                // inside the view.
                path.lineTo(0, getHeight() - 1);
                path.lineTo(length, getHeight() - 1);
                canvas.drawPath(path, stepPaint);
                path = new Path();
                path.moveTo(getWidth() - 1, length);
                path.lineTo(getWidth() - 1, 0);
                path.lineTo(getWidth() - length, 0);
                canvas.drawPath(path, stepPaint);
                path = new Path();
                path.moveTo(getWidth() - 1, getHeight() - length);
                path.lineTo(getWidth() - 1, getHeight() - 1);
                path.lineTo(getWidth() - length, getHeight() - 1);
                canvas.drawPath(path, stepPaint);
                // The dashed edges fill the space between the four 20dp solid corners.
                canvas.drawLine(length, 0, getWidth() - length, 0, dashPaint);
                canvas.drawLine(length, getHeight() - 1, getWidth() - length, getHeight() - 1, dashPaint);
                canvas.drawLine(0, length, 0, getHeight() - length, dashPaint);
                canvas.drawLine(getWidth() - 1, length, getWidth() - 1, getHeight() - length, dashPaint);
                if (iconView != null) {
                    stepPaint.setPathEffect(new CornerPathEffect(DisplayUtils.dpToPx(4)));
                    stepPaint.setStyle(Paint.Style.FILL);
                    // Filled arrow in the step colour, 16dp long, with its tip 8dp left of the
                    // icon. The style is reset to FILL here after the corner strokes.
                    int tipX = (int) iconView.getX() - DisplayUtils.dpToPx(8);
                    int tipY = (int) iconView.getY() + (iconView.getHeight() / 2);
                    path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(tipX, tipY);
                    path.lineTo(tipX - DisplayUtils.dpToPx(16), tipY - DisplayUtils.dpToPx(12));
                    path.lineTo(tipX - DisplayUtils.dpToPx(16), tipY + DisplayUtils.dpToPx(12));
                    path.lineTo(tipX, tipY);
                    path.close();
                    canvas.drawPath(path, stepPaint);
                }
            }
        }
    }

    /**
     * Delegates to the shared ImageLoader instance, which loads the image at path into the given
     * view.
     */
    private void loadIcon(@NonNull String path, ImageView imageView) {
        ImageLoader.getInstance().loadImage(path, imageView);
    }

    /**
     * Read by StepDecoration.onDraw to decide which connectors and header to draw for this card.
     */
    @Nullable
    public CampaignItem getCurrentObject() {
        return step;
    }

    /**
     * Receives the clicked step's position, or null when no item is bound.
     */
    public interface StepListener {
        void onStepClicked(@Nullable Point position);
    }
}
