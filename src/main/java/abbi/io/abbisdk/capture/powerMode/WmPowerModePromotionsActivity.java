/*
 * Builds an activity entirely in code, with no layout file, chosen by the "activity_state" extra:
 * a promotions list for states 1 and 2, or an app-info page for state 3, under a custom toolbar.
 * onCreate loads icons from BitmapProvider and builds the layout, toolbar, status bar color and
 * search view, then adds the matching fragment. onCreateOptionsMenu later wires the search view to
 * that fragment and, in state 2, adds a simulate button. Choosing promotions finishes the activity
 * and, 600 ms later on the main-thread executor, asks the power mode manager to simulate the
 * selected items.
 */
package abbi.io.abbisdk.capture.powerMode;

import abbi.io.abbisdk.AppInfoFragment;
import abbi.io.abbisdk.AbbiSdkInstance;
import abbi.io.abbisdk.BitmapProvider;
import abbi.io.abbisdk.CampaignSearchView;
import abbi.io.abbisdk.DelayedExecutor;
import abbi.io.abbisdk.IconIds;
import abbi.io.abbisdk.PromotionsListFragment;
import abbi.io.abbisdk.R;
import abbi.io.abbisdk.ServiceLocator;
import abbi.io.abbisdk.UiColors;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class WmPowerModePromotionsActivity extends AppCompatActivity
        implements PromotionsListFragment.PromotionSelectionListener {


    /**
     * Set in the instance initializer below, which runs before any lifecycle callback. It is only
     * used to delay the start of the simulation.
     */
    private final DelayedExecutor mainThreadExecutor;

    private LinearLayout contentLayout;
    private Toolbar toolbar;
    private CampaignSearchView searchView;
    private BitmapDrawable searchIcon;
    private BitmapDrawable navigationIcon;
    private MenuItem searchMenuItem;
    private MenuItem simulateMenuItem;
    private Drawable expandedIcon;
    private Drawable collapsedIcon;
    /**
     * Created by addFragment only in states 1 and 2. It stays null in state 3, where no menu that
     * reads it is built.
     */
    private PromotionsListFragment promotionsFragment = null;
    private AppInfoFragment appInfoFragment = null;

    /**
     * 1, 2 or 3 from the extra, or 0 when the extra is absent. Any other value adds no fragment
     * and leaves the toolbar untitled, yet still builds the search menu.
     */
    private int activityState;


    {
        //Get the main thread executor:
        ServiceLocator locator = ServiceLocator.getInstance();
        mainThreadExecutor = locator.getMainThreadExecutor();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any content is set; initViews requests it again, still before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Activity opens up in Preview (1), Simulate (2) or AppInfo (3) mode,
        //as given by the "activity_state" extra.
        activityState = getIntent().getIntExtra("activity_state", 0);

        //Initialise activity components:
        initComponents();

        // initComponents must run after activityState is read, since setupToolbar titles the
        // toolbar from it. The fragments come after it because their container id exists only once
        // setupContentLayout has called setContentView.
        switch (activityState) {

            case 1:

                addFragment(false);

                break;

            case 2:

                addFragment(false);

                break;

            case 3:

                addFragment(true);

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // State 3 gets no menu items. setupSearchView runs only after the action view is attached,
        // because it reads that view back from searchMenuItem.
        if (activityState != 3) {

            searchMenuItem = menu.add(Menu.NONE, 123, Menu.NONE, "action_search");
            searchMenuItem.setIcon(searchIcon);
            searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            searchMenuItem.setActionView(searchView);

            setupSearchView();

            if (activityState == 2) {

                // Only state 2 gets this button. It starts with the collapsed icon, which
                // updateToolbarAppearance swaps as search expands or collapses.
                simulateMenuItem = menu.add(Menu.NONE, R.id.abbi_walk_power_mode_simulate_toolbar_icon, Menu.NONE, "simulate");
                simulateMenuItem.setIcon(collapsedIcon);
                simulateMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.abbi_walk_power_mode_simulate_toolbar_icon) {

            // Nothing is simulated when the selection is empty. The delayed task in
            // onPromotionSelected reads the selection again when it runs.
            if (!promotionsFragment.getSelectedItems().isEmpty()) {

                onPromotionSelected(promotionsFragment.getSelectedItems());

            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPromotionSelected(final HashMap behaviorInf) {
        try {

            // The back stack is popped and the activity finished first, so the delayed task passes
            // this finishing activity to simulate and reads the fragment's selection about 600 ms
            // later.
            getFragmentManager().popBackStack();
            finish();

            //Start the simulation after a delay:
            mainThreadExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {

                    AbbiSdkInstance.getInstance().getPowerModeManager().simulate(WmPowerModePromotionsActivity.this, promotionsFragment.getSelectedItems());
                }
            }, 600);
        } catch (Exception err) {

        }
    }

    /**
     * Bitmaps load before the views: setupToolbar sets navigationIcon, and onCreateOptionsMenu
     * later uses searchIcon and collapsedIcon.
     */
    private void initComponents() {
        //Get images from BitmapProvider:
        loadSimulateIcons();
        loadToolbarIcons();

        //Define ui components:
        initViews();
    }

    /**
     * setupContentLayout must come before setupToolbar, which adds the toolbar into contentLayout.
     */
    private void initViews() {

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Layout for holding toolbar and body:
        setupContentLayout();

        //Toolbar:
        setupToolbar();

        //Set status bar color:
        setStatusBarColor();

        //Search view:
        createSearchView();
    }

    private void setStatusBarColor() {

        Window window = getWindow();
        // setStatusBarColor exists only from Lollipop on; older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(Color.parseColor(UiColors.STATUS_BAR_COLOR));
        }
    }

    @NonNull
    private void setupToolbar() {

        // Define the layout params for the toolbar:
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);


        //Create toolbar:
        toolbar = new Toolbar(this);
        toolbar.setId(R.id.abbi_walk_power_mode_searchtoolbar);
        toolbar.setBackgroundColor(Color.parseColor(UiColors.TOOLBAR_COLOR));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setLayoutParams(lp);
        toolbar.setNavigationIcon(navigationIcon);

        // Any value other than 1, 2 or 3 leaves the toolbar without a title.
        switch (activityState) {

            case 1:
                toolbar.setTitle("Preview");
                break;

            case 2:
                toolbar.setTitle("Simulate");
                break;

            case 3:
                toolbar.setTitle("App Info");
                break;
        }

        ViewCompat.setElevation(toolbar, 10);
        // Makes this toolbar host the options menu built in onCreateOptionsMenu.
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon closes the screen through the back-press path after
                // notifying the power mode manager.
                AbbiSdkInstance.getInstance().getPowerModeManager().onPowerModeScreenClosed();

                onBackPressed();
            }
        });

        //Add toolbar to layout:
        contentLayout.addView(toolbar);
    }

    private void setupContentLayout() {

        contentLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams lp_relLayout =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        // Both fragments are added into this id in addFragment.
        contentLayout.setId(R.id.abbi_walk_power_mode_main_activity_layout);
        contentLayout.setLayoutParams(lp_relLayout);

        // Fragment transactions can find the container id only after this call.
        setContentView(contentLayout);
    }

    public void loadSimulateIcons() {

        //Get collapsed and expanded bitmaps from BitmapProvider:
        Bitmap expandedBitmap = BitmapProvider.getInstance().getBitmap(IconIds.SIMULATE_ICON_EXPANDED);
        Bitmap collapsedBitmap = BitmapProvider.getInstance().getBitmap(IconIds.SIMULATE_ICON_COLLAPSED);

        expandedIcon = new BitmapDrawable(getResources(), expandedBitmap);
        collapsedIcon = new BitmapDrawable(getResources(), collapsedBitmap);
    }

    public void loadToolbarIcons() {

        //Get search and navigation icons from BitmapProvider:
        Bitmap search_bitmap = BitmapProvider.getInstance().getBitmap(IconIds.SEARCH_ICON);
        Bitmap navigation_bitmap = BitmapProvider.getInstance().getBitmap(IconIds.NAVIGATION_ICON);
        searchIcon = new BitmapDrawable(getResources(), search_bitmap);

        // Only the navigation bitmap is scaled, to 60 x 60 pixels; the search icon keeps the size
        // the provider gives it.
        navigation_bitmap = Bitmap.createScaledBitmap(navigation_bitmap, 60, 60, true);
        navigationIcon = new BitmapDrawable(getResources(), navigation_bitmap);
    }

    @Override
    public void onBackPressed() {

        AbbiSdkInstance.getInstance().getPowerModeManager().onPowerModeScreenClosed();

        super.onBackPressed();
    }

    private void setupSearchView() {

        // searchView was attached as this item's action view, so sv is that same object cast to
        // the support SearchView.
        SearchView sv = (SearchView) searchMenuItem.getActionView();

        searchView.setOnSearchViewCollapsedEventListener(new CampaignSearchView.SearchCollapsedListener() {
            @Override
            public void onSearchCollapsed() {

                // Collapsing restores the blue toolbar and the collapsed simulate icon; expanding
                // turns the toolbar white and shows the expanded icon.
                updateToolbarAppearance(Color.parseColor("#FF0084FF"), collapsedIcon);
            }
        });

        searchView.setOnSearchViewExpandedEventListener(new CampaignSearchView.SearchExpandedListener() {
            @Override
            public void onSearchExpanded() {

                updateToolbarAppearance(Color.WHITE, expandedIcon);
            }
        });

        // Query text goes to the promotions list. The listener is null when no promotions fragment
        // was added.
        sv.setOnQueryTextListener(promotionsFragment);
    }

    private void addFragment(boolean isAppInfoActivityState) {

        if (isAppInfoActivityState) {

            //Create fragment:
            appInfoFragment = new AppInfoFragment();

            //Add fragment:
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // commit is asynchronous, so the fragment attaches after onCreate returns; both
            // branches use an empty tag.
            fragmentTransaction.add(R.id.abbi_walk_power_mode_main_activity_layout, appInfoFragment, "").commit();

        } else {

            //Create fragment:
            promotionsFragment = new PromotionsListFragment();

            //Add fragment:
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.abbi_walk_power_mode_main_activity_layout, promotionsFragment, "").commit();
        }

    }

    private void createSearchView() {

        // Created once per activity, and onCreateOptionsMenu attaches this same instance as the
        // search item's action view.
        searchView = new CampaignSearchView(this);
        searchView.setQueryHint("Search Campaigns");
        searchView.setSubmitButtonEnabled(false);
    }

    public void updateToolbarAppearance(final int toolbarTint, final Drawable simulateIcon) {

        // Posted to the UI thread so the search listeners can call this from any thread.
        // simulateMenuItem exists only in state 2, hence the check.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                toolbar.setBackgroundColor(toolbarTint);

                if (activityState == 2) {

                    simulateMenuItem.setIcon(simulateIcon);

                }
            }
        });
    }
}
