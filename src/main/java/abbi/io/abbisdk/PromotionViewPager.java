/*
 * A ViewPager for carousel widgets that counts how many times each page has been shown. It reports
 * every page change to a CtaListener and writes the page back to the CarouselWidget. Pages change
 * by swiping, caught in onPageScrolled when a scroll settles on a new page, or by a
 * navigate-button broadcast that steps one page on the main thread. Both paths report the page
 * being left, update previous and current positions and the page's count, then report the new
 * page. When attached, it opens the widget's saved page, mirrors itself for right-to-left layouts
 * and can add a dot indicator.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * View Pager for carousel widgets, allows swiping between elements when enabled.
 *
 */
public class PromotionViewPager extends ViewPager implements BroadcastBus.BroadcastListener, Cta, ViewPager.OnPageChangeListener {

  private String direction;
  private Boolean swipeEnabled;
  private Boolean tabLayoutEnabled;
  @Nullable
  private TabLayout tabLayout;
  private Cta.CtaListener listener;
  /**
   * One counter per carousel item, indexed by page, counting how often each page became current.
   */
  private ArrayList<Integer> impressionCounts;
  /**
   * Held weakly so the pager does not keep the widget data alive; notifyPageChanged skips the
   * write-back once it is gone.
   */
  private WeakReference<CarouselWidget> dataRef;
  private Integer currentPosition;
  /**
   * -1 until the first page change, so the first report has no previous page.
   */
  private Integer previousPosition = -1;
  private int initialPage;
  @Nullable
  private Integer indicatorColor;

  public PromotionViewPager(@NonNull Context context, String direction, @NonNull CarouselWidget carouselWidget, @Nullable Cta.CtaListener ctaListener) {
    super(context);
    this.dataRef = new WeakReference<>(carouselWidget);
    this.direction = direction;
    swipeEnabled = carouselWidget.isEnableSwipe();
    // A null widget list is treated as an empty carousel.
    int itemCount = carouselWidget.getWidgets() != null ? carouselWidget.getWidgets().size() : 0;
    impressionCounts = new ArrayList<>();
    for (int i = 0; i < itemCount; i++) {
      impressionCounts.add(i, 0);
    }
    currentPosition = 0;
    BroadcastBus.getInstance().register(this, "walkme.sdk.NAVIGATE_BUTTON_PRESSED");
    // Skipped if the carousel has no items, because index 0 does not exist.
    if (itemCount > 0) {
      // The starting page counts as shown once.
      impressionCounts.set(currentPosition, 1);
    }
    tabLayoutEnabled = carouselWidget.isShowIndicators();
    indicatorColor = carouselWidget.getIndicatorColor();
    initialPage = carouselWidget.getCurrentPosition();
    if (ctaListener != null) {
      setCtaListener(ctaListener);
    }
    if (itemCount > 0) {
      // Reports page 0, with previous -1 and count 1, right away before any scroll.
      notifyPageChanged();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Opens the page stored on the widget, which notifyPageChanged keeps up to date.
    setCurrentItem(initialPage);
    // Rotating 180 degrees around the Y axis mirrors the pager horizontally for right-to-left
    // carousels.
    if(direction != null && direction.equals("rtl"))
      setRotationY(180);

    try {
      if (tabLayoutEnabled) {
        // The pager must sit directly in a RelativeLayout; any other parent makes this cast throw,
        // which is only logged, leaving no indicators. The dots go in an 18 dp strip pinned to the
        // bottom center.
        RelativeLayout relativeLayout = (RelativeLayout) this.getParent();
        TabLayout tabLayout = new TabLayout(getContext());
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setSelectedTabIndicatorHeight(0);
        RelativeLayout.LayoutParams tabLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(18));
        tabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tabLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(tabLayout, tabLayoutParams);
        // Passing true lets the TabLayout rebuild its tabs when the adapter changes; setTabLayout
        // then restyles the tab views as dots.
        tabLayout.setupWithViewPager(this, true);
        if(direction != null && direction.equals("rtl"))
          tabLayout.setRotationY(180);
        setTabLayout(tabLayout);
      }
    } catch (Throwable e) {
      Logger.logError(e.getMessage());
    }
  }

  @Override
  public void onBroadcast(@NonNull final String event, @NonNull final Bundle bundle) {
    try {
      if (event.equals("walkme.sdk.NAVIGATE_BUTTON_PRESSED")) {
        // Reports the page being left before moving.
        notifyPageViewed();
        previousPosition = currentPosition;
        // The page change is posted to the main looper because it touches views, while
        // previousPosition is updated right away.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            try {
              // "Previous" steps back one page and any other value steps forward. ViewPager clamps
              // the index to the available pages, so stepping past either end stays on the edge
              // page.
              setCurrentItem(bundle.getString("Slide").equals("Previous") ? getCurrentItem() - 1 : getCurrentItem() + 1);
              // Re-read after the move so currentPosition matches the clamped page. Because it is
              // updated here, the later onPageScrolled callback for the same page sees no change
              // and does not count it again.
              currentPosition = getCurrentItem();
              updateTabIndicators(currentPosition);
              impressionCounts.set(currentPosition, impressionCounts.get(currentPosition) + 1);
              notifyPageChanged();
            } catch (Exception e) {
              Logger.logError(e.getMessage());
            }
          }
        });
      }
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // With swiping off, both touch methods return false, so the pager neither handles nor
    // intercepts drags and its children still get touches; broadcast navigation keeps working.
    if (swipeEnabled) {
      return super.onTouchEvent(event);
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
    if (swipeEnabled) {
      return super.onInterceptTouchEvent(event);
    }
    return false;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    try {
      // Counts only a scroll that has fully come to rest (offset exactly 0) on a page other than
      // the current one. Example: swiping from page 1 to 2 reports page 1 as left, sets previous
      // to 1 and current to 2, and raises page 2's count.
      if (position != currentPosition && positionOffset == 0) {
        updateTabIndicators(position);
        notifyPageViewed();
        previousPosition = currentPosition;
        currentPosition = position;
        impressionCounts.set(currentPosition, impressionCounts.get(currentPosition) + 1);
        notifyPageChanged();
      }
    } catch (Exception e) {
      Logger.printIfDebug(e);
    }
  }

  @Override
  public void onPageSelected(int position) {

  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  /**
   * The pager has no action of its own: it returns an empty string and 0 IDs.
   */
  @Override
  public String getCta() {
    return "";
  }

  @Override
  public long getCtaId() {
    return 0;
  }

  public long getPromotionId() {
    return 0;
  }

  public void setCtaListener(CtaListener listener) {
    this.listener = listener;
  }

  /**
   * Notifies widget data and actions about changed page.
   */
  private void notifyPageChanged() {
    // Writes the page back so a pager built later from the same widget starts on it through
    // initialPage.
    if (dataRef.get() != null) {
      dataRef.get().setCurrentPosition(currentPosition);
    }

    if (listener != null) {
      // Passes the new page, the page left and the new page's shown count.
      listener.onCtaLayoutChanged(currentPosition, previousPosition, impressionCounts.get(currentPosition));
    }
  }

  /**
   * Reports the current page to the listener before the page changes.
   */
  private void notifyPageViewed() {
    if (listener != null) {
      // Passes the page about to be left and its count so far.
      listener.onCtaStyleChanged(currentPosition, previousPosition, impressionCounts.get(currentPosition));
    }
  }

  public void setTabLayout(TabLayout tabLayout) {
    this.tabLayout = tabLayout;
    // Styles the freshly added tabs, highlighting the first dot.
    setTabLayoutIndicator(0);
  }

  private void updateTabIndicators(int currentSlide) {
    try {
      if (tabLayoutEnabled && tabLayout != null) {
        // The first child of the TabLayout is treated as the container of the tab views. The
        // selected page's tab gets alpha 1 and all others 0.4.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0, tabsCount = vg.getChildCount(); i < tabsCount; i++) {
          View tabView = vg.getChildAt(i);
          if (currentSlide == i) {
            tabView.setAlpha(1);
          } else {
            tabView.setAlpha(0.4f);
          }
        }
      }
    } catch (Exception e) {
      Logger.logError("Cant update tab layout indicators");
    }
  }

  private void setTabLayoutIndicator(int currentSlide) {
    try {
      if (tabLayoutEnabled &&  tabLayout != null) {
        // Two oval backgrounds, one for the selected tab and one shared by the rest;
        // indicatorColor tints both with SRC_ATOP, so the dots differ only by alpha.
        ShapeDrawable oval_drawable = new ShapeDrawable(new OvalShape());
        ShapeDrawable oval_drawable2 = new ShapeDrawable(new OvalShape());
        if(indicatorColor != null) {
          oval_drawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
          oval_drawable2.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
        }
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);

        for (int i = 0, tabsCount = vg.getChildCount(); i < tabsCount; i++) {
          View tabView = vg.getChildAt(i);
          // Each tab is forced to an 8 dp square with 4 dp margins on every side, which turns it
          // into a dot.
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(8));
          params.setMargins(DisplayUtils.dpToPx(4), DisplayUtils.dpToPx(4), DisplayUtils.dpToPx(4), DisplayUtils.dpToPx(4));
          tabView.setLayoutParams(params);
          if (currentSlide == i) {
            tabView.setAlpha(1);
            tabView.setBackground(oval_drawable);
          } else {
            tabView.setAlpha(0.4f);
            tabView.setBackground(oval_drawable2);
          }
        }
      }
    } catch (Exception e) {
      Logger.logError("Cant draw tab layout indicators");
    }
  }
}
