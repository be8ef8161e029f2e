/*
 * Turns a list of (kind, text) pairs into list rows: "Title" pairs become grey headings, "Button"
 * pairs become a right-aligned action button, and every other pair becomes a filter row with an
 * icon and a read-only checkbox that is ticked when the filter's name is in selectedFilters. The
 * five icon bitmaps are requested from ImageLoader once, in the constructor, and read back each
 * time a row is drawn. The filterImage and actionButton fields point at the last built filter icon
 * and button. getView fills the icon through filterImage right after building the row, and
 * updateButtonColor recolors actionButton when the selection changes.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FilterListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Each pair's first value picks the row kind, and for filter rows also the icon (an image key
     * or a color string); the second value is the shown text. The list is stored by reference, so
     * changes the caller makes show up on the next getView.
     */
    private ArrayList<Pair<String, String>> rows;

    @Nullable
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Filter names (the text before " (" in a filter row) whose checkboxes are ticked; read when
     * rows are built and by updateButtonColor, and never changed here.
     */
    private ArrayList<String> selectedFilters;

    /**
     * Set by createFilterRow to the new row's icon view so getView can give it a drawable; null
     * until the first filter row is built.
     */
    @Nullable
    private ImageView filterImage;

    /**
     * The button of the last built "Button" row, kept so updateButtonColor can recolor it without
     * rebuilding the list.
     */
    @Nullable
    private Button actionButton;

    /**
     * Targets that ImageLoader fills with the icons for the WalkThru, SWT, ShoutOut, Launcher and
     * Survey filter kinds; getView wraps whatever bitmap each holds at draw time.
     */
    private BitmapHolder walkThruImage;
    private BitmapHolder swtImage;
    private BitmapHolder shoutOutImage;
    private BitmapHolder launcherImage;
    private BitmapHolder surveyImage;

    public FilterListAdapter(Context context, ArrayList<Pair<String, String>> rows, ArrayList<String> selectedFilters) {
        this.context = context;
        this.rows = rows;
        this.selectedFilters = selectedFilters;

        walkThruImage = new BitmapHolder();
        swtImage = new BitmapHolder();
        shoutOutImage = new BitmapHolder();
        launcherImage = new BitmapHolder();
        surveyImage = new BitmapHolder();

        // The icons are requested here once per adapter rather than once per row.
        ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.walkthru, walkThruImage);
        ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.smartWalkthru, swtImage);
        ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.shoutout, shoutOutImage);
        ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.launcher, launcherImage);
        ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.survey, surveyImage);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    /**
     * Builds a new view on every call and never reuses convertView. convertView is returned only
     * when building fails, because v is reassigned only after a create method returns. For filter
     * rows the first value also picks the icon: the five image keys use the loaded bitmaps, the
     * two status colors get a circle, and any other value is parsed as a color for a square, e.g.
     * "#FF123456" gives a 23dp square in that color.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            Pair<String, String> row = rows.get(position);

            switch (row.first) {
                case "Title":
                    v = createTitleRow(row.second);
                    break;

                case "Button":
                    v = createButtonRow(row.second);
                    break;

                default:
                    v = createFilterRow(row.second);

                    // filterImage was just replaced by createFilterRow, so the icon lands on this
                    // row's image view.
                    if (filterImage != null) {

                        switch (row.first) {
                            case "WalkThru":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(), walkThruImage.getBitmap()));
                                break;

                            case "SWT":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(), swtImage.getBitmap()));
                                break;

                            case "ShoutOut":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(), shoutOutImage.getBitmap()));
                                break;

                            case "Launcher":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(), launcherImage.getBitmap()));
                                break;

                            case "Survey":
                                filterImage.setImageDrawable(new BitmapDrawable(context.getResources(), surveyImage.getBitmap()));
                                break;

                            // These two status colors draw as circles. Any other first value falls
                            // to the default and must be a string Color.parseColor accepts;
                            // otherwise it throws and the catch below logs it.
                            case "#FF00EB97":
                                filterImage.setImageDrawable(createCircleDrawable(row.first));
                                break;
                            case "#FFFF6060":
                                filterImage.setImageDrawable(createCircleDrawable(row.first));
                                break;
                            default:
                                filterImage.setImageDrawable(createSquareDrawable(row.first));
                                break;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure, such as an unparseable color or a filter text without "(", is logged
            // and convertView is returned instead, which may be null.
            Logger.logError("Failed to create filter " + e.getMessage());
        }

        return v;
    }

    /**
     * Grey 16sp heading on white with 15dp padding on every side, wrapped in a RelativeLayout.
     */
    private RelativeLayout createTitleRow(String text) {
        int defaultPadding = DisplayUtils.dpToPx(15);
        RelativeLayout row = new RelativeLayout(context);

        TextView title = new TextView(context);
        title.setText(text);

        title.setTextColor(Color.GRAY);
        title.setTextSize(16);
        title.setBackgroundColor(Color.WHITE);

        title.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(params);

        row.addView(title);

        return row;
    }

    /**
     * Also stores the new button in actionButton. Its text starts grey when nothing is selected;
     * otherwise it keeps the Button default color until updateButtonColor sets black.
     */
    private RelativeLayout createButtonRow(String text) {
        int defaultLeftPadding = DisplayUtils.dpToPx(15);
        RelativeLayout row = new RelativeLayout(context);

        LinearLayout linearLayout = new LinearLayout(context);

        android.view.ViewGroup.LayoutParams linearLayoutViewGroup =
                new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(linearLayoutViewGroup);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setGravity(Gravity.RIGHT);

        actionButton = new Button(context);
        actionButton.setText(text);
        actionButton.setTextSize(14);
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        actionButton.setPadding(defaultLeftPadding, defaultLeftPadding, defaultLeftPadding, defaultLeftPadding);

        actionButton.setGravity(Gravity.RIGHT);

        if (selectedFilters.isEmpty()) {
            actionButton.setTextColor(Color.GRAY);
        }

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        actionButton.setLayoutParams(params);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trigger the click event on the real list view
                if (itemClickListener != null) {
                    // Only the click itself is forwarded: parent and view are null, and position
                    // and id are 0, so the listener can't take them from this call.
                    itemClickListener.onItemClick(null, null, 0, 0);
                }
                Logger.logDebug("");
            }
        });

        linearLayout.addView(actionButton);

        row.addView(linearLayout);
        return row;
    }

    /**
     * Row layout: a horizontal block of icon box and title on the left, and a checkbox pinned to
     * the parent's right edge and centered vertically. It replaces filterImage with the new icon
     * view, so the caller has to fill the icon before building the next row.
     */
    private RelativeLayout createFilterRow(String text) {
        int defaultPadding = DisplayUtils.dpToPx(5);
        RelativeLayout row = new RelativeLayout(context);
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // Make it clickable
        // The horizontal padding of 7 is in raw pixels, unlike the dp-converted vertical padding.
        row.setPadding(7, defaultPadding, 7, defaultPadding);

        LinearLayout.LayoutParams params2;
        RelativeLayout.LayoutParams params;

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout imageLayout = new LinearLayout(context);
        params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int defaultImageLayoutPadding = DisplayUtils.dpToPx(15);
        imageLayout.setPadding(defaultImageLayoutPadding, defaultImageLayoutPadding, defaultImageLayoutPadding, defaultImageLayoutPadding);
        params2.gravity = Gravity.LEFT;
        // The second assignment wins, so the icon box is centered and LEFT has no effect.
        params2.gravity = Gravity.CENTER;
        imageLayout.setLayoutParams(params2);
        filterImage = new ImageView(context);
        // The ids set on the image, title and checkbox are the same ones PowerModeGoalAdapter
        // looks up with findViewById.
        filterImage.setId(R.id.abbi_walk_power_mode_image_view);

        imageLayout.addView(filterImage);

        LinearLayout textLayout = new LinearLayout(context);
        android.view.ViewGroup.LayoutParams textLayoutViewPort =
                new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(defaultPadding, 0, defaultPadding, 0);
        textLayout.setLayoutParams(textLayoutViewPort);

        TextView title = new TextView(context);
        title.setFocusable(false);
        title.setFocusableInTouchMode(false);
        title.setClickable(false);
        title.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        title.setText(text);
        try {
            ViewCompat.setLayoutDirection(title, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            Logger.logError(e.getMessage());
        }
        title.setTextColor(Color.parseColor(ThemeConfig.colorDarkGray));
        title.setTextSize(20);
        title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        textLayout.addView(title);

        linearLayout.addView(imageLayout);
        linearLayout.addView(textLayout);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // On API 17 and up the row is forced left-to-right and the text block is placed left of
        // the checkbox id, so it stays clear of the checkbox; on older versions these rules are
        // not added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                Logger.logError(e.getMessage());
            }
            row.setTextDirection(View.TEXT_DIRECTION_LTR);
            params.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }

        linearLayout.setLayoutParams(params);

        // params is the same object already set on linearLayout, so this right margin still takes
        // effect.
        params.setMargins(0, 0, defaultPadding, 0);
        row.addView(linearLayout);

        // Add a non-clickable checkbox reflecting the selected filters
        CheckBox checkBox = new CheckBox(context);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
        checkBox.setPadding(defaultPadding, defaultPadding, defaultPadding * 2, defaultPadding);

        RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        checkBoxParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        checkBox.setLayoutParams(checkBoxParams);

        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        checkBox.setClickable(false);
        // Check the box when the filter name (text before " (") is selected
        if (selectedFilters.contains(text.substring(0, text.indexOf("(") - 1))) {
            checkBox.setChecked(true);
        }

        // Tint is silver when unchecked and azure when checked, applied through
        // CompoundButtonCompat so the call also runs on API levels without the platform setter.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{

                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked}  // checked
                },
                new int[]{

                        Color.parseColor(ThemeConfig.colorSilver),
                        Color.parseColor(ThemeConfig.colorAzure)
                }
        );

        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);

        row.addView(checkBox);

        row.setBackgroundColor(Color.WHITE);

        return row;
    }

    /**
     * Builds a filled 23dp oval in the given color; Color.parseColor throws
     * IllegalArgumentException on a string it can't parse.
     */
    private GradientDrawable createCircleDrawable(String color) {
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.OVAL);
        int defaultSize = DisplayUtils.dpToPx(23);
        circleDrawable.setSize(defaultSize, defaultSize);
        circleDrawable.setColor(Color.parseColor(color));
        return circleDrawable;
    }

    /**
     * Same as createCircleDrawable, but draws a 23dp rectangle.
     */
    private GradientDrawable createSquareDrawable(String color) {
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setShape(GradientDrawable.RECTANGLE);
        int defaultSize = DisplayUtils.dpToPx(23);
        circleDrawable.setSize(defaultSize, defaultSize);
        circleDrawable.setColor(Color.parseColor(color));
        return circleDrawable;
    }

    /**
     * The action button reads this field at click time, so the listener can be set after rows are
     * built.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Call after changing selectedFilters so the last built button shows grey when none are
     * selected and black otherwise; it does nothing before a Button row exists.
     */
    public void updateButtonColor() {
        if (actionButton != null) {
            if (selectedFilters.isEmpty()) {
                actionButton.setTextColor(Color.GRAY);
            } else {
                actionButton.setTextColor(Color.BLACK);
            }
        }
    }
}
