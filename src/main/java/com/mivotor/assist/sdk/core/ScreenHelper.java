/*
 * Captures the activity's window as a bitmap, clears the pixels of views tagged as private, crops
 * off the status bar and hands the result to a listener on a new background thread. The view tree
 * is walked and measured on the calling thread; only the pixel clearing and delivery run on the
 * background thread. Other helpers map remote coordinates onto local views by adding the status
 * bar height and hit-testing every descendant of the window's root view. The status bar height
 * used by these helpers is looked up once and kept in a static field.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class ScreenHelper { 
    /**
     * -1 means it has not been found yet; if the resource is missing it stays -1, is returned as
     * -1, and the lookup is retried on the next call.
     */
    private static int statusBarHeight = -1;
    
    /**
     * Get a list of areas to be masked.
     * These views will NOT be displayed in captures of the local screen.
     * @param rootView typically content view
     * @param screenshot bitmap to mask
     * @return the rectangles to mask
     */
    private static List<Rect> getMaskRects(ViewGroup rootView, Bitmap screenshot) {
        List<View> privateViews = new ArrayList<>();
        getPrivateViews(rootView, privateViews);
        List<Rect> maskRects = new ArrayList<>();

        for(View v : privateViews) {
            Rect maskRect = new Rect();
            boolean hasVisiblePortion = getMaskRect(maskRect, v, screenshot);
            if (hasVisiblePortion) {
                maskRects.add(maskRect);
            }
        }

        return maskRects;
    }

    private static Bitmap hideViewsFromScreenCapture(Bitmap bitmap, List<Rect> maskRects) {
        for (Rect rect : maskRects) {
            int width = rect.width();
            int height = rect.height();
            // A new int array is all zeros, so each masked rectangle becomes fully transparent
            // black pixels.
            int[] myPixels = new int[width * height]; //cleared pixels

            bitmap.setPixels(myPixels, 0, width, rect.left, rect.top, width, height);
        }

        return bitmap;
    }

    /**
     * Clamps the view's screen rectangle to the bitmap. A view at x=1000, width 200, on a
     * 1080-wide bitmap gives a mask from 1000 to 1080. A negative origin is moved to 0 and the
     * width reduced by the part cut off.
     */
    private static boolean getMaskRect(Rect output, View v, Bitmap bitmap) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        boolean hasVisiblePortion = hasVisiblePortion(location[0], location[1], v, bitmap);
        if(hasVisiblePortion) {
            int x = location[0] >= 0 ? location[0]:0;
            int y = location[1] >= 0 ? location[1]:0;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int vWidth = v.getWidth() - (x - location[0]);
            int vHeight = v.getHeight() - (y - location[1]);

            if (x + vWidth > width) {
                int diff = (x+vWidth)-width;
                vWidth = vWidth-diff;
            }

            if (y + vHeight > height) {
                int diff = (y+vHeight)-height;
                vHeight = vHeight-diff;
            }

            output.set(x, y, x +vWidth, y+vHeight);
        }
        
        return hasVisiblePortion;
    }

    private static boolean hasVisiblePortion(int x, int y, View v, Bitmap bitmap) {
        boolean answer = false;

        // The right and bottom tests use <=, so a view starting exactly at x=1080 on a 1080-wide
        // bitmap counts as visible and later gets a zero-width mask.
        if ((x+v.getWidth()) > 0
                && x <= bitmap.getWidth()
                && (y+v.getHeight()) > 0
                && y <= bitmap.getHeight()) {
            answer = true;
        }

        return answer;
    }

    /**
     * Take a screenshot of the given view, masking private views,
     * and pass it to the listener from a background thread.
     * @param v the view being mirrored to the remote screen
     * @param listener receives the masked Bitmap
     */
    private static void captureView(View v, final OnScreenShotCapturedListener listener) {
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = v.getDrawingCache();

        final Bitmap bitmapCopy;
        if (bitmap != null) {
            // Copied before the drawing cache is destroyed, so the bitmap stays usable afterwards.
            bitmapCopy = Bitmap.createBitmap(bitmap);
        }
        else {
            bitmapCopy = null;
        }

        v.destroyDrawingCache();
        v.setDrawingCacheEnabled(false);

        // The cast requires v to be a ViewGroup. Mask rectangles are computed here, on the calling
        // thread, because they read view state.
        final List<Rect> maskRects = bitmapCopy != null ? getMaskRects((ViewGroup)v, bitmapCopy) : new ArrayList<Rect>();

        Thread masking = new Thread(new Runnable() {
            @Override
            public void run() {
                // When no bitmap was captured the listener is never called.
                if (bitmapCopy != null) {
                    listener.onScreenshotCaptured(hideViewsFromScreenCapture(bitmapCopy, maskRects));
                }
            }
        });
        masking.start();
    }

    public interface OnScreenShotCapturedListener {
        void onScreenshotCaptured(Bitmap bitmap);
    }

    public static void takeScreenshot(final Activity activity, final OnScreenShotCapturedListener listener) {
        View contentView = activity.getWindow().getDecorView();
        ScreenHelper.captureView(contentView, new OnScreenShotCapturedListener() {
            @Override
            public void onScreenshotCaptured(Bitmap screenshot) {
                // This runs on the masking thread, so the caller's listener is also called off the
                // calling thread.
                if (screenshot != null) {
                    int statusBarHeight = 0;
                    // This reads the status bar height directly instead of using the cached value.
                    int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
                    }

                    // Crop the status bar off the top of the capture
                    Bitmap finalScreenshot = Bitmap.createBitmap(screenshot, 0, statusBarHeight, screenshot.getWidth(), screenshot.getHeight() - statusBarHeight, null, true);
                    // Only the cropped bitmap reaches the caller; the uncropped copy is released,
                    // unless the crop covered it all and returned the same bitmap.
                    if (finalScreenshot != screenshot) {
                        screenshot.recycle();
                    }
                    listener.onScreenshotCaptured(finalScreenshot);
                }
            }
        });
    }

    public static void getPrivateViews(ViewGroup view, List<View> privateViews) {
        for(int i = 0; i < view.getChildCount(); i++) {
            View aView = view.getChildAt(i);

            // A private view is masked as a whole, so its children are not visited; a private view
            // that is not shown is searched like any other group.
            if (isPrivateTagSet(aView) && aView.isShown()) {
                privateViews.add(aView);
            }
            else if (aView instanceof ViewGroup) {
                getPrivateViews((ViewGroup) aView, privateViews);
            }
        }
    }

    public static boolean isPrivateTagSet(View view) {
        Object tag = view.getTag(Assist.PRIVATE_VIEW_TAG);
        // Any tag other than null or Boolean.FALSE marks the view private, for example
        // Boolean.TRUE or a string.
        return !(tag == null || tag == Boolean.FALSE);
    }

    public static Point getOffsetCoordinates(Activity activity, Point coordinates) {
        int offsetX = coordinates.x;
        // Shifts y down by the status bar height, so (100, 200) with a 63-pixel bar becomes (100,
        // 263).
        int offsetY = coordinates.y + getStatusBarHeight(activity);
        return new Point(offsetX,offsetY);
    }

    public static View getContentView(Activity activity) {
        View contentView = activity.getWindow().getDecorView();
        // Walks up the parents and stops at the first parent that is not a View, such as the
        // window's root.
        while (contentView.getParent() != null) {
            ViewParent parent = contentView.getParent();
            if (parent instanceof View) {
                contentView = (View) parent;
            } else {
                break;
            }
        }

        return contentView;
    }

    public static int getStatusBarHeight(Activity activity) {
        return getStatusBarHeight(activity.getResources());
    }

    public static int getStatusBarHeight(Context context) {
        return getStatusBarHeight(context.getResources());
    }

    private static int getStatusBarHeight(Resources res) {
        if(statusBarHeight == -1) {
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = res.getDimensionPixelSize(resourceId);
            }
        }

        return statusBarHeight;
    }

    public static List<View> getViewsAtLocation(Activity activity, int x, int y) {
        List<View> viewsAtLocation = new ArrayList<>();
        List<View> viewList = new ArrayList<>();
        getChildrenOfView((ViewGroup)getContentView(activity), viewList);

        int offsetY = getStatusBarHeight(activity);
        // The incoming y is measured below the status bar, while view locations are screen-based,
        // so the bar height is added before testing.
        y += offsetY;

        for(View view: viewList) {
            if (isPointInsideView(view, x, y)) {
                viewsAtLocation.add(view);
            }
        }

        return viewsAtLocation;
    }

    public static void getChildrenOfView(ViewGroup viewgroup, List<View> viewList) {
        // Children are visited last to first, and each child's descendants are added before the
        // child itself, so deeper and later-drawn views come first in the list.
        for (int i = viewgroup.getChildCount() - 1; i >= 0; i--) {
            View v = viewgroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                getChildrenOfView((ViewGroup) v, viewList);
            }
            viewList.add(v);
        }
    }

    private static boolean isPointInsideView(View v, int xA,int yA){
        //get view x and y
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        //point is inside view bounds
        return (xA > x && xA < (x + v.getWidth())) && (yA > y && yA < (y + v.getHeight()));
    }
}
