/*
 * Base for overlays shown as PopupWindows over other apps. The constructors only store settings;
 * init must run before show, resize or the size getters, since it creates the popup from the
 * subclass's getOverlayContent and sets the window type for the Android version. show places the
 * popup at the stored coordinates and sets window flags so touches outside it reach the windows
 * behind. move, resize and hide post their popup changes to a main-looper handler. move and resize
 * notify the registered OverlayListeners only when the change originated locally. xLocation and
 * yLocation hold the last position and are what getLocationOnScreen reports.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class AssistOverlayImpl implements AssistOverlay {
    private static String TAG = AssistOverlayImpl.class.getSimpleName();

    private PopupWindow popup;
    private Context context;
    private View parent;
    private boolean isTouchable;
    /**
     * Lets move, resize and hide be called from any thread while the popup itself changes on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A plain ArrayList read inside posted runnables and in close, with no locking.
     */
    private List<OverlayListener> listeners = new ArrayList<OverlayListener>();

    /**
     * Set by setCoordinates, move and updateLocation; show uses them as the popup offset.
     */
    private int xLocation = 0;
    private int yLocation = 0;
    private int gravity = Gravity.NO_GRAVITY;
    /**
     * WRAP_CONTENT unless the seven-argument constructor passes other sizes.
     */
    private int width = WindowManager.LayoutParams.WRAP_CONTENT;
    private int height = WindowManager.LayoutParams.WRAP_CONTENT;

    private WindowManager windowManager;

    public AssistOverlayImpl(Context context, View parentView, boolean isTouchable, int width, int height, Point startXY, int gravity) {
        this(context, parentView, isTouchable);
        this.gravity = gravity;
        this.width = width;
        this.height = height;

        // Without a start point the overlay starts at 0,0.
        if(startXY != null) {
            setCoordinates(startXY);
            Log.i(TAG, "IMG start x="+xLocation+ " start y="+yLocation);
        }
    }

    public AssistOverlayImpl(Context context, View parentView, boolean isTouchable) {
        super();
        this.isTouchable = isTouchable;
        this.context = context;
        this.parent = parentView;
    }

    @Override
    public void init() {
        windowManager = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));

        // Calls the subclass's getOverlayContent; false makes the popup not focusable.
        popup = new PopupWindow(getOverlayContent(), width, height, false);
        popup.setTouchable(this.isTouchable);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Applies the same width and height to the window's layout mode.
        popup.setWindowLayoutMode(width, height);
        if (Build.VERSION.SDK_INT >= 26) {
            // From Android 8 the system alert and overlay types are refused to apps; both become
            // TYPE_APPLICATION_OVERLAY.
            setPopupWindowType(popup, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else if (isTouchable) {
            // Touchable overlays use the alert type and the others the overlay type.
            setPopupWindowType(popup, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        } else {
            setPopupWindowType(popup, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        }

        Log.i(TAG, "IMG init x=" + xLocation+ " start y=" + yLocation);
    }

    @Override
    public void orientationChanged() {
        int[] locationOnScreen = new int[2];

        getLocationOnScreen(locationOnScreen);

        int x = locationOnScreen[0];
        int y = locationOnScreen[1];

        // Re-applies the stored position through move, so listeners are notified as if moved
        // locally.
        move(x, y);
    }

    protected void setButtonCloseListener(View closeButton) {
        if(closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the close button counts as a local close.
                    close(true);
                }
            });
        }
    }

    @Override
    public void show() {
        View content = getOverlayContent();
        if(parent == null) {
            parent = content;
        }
        // Uses the stored gravity and coordinates.
        popup.showAtLocation(content, gravity, xLocation, yLocation);

        // Once shown, the content's root view is the popup's window view, whose params are window
        // params. NOT_FOCUSABLE keeps key focus with the app. NOT_TOUCH_MODAL passes touches
        // outside the overlay to windows behind it.
        View popupContainer = content.getRootView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popupContainer.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowManager.updateViewLayout(popupContainer, params);

        // Subclasses can override this to skip the resize.
        resizePopupOnShow();
    }

    public void resizePopupOnShow() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Resizes to the measured size only when both sides are positive, after show has
                // returned.
                if(getWidth()>0 && getHeight()>0) {
                    resize(getWidth(),getHeight(), true);
                }
            }
        });
    }

    protected void setCoordinates(Point coordinates) {
        xLocation = coordinates.x;
        yLocation = coordinates.y;
    }

    @Override
    public synchronized void updateLocation() {
        int[] locationOnScreen = new int[2];
        popup.getContentView().getLocationOnScreen(locationOnScreen);
        xLocation = locationOnScreen[0];
        // For example, a content view at screen y 300 with a 75-pixel status bar stores y 225.
        yLocation = locationOnScreen[1] - ScreenHelper.getStatusBarHeight(context); // Status bar height
    }

    @Override
    public int getHeight() {
        assertPopupContentViewExists();
        // Measuring with UNSPECIFIED on both axes gives the content's natural size, not its
        // current layout size, and remeasures on every call.
        popup.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return popup.getContentView().getMeasuredHeight();
    }

    @Override
    public int getWidth() {
        assertPopupContentViewExists();
        popup.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return popup.getContentView().getMeasuredWidth();
    }

    private void assertPopupContentViewExists() {
        // Throws both before init, when popup is null, and after the content view has gone.
        if(popup == null || popup.getContentView() == null) {
            throw new IllegalStateException("The overlay has been removed");
        }
    }

    @Override
    public void move(int x, int y) {
        Log.i(TAG, "IMG Overlay move()");
        // Treated as local, so listeners are notified.
        move(x, y, true);
    }

    @Override
    public void move(final int x, final int y, final boolean originatedLocally) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "IMG location popup x=" + x + " y=" + y);
                // -1 keeps the current width and height; true forces the window to update.
                popup.update(x, y, -1, -1, true);
                xLocation=x;
                yLocation=y;
                // Moves that did not originate locally are applied without notifying listeners.
                if(originatedLocally) {
                    for (OverlayListener listener : listeners) {
                        listener.onOverlayMoved(xLocation, yLocation);
                    }
                }
            }
        });
    }

    @Override
    public synchronized void resize(final int width, final int height, final boolean originatedLocally) {
        Log.i(TAG, "IMG resize ENTRY");
        final View resizeView = getViewToResize();

        final ViewGroup.LayoutParams params = resizeView.getLayoutParams();
        params.width = width;
        params.height = height;

        final ViewGroup.LayoutParams contentLayoutParams = popup.getContentView().getLayoutParams();
        contentLayoutParams.width = width;
        contentLayoutParams.height = height;

        handler.post(new Runnable() {
            @Override
            public void run() {
                resizeView.setLayoutParams(params);
                popup.getContentView().setLayoutParams(contentLayoutParams);

                if(originatedLocally) {
                    for (OverlayListener listener : listeners) {
                        listener.onOverlaySizeChanged(width, height);
                    }
                }
            }
        });
    }

    /**
     * Subclasses can return an inner view; by default the whole content view is resized.
     */
    protected View getViewToResize() {
        return getContentView();
    }

    @Override
    public void hide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                popup.dismiss();
            }
        });
    }

    @Override
    public void close(boolean isLocal) {
        // Listeners are notified only if the popup is showing now; the dismiss itself runs later
        // on the main looper.
        if(popup.isShowing()) {
            hide();

            for (OverlayListener listener : listeners) {
                listener.onOverlayClosed(isLocal);
            }
        }
    }

    @Override
    public void addOverlayListener(OverlayListener listener) {
        listeners.add(listener);
    }

    @Override
    public void getLocationOnScreen(int[] location) {
        location[0] = xLocation;
        location[1] = yLocation;
    }

    @Override
    public View getContentView() {
        return popup.getContentView();
    }

    private void setPopupWindowType(PopupWindow popup, int type) {
        // Finds the public method by name and invokes the first match; failures are printed and
        // the popup keeps its default type.
        Method[] methods = popup.getClass().getMethods();

        for (Method method : methods) {
            if (method.getName().equals("setWindowLayoutType")) {
                try {
                    method.invoke(popup, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    public boolean isShowing() {
        // False before init.
        return popup != null ? popup.isShowing() : false;
    }

    protected PopupWindow getPopup() {
        return popup;
    }

    /**
     * Called by init and again by show, so it must return the same view that init passed to the
     * popup.
     */
    public abstract View getOverlayContent();

    @Override
    public abstract Bitmap getStaticImage();
}
