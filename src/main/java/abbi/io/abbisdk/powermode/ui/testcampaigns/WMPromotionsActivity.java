/*
 * Hosts a power-mode screen whose content depends on the integer "activity_state" extra: a single
 * promotion list (1), a two-page promotions and goals pager with filter and simulate actions (2),
 * an app info fragment (3), or a two-page pager built by ElementsScreensPagerAdapter (5). onCreate
 * builds the search bar, starts the icon loads and builds the layout, toolbar and status bar. The
 * fragments and pagers are only attached later, from onCreateOptionsMenu, after the menu items
 * they show, hide or restyle exist. Selections made in the fragments come back through the
 * listener callbacks, which finish the activity and report the result on BroadcastBus.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.ImageLoader;
import abbi.io.abbisdk.SdkPreferences;
import abbi.io.abbisdk.AppInfoFragment;
import abbi.io.abbisdk.BitmapHolder;
import abbi.io.abbisdk.BroadcastBus;
import abbi.io.abbisdk.ElementListItem;
import abbi.io.abbisdk.ElementsScreensPagerAdapter;
import abbi.io.abbisdk.EditableListFragment;
import abbi.io.abbisdk.FilterPanel;
import abbi.io.abbisdk.ImagePaths;
import abbi.io.abbisdk.MultiSelectListFragment;
import abbi.io.abbisdk.PowerModeItem;
import abbi.io.abbisdk.PromotionListFragment;
import abbi.io.abbisdk.PromotionPagerAdapter;
import abbi.io.abbisdk.R;
import abbi.io.abbisdk.SearchBar;
import abbi.io.abbisdk.SingleSelectListFragment;
import abbi.io.abbisdk.ThemeConfig;
import abbi.io.abbisdk.Logger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Receives selection callbacks from the hosted list fragments; each of them finishes the activity
 * and dispatches a BroadcastBus event whose bundle always carries the current state.
 */
public class WMPromotionsActivity extends AppCompatActivity implements PromotionListFragment.OnPromotionSelectedListener {

    // Views
    @Nullable
    private LinearLayout layout;
    @Nullable
    private Toolbar toolbar;
    @Nullable
    private SearchBar searchBar;

    //Menu items
    @Nullable
    private MenuItem searchMenuItem;
    @Nullable
    private MenuItem simulateMenuItem;
    @Nullable
    private MenuItem filterMenuItem;

    //Icons
    @Nullable
    private BitmapHolder expandedIcon;
    @Nullable
    private BitmapHolder simulateIcon;
    @Nullable
    private BitmapHolder searchIcon;
    @Nullable
    private BitmapHolder navigationIcon;

    //Mode
    private int activityState;

    //Pager and filter drawer elements
    @Nullable
    private ViewPager viewPager;
    @Nullable
    private PagerAdapter pagerAdapter;
    @Nullable
    private DrawerLayout filterDrawer;
    @Nullable
    private BitmapHolder filterIcon;
    @Nullable
    private BitmapHolder filterActiveIcon;
    @Nullable
    private PromotionListFragment promotionsFragment;
    /**
     * Read from the "is_allow_to_edit" extra, defaulting to true, and only used to build the state
     * 5 pager adapter.
     */
    private boolean allowEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // Missing extra gives 0, which matches no case below: no title, no fragments, yet the
        // search item is still added because the menu code only excludes state 3.
        activityState = i.getIntExtra("activity_state", 0);
        allowEdit = i.getBooleanExtra("is_allow_to_edit", true);
        // The search bar must exist before the menu is built, since onCreateOptionsMenu installs
        // it as the search item's action view.
        setupSearchBar();
        initIcons();
    }

    /**
     * Every exception here is swallowed, and because initViews runs inside the try, a failure
     * while creating or loading icons also leaves the layout and toolbar unbuilt.
     */
    private void initIcons() {
        // Load Icons
        try {
            expandedIcon = new BitmapHolder();
            // The simulate, search and filter holders push a bitmap into their menu item when it
            // arrives, while onCreateOptionsMenu applies any bitmap that is already loaded, so the
            // icon shows whichever finishes first, the load or the menu.
            simulateIcon = new BitmapHolder() {
                @Override
                public void setBitmap(Bitmap bitmap) {
                    super.setBitmap(bitmap);
                    if (simulateMenuItem != null) simulateMenuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                }
            };
            searchIcon = new BitmapHolder() {
                @Override
                public void setBitmap(Bitmap bitmap) {
                    super.setBitmap(bitmap);
                    if (searchMenuItem != null) searchMenuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                }
            };
            navigationIcon = new BitmapHolder();
            filterIcon = new BitmapHolder() {
                @Override
                public void setBitmap(Bitmap bitmap) {
                    super.setBitmap(bitmap);
                    if (filterMenuItem != null) filterMenuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                }
            };
            filterActiveIcon = new BitmapHolder();
            // expandedIcon is shown on the simulate item while search is expanded, and
            // filterActiveIcon replaces the filter icon while any filter type is selected; neither
            // needs to refresh a menu item on arrival.
            ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.airplaneBlue, expandedIcon);
            ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.airplaneWhite, simulateIcon);
            ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.searchIcon, searchIcon);
            ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.arrowBack, navigationIcon);
            ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.filterList, filterIcon);
            ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.filterListActive, filterActiveIcon);

            // Views are built only after the icon holders exist, so the toolbar's delayed
            // navigation-icon task and the filter listener always find non-null holders.
            initViews();

        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // The app info state (3) has no menu items
        if (activityState != 3) {
            // Add search button
            searchMenuItem = menu.add(Menu.NONE, 123, Menu.NONE, "Search");
            if (searchMenuItem != null) {
                // Only a bitmap that has already loaded is applied here; a later arrival goes
                // through the searchIcon holder's override instead.
                if (searchIcon != null && searchIcon.getBitmap() != null)
                    searchMenuItem.setIcon(new BitmapDrawable(getResources(), searchIcon.getBitmap()));
                // With COLLAPSE_ACTION_VIEW the item starts collapsed to its icon and expands into
                // the SearchBar action view, which fires the expand and collapse listeners wired
                // just below.
                searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                searchMenuItem.setActionView(searchBar);
            }
            setupSearchListeners();

            // Only the two states wrapped in the filter drawer get a filter button, which opens
            // that drawer.
            if (activityState == 2 || activityState == 1) {

                //Add filter button
                filterMenuItem = menu.add(Menu.NONE, R.id.abbi_walk_power_mode_filter_toolbar_icon, Menu.NONE, "Filter");
                if (filterMenuItem != null) {
                    if (filterIcon != null && filterIcon.getBitmap() != null)
                        filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                    filterMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }


            if (activityState == 2) {
                // Add simulate button
                simulateMenuItem = menu.add(Menu.NONE, R.id.abbi_walk_power_mode_simulate_toolbar_icon, Menu.NONE, "Simulate");
                if (simulateMenuItem != null) {
                    if (simulateIcon != null && simulateIcon.getBitmap() != null)
                        simulateMenuItem.setIcon(new BitmapDrawable(getResources(), simulateIcon.getBitmap()));
                    simulateMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }

        // Fragment setup runs only after every menu item for the state has been created, because
        // the pager listeners toggle filterMenuItem visibility and the search bar must already be
        // attached.
        switch (activityState) {
            case 1:
            case 2:
            case 3:
            case 5:
                setupFragmentsForState(activityState);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The search item's id 123 matches neither branch, so selecting it, like the toolbar home
        // action, only reaches the superclass.
        if (item.getItemId() == R.id.abbi_walk_power_mode_simulate_toolbar_icon) {
            submitSimulation();
        } else if (item.getItemId() == R.id.abbi_walk_power_mode_filter_toolbar_icon) {
            if (filterDrawer != null) {
                filterDrawer.openDrawer(Gravity.RIGHT);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void setToolbarTitle(String title) {
        try {
            if (toolbar != null) toolbar.setTitle(title);
        } catch (Error e) {
            Logger.logError(e.getMessage());
        }
    }

    private void initViews() {
        setupMainLayout();
        setupToolbar();
        setupStatusBar();
    }

    private void setupStatusBar() {
        Window window = getWindow();
        // Before Lollipop the status bar is left unchanged; from Lollipop on, clearing the
        // translucent flag and enabling system bar backgrounds is needed for setStatusBarColor to
        // take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(ThemeConfig.colorDeepBlue));
        }
    }


    @NonNull
    private void setupToolbar() {
        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbar = new Toolbar(this);
        toolbar.setId(R.id.abbi_walk_power_mode_searchtoolbar);
        toolbar.setBackgroundColor(Color.parseColor(ThemeConfig.colorBlue));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setLayoutParams(toolbarParams);
        // The navigation icon is applied 10 ms later on the main looper, by which time the loader
        // may have filled navigationIcon; unlike the other holders, this one has no override that
        // refreshes the toolbar when its bitmap arrives.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null && navigationIcon != null) {
                    toolbar.setNavigationIcon(new BitmapDrawable(getResources(), navigationIcon.getBitmap()));
                }
            }
        }, 10);


        switch (activityState) {
            case 3:
                toolbar.setTitle("App Info");
                break;
            case 1:
                toolbar.setTitle("Preview");
                break;
            case 2:
                toolbar.setTitle("Simulate");
                break;
            case 5:
                toolbar.setTitle("Captured Items");
                break;
        }
        ViewCompat.setElevation(toolbar, 1);

        // Setting the toolbar as the support action bar is what makes onCreateOptionsMenu place
        // its items on this toolbar.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WMPromotionsActivity.this.onBackPressed();
            }
        });
        // setupMainLayout runs first, so layout is normally set and the toolbar becomes its first
        // child, above any tabbed content added later.
        if (layout != null) {
            layout.addView(toolbar);
        }
    }

    private void setupMainLayout() {
        layout = new LinearLayout(this);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // This id is also the fragment container used in states 1 and 3, so those fragments are
        // added to the same vertical LinearLayout, below the toolbar.
        layout.setId(R.id.abbi_walk_power_mode_main_activity_layout);
        // Simulate and preview states are wrapped in the filter drawer
        if (activityState == 2 || activityState == 1) {
            // In states 1 and 2 the FilterPanel wraps the layout and its DrawerLayout becomes the
            // content view, so the layout itself is not set as content here.
            setupFilterDrawer(layout);
        } else {
            layout.setLayoutParams(relativeLayoutParams);
            setContentView(layout);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filter drawer; only when no drawer is open is the "gone" event
        // sent with the state and the activity closed.
        if (filterDrawer != null && filterDrawer.isDrawerOpen(Gravity.RIGHT)) {
            filterDrawer.closeDrawer(Gravity.RIGHT);
        } else {
            Bundle back = new Bundle();
            back.putInt("state", activityState);
            BroadcastBus.getInstance().dispatch("walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE", back);
            super.onBackPressed();
        }

    }

    private void setupFilterDrawer(@NonNull LinearLayout layout) {
        try {
            FilterPanel filterPanel = new FilterPanel(this, layout);

            // filterDrawer is assigned before setContentView, so if FilterPanel construction
            // throws, filterDrawer stays null and neither the drawer nor any content view is set.
            filterDrawer = filterPanel.getDrawerLayout();

            DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT; //tell the Drawer which side to dock in
            setContentView(filterDrawer, params);

            filterPanel.setListener(new FilterPanel.FilterListener() {
                @Override
                public void onFiltersChanged(@NonNull ArrayList<String> filteredTypes) {
                    if (filterMenuItem != null) {
                        // An empty selection restores the plain filter icon and any selection
                        // switches to the active icon, so the toolbar shows whether filtering is
                        // on.
                        if (filteredTypes.isEmpty()) {
                            if (filterIcon != null)
                                filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                        } else {
                            if (filterActiveIcon != null)
                                filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterActiveIcon.getBitmap()));
                        }
                    }
                    // In state 1 the filter goes to the single list fragment; in state 2 it goes
                    // to pager page 0, which instantiateItem returns from the fragment manager or
                    // creates if needed.
                    if (promotionsFragment != null) {
                        promotionsFragment.setFilter(filteredTypes);
                    } else if (pagerAdapter != null && viewPager != null) {
                        ((PromotionListFragment) pagerAdapter.instantiateItem(viewPager, 0)).setFilter(filteredTypes);
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError("Failed to create filter view" + e.getMessage());
        }
    }

    private void setupSearchListeners() {
        if (searchBar != null) {
            searchBar.setOnSearchViewCollapsedEventListener(new SearchBar.SearchCollapsedListener() {
                @Override
                public void onSearchCollapsed() {

                    // On collapse the toolbar gets a fixed opaque colour and the simulate item
                    // gets the white airplane icon again; updateToolbarStyle only changes the icon
                    // in state 2.
                    if (simulateIcon != null)
                        updateToolbarStyle(Color.parseColor("#FF0084FF"), new BitmapDrawable(WMPromotionsActivity.this.getResources(), simulateIcon.getBitmap()));
                }
            });
            searchBar.setOnSearchViewExpandedEventListener(new SearchBar.SearchExpandedListener() {
                @Override
                public void onSearchExpanded() {

                    // On expand the toolbar turns white, so the simulate icon switches to the blue
                    // airplane bitmap to stay visible on the white background.
                    if (expandedIcon != null)
                        updateToolbarStyle(Color.WHITE, new BitmapDrawable(WMPromotionsActivity.this.getResources(), expandedIcon.getBitmap()));
                }
            });
        }
    }

    private void setupSearchBar() {
        searchBar = new SearchBar(this);
        searchBar.setQueryHint("Search Campaigns");
        // The submit button is disabled, so results come from the query text listener that the
        // current fragment or page installs.
        searchBar.setSubmitButtonEnabled(false);
    }

    private void setupTabbedLayout() {
        LinearLayout tablayout = new LinearLayout(this);
        ViewGroup.LayoutParams mainParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        tablayout.setOrientation(LinearLayout.VERTICAL);
        tablayout.setLayoutParams(mainParams);


        viewPager = new ViewPager(this);
        LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(viewPagerParams);
        viewPager.setId(R.id.abbi_walk_power_mode_view_pager);
        try {
            TabLayout slidingTabLayout = new TabLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            slidingTabLayout.setBackgroundColor(Color.parseColor(ThemeConfig.colorBlue));
            slidingTabLayout.setLayoutParams(params);
            try {
                // Text colour setup has its own try so a failure here is only logged and the
                // indicator colour and tab insertion still run.
                slidingTabLayout.setTabTextColors(Color.parseColor(ThemeConfig.colorWhite), Color.parseColor(ThemeConfig.colorWhite));
            } catch (Throwable t) {
                Logger.logError(t.getMessage());
            }
            slidingTabLayout.setSelectedTabIndicatorColor(Color.parseColor(ThemeConfig.colorCobalt));

            // Adding the TabLayout as a child of the ViewPager with gravity TOP makes it a pager
            // decor view pinned above the pages; TabLayout links itself to a parent ViewPager when
            // attached, so setupWithViewPager is not called here.
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            layoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.TOP;
            this.viewPager.addView(slidingTabLayout, layoutParams);
        } catch (Throwable t) {
            Logger.logError(t.getMessage());
        }

        tablayout.addView(viewPager);

        if (layout != null) {
            layout.addView(tablayout);
        }
    }

    /**
     * Posted with runOnUiThread so the search listeners, or any other caller, may use it from any
     * thread.
     */
    public void updateToolbarStyle(final int color, final Drawable icon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null) {
                    toolbar.setBackgroundColor(color);
                }
                if (activityState == 2 && simulateMenuItem != null) {
                    simulateMenuItem.setIcon(icon);
                }
            }
        });
    }

    private void setupFragmentsForState(int state) {
        // The switch reads the field, not the parameter; the only caller passes activityState, so
        // both hold the same value.
        switch (activityState) {
            case 1: {
                Fragment restored = getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout);
                // A PromotionListFragment already in the container, such as one restored after
                // recreation, is reused instead of adding a second one.
                promotionsFragment = restored instanceof PromotionListFragment ? (PromotionListFragment) restored : new PromotionListFragment();
                Bundle arguments = new Bundle();
                arguments.putInt("state", state);
                // Arguments go only to a newly created fragment; a restored fragment keeps the
                // arguments it was saved with.
                if (promotionsFragment != restored) promotionsFragment.setArguments(arguments);
                if (searchBar != null) {
                    // The list fragment itself receives search queries, so typing filters the
                    // state 1 list directly.
                    searchBar.setOnQueryTextListener(promotionsFragment);
                }
                if (promotionsFragment != restored) {
                    getSupportFragmentManager().beginTransaction().add(R.id.abbi_walk_power_mode_main_activity_layout, promotionsFragment).commit();
                }
                break;
            }
            case 3: {
                // AppInfoFragment is only added when the container is empty, which avoids a
                // duplicate after the activity is recreated with its fragments restored.
                if (getSupportFragmentManager().findFragmentById(R.id.abbi_walk_power_mode_main_activity_layout) == null) {
                    getSupportFragmentManager().beginTransaction().add(R.id.abbi_walk_power_mode_main_activity_layout, new AppInfoFragment(), "").commit();
                }
                break;
            }
            case 2: {
                setupTabbedLayout();
                setupPreviewPager();
                break;
            }
            case 5: {
                setupTabbedLayout();
                setupSimulatePager();
                break;
            }

        }
    }

    private void setupSimulatePager() {
        // Used for state 5; allowEdit is handed to the adapter, and pages are expected to be a
        // SingleSelectListFragment at position 0 and EditableListFragment elsewhere, since the
        // casts below throw otherwise.
        final ElementsScreensPagerAdapter adapter = new ElementsScreensPagerAdapter(this.getSupportFragmentManager(), allowEdit);
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (searchBar != null) {
                    if (position == 0) {
                        // instantiateItem returns the fragment already held by the fragment
                        // manager for that position, so the search bar is bound to the page being
                        // shown rather than to a fresh copy.
                        searchBar.setOnQueryTextListener((SingleSelectListFragment) adapter.instantiateItem(viewPager, position));
                    } else {
                        searchBar.setOnQueryTextListener((EditableListFragment) adapter.instantiateItem(viewPager, position));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            // Adding a listener does not report the page already showing, so the current page is
            // delivered once after layout to bind the search bar from the start.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (viewPager !=null) {
                        pageChangeListener.onPageSelected(viewPager.getCurrentItem());
                    }
                }
            });
        }
    }

    private void setupPreviewPager() {

        // Used for state 2: page 0 is the PromotionListFragment that also receives filter changes
        // and page 1 is the goals MultiSelectListFragment; submitSimulation reads both.
        pagerAdapter = new PromotionPagerAdapter(this.getSupportFragmentManager());
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
        }
        pagerAdapter.notifyDataSetChanged();
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The filter only applies to the promotions page, so the filter item is shown on
                // page 0 and hidden on every other page.
                if (position == 0) {
                    if (searchBar != null && pagerAdapter != null) {
                        searchBar.setOnQueryTextListener((PromotionListFragment) pagerAdapter.instantiateItem(viewPager, position));
                    }
                    if (filterMenuItem != null) {
                        filterMenuItem.setVisible(true);
                    }
                } else {
                    if (searchBar != null && pagerAdapter != null) {
                        searchBar.setOnQueryTextListener((MultiSelectListFragment) pagerAdapter.instantiateItem(viewPager, position));
                    }
                    if (filterMenuItem != null) {
                        filterMenuItem.setVisible(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            // Runs the selection logic once for the initial page so search binding and filter
            // visibility are correct before the user swipes.
            viewPager.post(new Runnable() {
                @Override
                public void run() {

                    if (viewPager !=null) {
                        pageChangeListener.onPageSelected(viewPager.getCurrentItem());
                    }
                }

            });
        }
    }

    @Override
    public void onIdsSelected(long[] selectedIds) {
        try {
            // finish() only schedules the close, so the bundle is still built and dispatched; this
            // result carries promotions and state but no goals.
            finish();
            Bundle back = new Bundle();
            back.putLongArray("promotions", selectedIds);
            back.putInt("state", activityState);
            BroadcastBus.getInstance().dispatch("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", back);

        } catch (Exception e) {
            Logger.logError("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    private void submitSimulation() {
        if (pagerAdapter != null) {

            // Pages 0 and 1 are fetched through instantiateItem, which creates them if they were
            // never shown, so both selections can be read even if the goals page was never opened.
            PromotionListFragment promotions = (PromotionListFragment) pagerAdapter.instantiateItem(viewPager, 0);
            MultiSelectListFragment goals = (MultiSelectListFragment) pagerAdapter.instantiateItem(viewPager, 1);

            // Nothing happens unless at least one side has a selection: promotions [7] with no
            // goals submits, while both empty returns and leaves the activity open.
            if (goals.getSelectedIds().length <= 0 && promotions.getSelectedIds().length <= 0) {
                return;
            }
            submitPromotions(promotions.getSelectedIds(), goals.getSelectedIds());
            // The names of the selected goals are stored asynchronously under
            // "POWER_MODE_SIMULATE_GOALS_NAMES" after the result is dispatched.
            SdkPreferences.getInstance().saveToPrefsAsync(SdkPreferences.defaultPrefsName, SdkPreferences.sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES", goals.getSelectedNames());
        }
    }

    /**
     * Shared by the simulate action; unlike onIdsSelected, the bundle also carries the "goals"
     * array alongside promotions and state.
     */
    public void submitPromotions(long[] selectedIds, long[] goalds) {
        try {
            finish();
            Bundle back = new Bundle();
            back.putLongArray("promotions", selectedIds);
            back.putInt("state", activityState);
            back.putLongArray("goals", goalds);
            BroadcastBus.getInstance().dispatch("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", back);

        } catch (Exception e) {
            Logger.logError("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onItemSelected(@NonNull final ElementListItem elementListItem) {
        try {
            finish();
            final Bundle bundle = new Bundle();
            // The element's row id travels under "element", and the event goes out 200 ms later on
            // the main looper, after finish() has been requested.
            bundle.putString("element", elementListItem.getRowId());
            bundle.putInt("state", activityState);

            //Dispatch with a short delay after finish()
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BroadcastBus.getInstance().dispatch("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", bundle);
                }
            }, 200);

            Logger.logDebug("Start Find Element for: " + elementListItem);

        } catch (Exception e) {
            Logger.logError("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onItemChosen(@NonNull final PowerModeItem itemChosen) {
        try {
            finish();

            final Bundle bundle = new Bundle();
            // Same delayed pattern as onItemSelected, but the row id goes under "screen" and the
            // event key is the recapture-screen one.
            bundle.putString("screen", itemChosen.getRowId());
            bundle.putInt("state", activityState);
            //Dispatch with a short delay after finish()
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BroadcastBus.getInstance().dispatch("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", bundle);
                }
            }, 200);
        } catch (Exception e) {
            Logger.logError("Problem selecting promotions: " + e.getLocalizedMessage());
        }
    }

}
