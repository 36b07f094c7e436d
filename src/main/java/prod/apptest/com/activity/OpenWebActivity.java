/*
 * Shows a page whose address comes from the launching intent's "Url" extra, with swipe-back and a
 * transparent status bar enabled but back press, refresh and ads turned off. On creation and on
 * each configuration change it sets fullscreen by orientation and attaches a close button straight
 * to the window's decor view, below the status bar. The state built for that button is kept in
 * floatingWindow so a later configuration change can detach the old button before adding a new
 * one.
 */
package prod.apptest.com.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;

import prod.app_jilievof2.com.R;

import unnamed.BaseActivity;
import unnamed.CloseButtonClickListener;
import unnamed.FloatingWindowConfig;
import unnamed.FloatingWindowState;

public class OpenWebActivity extends BaseActivity {

    public static final int NO_FLAGS = 0x00000000;

    /**
     * State of the most recently added close button; it is replaced on each addFloatingCloseButton
     * call and is stored even when the activity was already destroyed and no view was attached.
     */
    public FloatingWindowState floatingWindow;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_open_web;
    }

    @Override
    public final boolean isHardwareAccelerated() {
        return true;
    }

    @Override
    public final boolean isTitleBarHidden() {
        return false;
    }

    @Override
    public final boolean isAdEnabled() {
        return false;
    }

    @Override
    public final int getContainerId() {
        return R.id.frameLayout2;
    }

    @Override
    public final boolean isRefreshable() {
        return false;
    }

    @Override
    public final boolean isBackPressEnabled() {
        return false;
    }

    @Override
    public final boolean isTransparentStatusBar() {
        return true;
    }

    @Override
    public final boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        addFloatingCloseButton();
        // Fullscreen only in landscape, the same rule onConfigurationChanged applies.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The error fields are reset before loadPage so it does not start from an earlier error; a
        // missing "Url" extra leaves currentUrl null.
        String url = getIntent().getStringExtra("Url");
        hasError = false;
        errorMessage = null;
        currentUrl = url;
        loadPage();
    }

    /**
     * Builds an 80-pixel square button and adds it to the decor view, cast to FrameLayout, at left
     * margin 30 and top margin status bar height plus 190; a 63-pixel status bar, for example,
     * gives a top margin of 253. Sizes and margins are raw pixels, so the button's physical size
     * varies with screen density.
     */
    public final void addFloatingCloseButton() {
        final ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.mipmap.close_floating_window);
        imageView.setOnClickListener(new CloseButtonClickListener(this, (byte) 4));

        FloatingWindowConfig config = new FloatingWindowConfig();
        config.activity = this;
        config.leftMargin = 30;
        config.topOffset = 190;
        config.size = 80;
        config.view = imageView;

        FloatingWindowState state = new FloatingWindowState();
        state.locked = false;
        state.config = config;

        boolean destroyed = isDestroyed();

        if (!destroyed) {
            WindowManager wm = (WindowManager) config.activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                DisplayMetrics dm = config.activity.getResources().getDisplayMetrics();
                state.screenWidth = dm.widthPixels;
                state.screenHeight = dm.heightPixels;
            }

            Rect outRect = new Rect();
            config.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            // The top edge of the visible frame is taken as the status bar height; it is 0 when
            // the frame has no top inset.
            state.statusBarHeight = outRect.top;

            // Fall back to the system status bar height when the visible frame reports none
            if (state.statusBarHeight <= 0) {
                // Reads the status bar dimension id by reflection from the platform's internal
                // resource class; if that fails, the stack trace is printed and the height stays
                // as it was, so the button sits only topOffset from the top.
                try {
                    Class<?> c = Class.forName("com.android.internal.R$dimen");
                    Object o = c.newInstance();
                    Field field = c.getField("status_bar_height");
                    int heightId = Integer.parseInt(field.get(o).toString());
                    state.statusBarHeight = config.activity.getResources().getDimensionPixelSize(heightId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            FrameLayout root = (FrameLayout) config.activity.getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(state.config.size, state.config.size);
            params.setMargins(config.leftMargin, state.statusBarHeight + config.topOffset, 0, 0);

            root.addView(config.view, params);
            // Touches go to the state object, while clicks go to the CloseButtonClickListener set
            // above.
            config.view.setOnTouchListener(state);
        }

        floatingWindow = state;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        refreshLayout();
        // Detaching the previous button first keeps a single close button on the decor view, and
        // the new one uses the freshly measured status bar height.
        if (floatingWindow != null) {
            FrameLayout root = (FrameLayout) floatingWindow.config.activity.getWindow().getDecorView();
            root.removeView(floatingWindow.config.view);
        }
        addFloatingCloseButton();
    }
}
