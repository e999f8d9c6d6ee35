/*
 * Puts a title-bar layout into a screen's support ActionBar. The private custom method does the
 * common work of inflating the layout and zeroing the Toolbar insets. bindWith builds on it to
 * show one button of the bind layout and, optionally, set its title. Each public init method picks
 * a layout and the extra changes one screen needs, or hides the bar for the property screens.
 */
package com.jalsavel.business.actionbar;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.jalsavel.business.R;

/**
 * Fills the action bar with one of the app's title-bar layouts. The bar lives in the window's decor,
 * so each screen then finds its ids (backBtn, titleTv, propertyNumber, ...) with findViewById.
 */
public class ActionBarUtil {

    /**
     * Switches the bar to show only the custom view, inflates the layout into it, and returns the
     * inflated root so callers can reach its children.
     */
    private static View custom(ActionBar actionBar, int layout) {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(layout);
        View view = actionBar.getCustomView();
        // A Toolbar keeps default start and end insets; setting them to zero lets the custom
        // layout span the bar's full width.
        if (view.getParent() instanceof Toolbar) {
            ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
        }
        return view;
    }

    // The bind bar with one of its right-hand buttons shown and, when given, a fixed title.
    private static void bindWith(ActionBar actionBar, int buttonId, String title) {
        View view = custom(actionBar, R.layout.actionbar_bind);
        // Only the button named by buttonId is made visible. The other buttons keep the visibility
        // the layout gives them, so each screen shows just its own action.
        view.findViewById(buttonId).setVisibility(View.VISIBLE);
        // With a null title, propertyNumber keeps the text it was inflated with.
        if (title != null) {
            ((TextView) view.findViewById(R.id.propertyNumber)).setText(title);
        }
    }

    /** backBtn, titleTv, btnRight. */
    public static void initNormalActionbar(ActionBar actionBar) {
        custom(actionBar, R.layout.actionbar_normal);
    }

    /** backBtn, titleTv. */
    public static void initTaskActionBar(ActionBar actionBar) {
        // Uses the same layout as the normal bar. GONE rather than INVISIBLE means btnRight also
        // gives up its space.
        custom(actionBar, R.layout.actionbar_normal).findViewById(R.id.btnRight).setVisibility(View.GONE);
    }

    /** backBtn, propertyNumber (the title). */
    public static void initBindActionBar(ActionBar actionBar) {
        custom(actionBar, R.layout.actionbar_bind);
    }

    /** backBtn, propertyNumber, shoudong (manual entry). */
    public static void initCaptureActionBar(ActionBar actionBar) {
        bindWith(actionBar, R.id.shoudong, null);
    }

    /** backBtn, shunshiRel (instant readings). */
    public static void initAmmeterUsedActionbar(ActionBar actionBar) {
        bindWith(actionBar, R.id.shunshiRel, "用电量查询");
    }

    /** backBtn, timingTaskAddBtn. */
    public static void initTimingListActionbar(ActionBar actionBar) {
        bindWith(actionBar, R.id.timingTaskAddBtn, "定时断电");
    }

    /** backImg. */
    public static void initPwdModiActionBar(ActionBar actionBar) {
        custom(actionBar, R.layout.actionbar_pwd_modi);
    }

    /** The property screens carry their own title bar (woImg, sousuoImg) in their content. */
    public static void initProperytActionBar(ActionBar actionBar) {
        // Hides the whole bar, so nothing set by the other methods is shown on these screens.
        actionBar.hide();
    }
}
