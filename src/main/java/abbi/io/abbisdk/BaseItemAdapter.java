/*
 * Shared base for list adapters that show PowerModeItem rows: it holds the items, answers count,
 * item and id lookups, filters by text, and builds two kinds of row views in code. Element rows
 * pair a state icon and a title with a "Show" button on the right. Screen rows pair an icon with a
 * title, a type line and a tinted checkbox on the right. Subclasses implement getView, call a row
 * builder, then find the child views by id and fill them. filter rebuilds the shared item list
 * from a saved full copy and posts a refresh to the main thread.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class BaseItemAdapter extends BaseAdapter {

    protected Context context;
    /**
     * This is the list passed to the constructor, and filteredItems refers to the same list
     * object, so filter changes what getCount, getItem and getItemId see.
     */
    protected List<? extends PowerModeItem> sourceItems;
    protected List<PowerModeItem> filteredItems;
    /**
     * Unfiltered copy of all items, used to restore the list when the filter is cleared.
     */
    protected List<PowerModeItem> allItems;

    /**
     * The row builders and subclasses overwrite these fields on every row, so they refer to the
     * views of the last row built, not any particular position.
     */
    @Nullable
    protected TextView titleView;
    @Nullable
    protected ImageView imageView;
    @Nullable
    protected CheckBox checkBox;
    @Nullable
    protected HashMap<Long,Boolean> checkedStates;
    @Nullable
    protected Button showButton;  // used by el adapter
    @Nullable
    protected TextView typeView;

    public BaseItemAdapter(Context context, List<? extends PowerModeItem> items) {
        this.context = context;
        this.sourceItems = items;
        // This is an unchecked cast, not a copy: filteredItems and sourceItems are one list, which
        // must support clear and add for filter to work.
        this.filteredItems = (List<PowerModeItem>) items;

        // The snapshot is taken at construction, so items added to the source list later are
        // dropped by the next filter call.
        this.allItems = new ArrayList(filteredItems);
    }

    @Override
    public int getCount() { return sourceItems.size(); }

    @Override
    public Object getItem(int i) { return sourceItems.get(i); }

    /**
     * Row ids must be numeric strings, since parseLong throws NumberFormatException otherwise. A
     * null id gives -1, and a header id of "-1" also gives -1.
     */
    @Override
    public long getItemId(int i) { return sourceItems.get(i).getRowId() != null ? Long.parseLong(sourceItems.get(i).getRowId()) : -1; }

    /**
     * Keeps only the items whose title or row id contains the given text,
     * then refreshes the list on the main thread.
     */
    public void filter(final String filterText) {
        // filterText must not be null. Both sides are lowercased with the default locale, so
        // matching ignores case: the query "LOG" keeps the title "Login button".
        String query = filterText.toLowerCase(Locale.getDefault());
        filteredItems.clear();
        // An empty query restores every item from the snapshot in its original order.
        if (query.length() == 0) {
            filteredItems.addAll(allItems);
        } else {
            for (PowerModeItem item : allItems){
                // Titles match by substring, and the row id also matches as text, so the query "4"
                // keeps row id "42". A null row id is turned into the text "null" here.
                if ((item.getTitle() != null && item.getTitle().toLowerCase(Locale.getDefault()).contains(query)) ||
                        String.valueOf(item.getRowId()).contains(query)) {
                    filteredItems.add(item);
                }
            }
        }
        // The list has already changed on the calling thread; only the notifyDataSetChanged call
        // is posted to the main looper, because observers update views there.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Loads the visible or invisible icon into the given image view.
     */
    protected void loadStateIcon(@Nullable ImageView imageView, Boolean state) {
        // state is unboxed, so a null Boolean throws here. true loads the visible icon and false
        // the invisible one.
        String imageFile = state ? ImagePaths.visible : ImagePaths.invisible;
        ImageLoader.getInstance().loadImage(imageFile, imageView);
    }

    /**
     * Create an element row that can be placed into a convert view.
     * @return RelativeLayout
     */
    protected RelativeLayout createElementRow() {
        // dpToPx(5) is the base spacing used throughout the row; the row's horizontal padding of 7
        // is in raw pixels, not dp.
        int padding = DisplayUtils.dpToPx(5);

        RelativeLayout elementRow = new RelativeLayout(context);
        // Blocking descendant focus lets the list row itself receive clicks; for the same reason
        // the button below is made non-clickable.
        elementRow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        elementRow.setPadding(7, padding, 7,padding);

        LinearLayout elementDataContainer = new LinearLayout(context);
        elementDataContainer.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout imageContainer = new LinearLayout(context);
        LinearLayout.LayoutParams imageContainerLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int imageContainerPadding = DisplayUtils.dpToPx(15);
        imageContainer.setPadding(imageContainerPadding,imageContainerPadding,imageContainerPadding,imageContainerPadding);
        imageContainerLP.gravity = Gravity.START;
        // This second assignment replaces START, so the image is centered in its container, which
        // has 15dp of padding.
        imageContainerLP.gravity =  Gravity.CENTER;
        imageContainer.setLayoutParams(imageContainerLP);

        imageView = new ImageView(context);
        // The ids set on the children are the keys subclasses pass to findViewById, so they must
        // match those calls.
        imageView.setId(R.id.abbi_walk_power_mode_image_view);
        imageContainer.addView(imageView);

        LinearLayout textViewsContainer = new LinearLayout(context);
        ViewGroup.LayoutParams textViewsContainerLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewsContainer.setOrientation(LinearLayout.VERTICAL);
        textViewsContainer.setPadding(padding,0,padding,0);
        textViewsContainer.setLayoutParams(textViewsContainerLP);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("promotion title");

        try {
            // Forces the title to lay out left to right; a failure is logged and the row is still
            // built.
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        }
        catch (Throwable e) {
            Logger.logError(e.getMessage());
        }

        titleView.setTextColor(Color.parseColor(ThemeConfig.colorDarkGray));
        titleView.setTextSize(ThemeConfig.defaultTextSize);
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams titleViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleViewLP);
        textViewsContainer.addView(titleView);

        elementDataContainer.addView(imageContainer);
        elementDataContainer.addView(textViewsContainer);
        elementDataContainer.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams promotionDataContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


        // The positioning rules are added only from API 17 on, where setLayoutDirection and
        // ALIGN_PARENT_START exist; on older versions the data container gets no rules.
        if (Build.VERSION.SDK_INT >=  17)
        {
            try {
                elementRow.setLayoutDirection(android.util.LayoutDirection.LTR);
                elementRow.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            catch (Throwable e) {
                Logger.logError(e.getMessage());
            }

            // Places the icon and title to the left of the Show button, so long titles stop before
            // the button instead of running under it.
            promotionDataContainerLP.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_show_button_view);
            promotionDataContainerLP.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }

        elementDataContainer.setLayoutParams(promotionDataContainerLP);
        // This is set after setLayoutParams, but on the same params object, so the 5dp right
        // margin still applies at layout time.
        promotionDataContainerLP.setMargins(0,0,padding,0);


        // A transparent background and primary-colored text make the button look like a text link;
        // it is not clickable, so taps reach the list row.
        showButton = new Button(context);
        showButton.setBackgroundColor(Color.TRANSPARENT);
        showButton.setGravity(Gravity.CENTER);
        showButton.setTextColor(Color.parseColor(ThemeConfig.colorPrimary));
        showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
        showButton.setPadding(padding,padding,padding*2,padding);

        RelativeLayout.LayoutParams showButtonViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The button is centered vertically against the row's right edge.
        showButtonViewLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        showButtonViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        showButton.setLayoutParams(showButtonViewLP);
        showButton.setFocusable(false);
        showButton.setFocusableInTouchMode(false);
        showButton.setClickable(false);
        showButton.setText("Show");
        showButton.setTextSize(ThemeConfig.defaultTextSize);

        elementRow.addView(showButton);
        elementRow.addView(elementDataContainer);


        return elementRow;
    }

    /**
     * Create a screen row.
     * @return RelativeLayout
     */
    protected RelativeLayout createScreenRow() {
        int padding = DisplayUtils.dpToPx(5);

        RelativeLayout screenRow = new RelativeLayout(context);
        screenRow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Uses the same raw 7-pixel horizontal padding as element rows.
        int screenPadding = 7;
        screenRow.setPadding(screenPadding, padding, screenPadding,padding);

        LinearLayout screenDataContainer = new LinearLayout(context);
        screenDataContainer.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout imageContainer = new LinearLayout(context);
        LinearLayout.LayoutParams imageContainerLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int imageContainerPadding = DisplayUtils.dpToPx(15);
        imageContainer.setPadding(imageContainerPadding,imageContainerPadding,imageContainerPadding,imageContainerPadding);

        imageContainerLP.gravity = Gravity.LEFT;
        imageContainerLP.gravity =  Gravity.CENTER;

        imageContainer.setLayoutParams(imageContainerLP);

        imageView = new ImageView(context);
        imageView.setId(R.id.abbi_walk_power_mode_image_view);
        imageContainer.addView(imageView);

        LinearLayout textViewsContainer = new LinearLayout(context);
        ViewGroup.LayoutParams textViewsContainerLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewsContainer.setOrientation(LinearLayout.VERTICAL);
        textViewsContainer.setPadding(padding,0,padding,0);
        textViewsContainer.setLayoutParams(textViewsContainerLP);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("title");

        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        }
        catch (Throwable e) {
            Logger.logError(e.getMessage());
        }

        titleView.setTextColor(Color.parseColor(ThemeConfig.colorDarkGray));
        titleView.setTextSize(20.0F);

        RelativeLayout.LayoutParams titleViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleViewLP);

        textViewsContainer.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        typeView.setPadding(0,padding/2,0,0);
        typeView.setText("type");

        typeView.setTextColor(Color.parseColor(ThemeConfig.colorTranslucentSlate));
        typeView.setTextSize(12.0F);

        RelativeLayout.LayoutParams typeViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT);
        typeViewLP.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
        typeView.setLayoutParams(typeViewLP);

        textViewsContainer.addView(typeView);

        screenDataContainer.addView(imageContainer);
        screenDataContainer.addView(textViewsContainer);
        screenDataContainer.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams promotionDataContainerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


        if (Build.VERSION.SDK_INT >=  17)
        {
            try {
                screenRow.setLayoutDirection(android.util.LayoutDirection.LTR);
                screenRow.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            catch (Throwable e) {
                Logger.logError(e.getMessage());
            }

            // Uses the same layout as element rows, but anchored to the left of the checkbox
            // instead of the Show button.
            promotionDataContainerLP.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            promotionDataContainerLP.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }

        screenDataContainer.setLayoutParams(promotionDataContainerLP);
        promotionDataContainerLP.setMargins(0,0,padding,0);
        screenRow.addView(screenDataContainer);

        checkBox = new CheckBox(context);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
        checkBox.setPadding(padding,padding,padding*2,padding);
        RelativeLayout.LayoutParams checkBoxViewLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkBoxViewLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        checkBoxViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        checkBox.setLayoutParams(checkBoxViewLP);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        // The checkbox only shows state and takes no clicks or focus, so the code that fills the
        // row must set its checked state.
        checkBox.setClickable(false);

        // There are two state sets: negated state_checked matches an unchecked box and maps to
        // silver, and a checked box matches the second set and is tinted azure.
        ColorStateList colorStateList = new ColorStateList( new int[][]{ new int[]{ -android.R.attr.state_checked }, // unchecked
                        new int[]{ android.R.attr.state_checked }  // checked
                },
                new int[] { Color.parseColor(ThemeConfig.colorSilver), Color.parseColor(ThemeConfig.colorAzure) }
        );

        CompoundButtonCompat.setButtonTintList(checkBox,colorStateList);

        screenRow.addView(checkBox);


        return screenRow;
    }

    /**
     * Create a circular drawable filled with the given color.
     * @return Drawable
     */
    protected GradientDrawable createCircleDrawable(String color) {
        // Returns an oval with a fixed 23dp width and height, so it draws as a circle. color must
        // be a string that Color.parseColor accepts, such as "#ff0000", or it throws
        // IllegalArgumentException.
        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        int size = DisplayUtils.dpToPx(23);
        shape.setSize(size,size);
        shape.setColor(Color.parseColor(color));

        return shape;
    }
}
