/*
 * Manages the overlays drawn over the host app during an assist session. The annotation and
 * spotlight overlays are created once by init, and the annotation overlay's view becomes the
 * parent view for every overlay built afterwards, so init must run before any add method. Shared
 * content overlays (error, image, web, document) replace one another: each add closes the current
 * ones first. Component overlays build up independently until dismissOverlays closes them. Show,
 * hide, orientation and dismiss calls are fanned out across both lists, and closing a shared
 * content overlay clears the annotations drawn over it.
 */
package com.mivotor.assist.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;
import com.mivotor.assist.sdk.overlay.impl.AssistAnnotationOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistErrorOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistImageOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistOverlayTools;
import com.mivotor.assist.sdk.overlay.impl.AssistSinglePageDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistSpotlightOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistWebOverlayImpl;
import com.mivotor.assist.sdk.window.document.SharedImageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AssistOverlayManager { 
    
    private static final String  TAG   = AssistOverlayManager.class.getSimpleName();
    
    /**
     * Set once init has built the annotation and spotlight overlays; nothing resets it, so after
     * dismissOverlays a later init still keeps the existing overlays instead of creating new ones.
     */
    private boolean initialised;
    private Context           context;
    /**
     * Parent view handed to each overlay built here; it holds the annotation overlay's view once
     * init has run, and is unset before that.
     */
    private View              overlayParentView;
    private AssistAnnotationOverlay  annotationOverlay;
    private AssistSpotlightOverlay   spotlightOverlay;
    private AssistAgentVideoOverlay  videoOverlay;
    private Point             screenSize;
    
    //List of "component" overlays
    private final List<AssistOverlay> componentOverlays   = Collections.synchronizedList(new ArrayList<>());
    
    //List of "shared content" overlays
    //These are things like images, documents, web-sharing
    private final List<AssistOverlay> sharedContentOverlays   = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * Reference sizes for getVideoSize: a 480x360 video suits a screen whose longer side is 1920
     * pixels.
     */
    private static int BASE_VIDEO_WIDTH = 480;
    private static int BASE_VIDEO_HEIGHT = 360;
    private static int BASE_SCREEN_WIDTH = 1920;
    
    public AssistOverlayManager(Context context, Point screenSize) {
        this.context = context;
        this.screenSize = screenSize;
    }
    
    public synchronized void init() {
        if(!initialised) {
            // The annotation overlay is built with the parent view as it stands before init, and
            // its own view then becomes the parent for the spotlight and all later overlays.
            annotationOverlay = new AssistAnnotationOverlayImpl(this.context, this.overlayParentView);
            annotationOverlay.init();
            
            overlayParentView = annotationOverlay.getAnnotationView();
            
            spotlightOverlay = new AssistSpotlightOverlayImpl(this.context, this.overlayParentView);
            spotlightOverlay.init();
            
            initialised = true;
        }
    }
    
    /**
     * Returns the live synchronized list, not a copy, so callers see later additions and removals.
     */
    public List<AssistOverlay> getOverlays() {
        return sharedContentOverlays;
    }

    /**
     * Notify overlays of device orientation changes.
     */
    public void orientationChanged() {
        Log.i(TAG, "orientationChanged()");
        
        //Msg shared content overlays
        for(final Iterator<AssistOverlay> iterator = new ArrayList<>(sharedContentOverlays).iterator(); iterator.hasNext(); ) {
            final AssistOverlay overlay = iterator.next();
            overlay.orientationChanged();
        }
        
        //Msg component overlays
        for(final Iterator<AssistOverlay> iterator = new ArrayList<>(componentOverlays).iterator(); iterator.hasNext(); ) {
            final AssistOverlay overlay = iterator.next();
            overlay.orientationChanged();
        }
    }

    public AssistAnnotationOverlay getAnnotationsOverlay() {
        return annotationOverlay;
    }
   
    public AssistSpotlightOverlay getSpotlightOverlay() {
        return spotlightOverlay;
    }
    
    /*
     * Componentised overlays
     */
    public void addComponentOverlay(AssistOverlay overlay) {
        // Adding a component overlay leaves the others open; component overlays are closed only
        // through dismissOverlays.
        this.componentOverlays.add(overlay);
        overlay.init();
        overlay.show();
    }
    
    /*
     * Shared content overlays
     */
    public void addSharedContentOverlay(AssistOverlay overlay) {
        // Closes and forgets every current shared content overlay first, so the new one replaces
        // whatever was being shared.
        this.clearAdditionalOverlays();
        
        overlay.init();
        overlay.show();
        // The overlay is initialised and shown before it is listed and before its close listener
        // is attached.
        this.sharedContentOverlays.add(overlay);
        overlay.addOverlayListener(new OverlayListener() {
            
            @Override
            public void onOverlaySizeChanged(int width, int height) {
            }
            
            @Override
            public void onOverlayMoved(int width, int height) {
            }
            
            @Override
            public void onOverlayClosed(boolean triggeredLocally) {
                // On close the overlay drops itself from the list, and the annotations drawn over
                // its content are cleared with it.
                sharedContentOverlays.remove(overlay);
                if(annotationOverlay != null) {
                    annotationOverlay.clearAllAnnotations();
                }
            }
        });
    }
    
    public AssistOverlay addErrorOverlay(final String errorMsg,
                                         final AssistSharedDocumentViewConstraints docViewConstraints) {    
        final AssistOverlay overlay = new AssistErrorOverlay(this.context, docViewConstraints, this.overlayParentView, errorMsg);        
        addSharedContentOverlay(overlay);
        if(annotationOverlay != null) {
            annotationOverlay.clearAllAnnotations();
        }
        
        return overlay;
    }

    public AssistImageOverlay addImageOverlay(SharedImageData imageData,
                                              AssistSharedDocumentViewConstraints docViewConstraints) {
        //Check the bitmap isn't too big - if so, scale it down
        Bitmap displayableBitmap = AssistOverlayTools.scaleBitmapIfTooBigToDisplayOnDevice(this.context, imageData.getImageBitmap());

        final AssistImageOverlay overlay = new AssistImageOverlayImpl(this.context, docViewConstraints, this.overlayParentView, displayableBitmap, imageData.getImageBytes());
        addSharedContentOverlay(overlay);
        if(annotationOverlay != null) {
            annotationOverlay.clearAllAnnotations();
        }
        
        return overlay;
    }
    
    public AssistInteractiveOverlay addWebOverlay(AssistSharedDocumentViewConstraints docViewConstraints) {
        final AssistInteractiveOverlay overlay = new AssistWebOverlayImpl(this.context, docViewConstraints, this.overlayParentView, null);
        addSharedContentOverlay(overlay);
        // annotationOverlay is used here without a null check, so init must have run first.
        this.annotationOverlay.clearAllAnnotations();
        
        return overlay;
    }
    
    public AssistDocumentOverlay addDocumentOverlay(AssistSharedDocumentViewConstraints docViewConstraints) {
        AssistDocumentOverlay overlay;
        // API levels below 19 get the single-page overlay, so an API 18 device shows one page
        // while API 19 and above get the full document overlay.
        if(Build.VERSION.SDK_INT < 19) {
            //Older Android: display a single page only
            overlay = new AssistSinglePageDocumentOverlay(this.context, docViewConstraints, this.overlayParentView);
        } else {
            overlay = new AssistDocumentOverlay(this.context, docViewConstraints, this.overlayParentView);
        }
        
        // This listener only clears annotations; addSharedContentOverlay registers a second one
        // that also removes the overlay from the list.
        overlay.addOverlayListener(new OverlayListener() {
            @Override
            public void onOverlaySizeChanged(final int width, final int height) {
            }
            @Override
            public void onOverlayMoved(final int width, final int height) {
            }
            @Override
            public void onOverlayClosed(final boolean triggeredLocally) {
                if(annotationOverlay != null) {
                    annotationOverlay.clearAllAnnotations();
                }
            }
        });

        addSharedContentOverlay(overlay);
        this.annotationOverlay.clearAllAnnotations();
        
        return overlay;
    }
    
    /**
     * Show all current overlays
     */
    public void showOverlays() {
        // There are no null checks here, so init must have run before overlays are shown.
        annotationOverlay.show();
        spotlightOverlay.show();
        
        //Any optional overlays that exist
        for(final Iterator<AssistOverlay> iterator = new ArrayList<>(sharedContentOverlays).iterator(); iterator.hasNext(); ) {
            final AssistOverlay overlay = iterator.next();
            overlay.show();
        }
        
        //Any component-based overlays
        for(final Iterator<AssistOverlay> iterator = new ArrayList<>(componentOverlays).iterator(); iterator.hasNext(); ) {
            final AssistOverlay overlay = iterator.next();
            overlay.show();
        }
    }
    
    /**
     * Hide all current overlays
     */
    public void hideOverlays() {
        // Only the annotation overlay is checked for showing; the list overlays are told to hide
        // whatever their state.
        if(annotationOverlay != null && annotationOverlay.isShowing()) {
            annotationOverlay.hide();
        }

        //Any optional overlays that exist
        for(final Iterator<AssistOverlay> iterator = new ArrayList<>(sharedContentOverlays).iterator(); iterator.hasNext(); ) {
            final AssistOverlay overlay = iterator.next();
            overlay.hide();
        }
        
        //Any component-based overlays
        for(final Iterator<AssistOverlay> iterator = new ArrayList<>(componentOverlays).iterator(); iterator.hasNext(); ) {
            final AssistOverlay overlay = iterator.next();
            overlay.hide();
        }
    }
    
    /**
     * Dismissing the overlays means they are closed and cleared.
     */
    public void dismissOverlays()
    {   
        // Order: annotation and spotlight overlays, then shared content, then component overlays.
        // The annotation and spotlight overlays are closed only while they are showing.
        if(this.annotationOverlay != null && this.annotationOverlay.isShowing()) {
            this.annotationOverlay.close(true);
        }
        if(this.spotlightOverlay != null && this.spotlightOverlay.isShowing()) {
            this.spotlightOverlay.close(true);
        }
        
        // Shared content is closed before component overlays, and each list is emptied only after
        // all of its overlays are closed.
        clearAdditionalOverlays();
        clearComponentOverlays();
    }
    
    private void clearComponentOverlays() {
        //Dismiss any component overlays
        final List<AssistOverlay> componentOverlaysCopy = new ArrayList<>(componentOverlays);
        // A copy is iterated so that closing an overlay can change the underlying list without
        // breaking the loop.
        for(final Iterator<AssistOverlay> iterator = componentOverlaysCopy.iterator(); iterator.hasNext(); ) {
            final AssistOverlay overlay = iterator.next();
            overlay.close(true);
        }
        componentOverlays.clear();
    }
    
    public void clearAdditionalOverlays() {
        
        //Dismiss any additional overlays
        final List<AssistOverlay> additionalOverlaysCopy = new ArrayList<>(sharedContentOverlays);
        for(final Iterator<AssistOverlay> iterator = additionalOverlaysCopy.iterator(); iterator.hasNext(); ) {
            final AssistOverlay overlay = iterator.next();
            overlay.close(true);
        }
        sharedContentOverlays.clear();
    }

    public void clearAnnotations() {
        if(annotationOverlay != null) {
            annotationOverlay.clearAllAnnotations();
        }
    }
    
    /**
     * Scales the base video size so that it is never larger than 480x360. A 1080x2340 screen has
     * 2340 as its longer side, giving 1920/2340 ≈ 0.8205 and a 393x295 video. A 1280x720 screen
     * gives 1280/1920 ≈ 0.667 and a 320x240 video.
     */
    protected Point getVideoSize() {
        final float maxDimensionScreen;
        if(screenSize.x > screenSize.y) {
            maxDimensionScreen = screenSize.x;
        } else {
            maxDimensionScreen = screenSize.y;
        }
        
        float multiplier;
        // Both branches divide the smaller value by the larger, so the multiplier never exceeds 1
        // whether the screen is larger or smaller than the base width.
        if(BASE_SCREEN_WIDTH >= maxDimensionScreen) {
            multiplier = maxDimensionScreen / BASE_SCREEN_WIDTH;
        } else {
            multiplier = BASE_SCREEN_WIDTH / maxDimensionScreen;
        }
        
        // The cast truncates, so 393.8 becomes 393 rather than being rounded up.
        return new Point((int) (BASE_VIDEO_WIDTH * multiplier), (int) (BASE_VIDEO_HEIGHT * multiplier));
    }
  
    public View getOverlaysParentView() {
        return overlayParentView;
    }
}
