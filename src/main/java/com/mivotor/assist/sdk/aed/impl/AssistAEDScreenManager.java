/*
 * Builds and maintains the shared windows that show this app's screen remotely: the main
 * screen-share window, a movable back-button window pinned to its bottom-right corner, and extra
 * windows supplied by controllers. openScreenShareTopic creates the main window, and when it
 * opens, the back-button and controller windows are opened under its topic. attachToService hands
 * the service a Messenger wrapping a replication handler, which calls back here on screen size
 * changes and screen updates. Registered with the core as an internal listener, it closes the
 * extra windows when the user leaves the app and reopens them on return.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.AssistAEDListener;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistInternalListener;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.core.AssistServiceController;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.mouse.impl.ApplicationClickedHandler;
import com.mivotor.assist.sdk.mouse.impl.BackButtonClickedHandler;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.screen.OnScreenSizeChangedListener;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.screen.impl.ScreenReplicationEventHandler;
import com.mivotor.assist.sdk.window.MoveableSharedWindow;
import com.mivotor.assist.sdk.window.ScreenShareWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.SharedWindowController;
import com.mivotor.assist.sdk.window.impl.AbstractSharedWindow;
import com.mivotor.assist.sdk.window.impl.SharedWindowBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AssistAEDScreenManager implements OnScreenSizeChangedListener, OnScreenUpdateListener, AssistInternalListener
{
    private static final String TAG = AssistAEDScreenManager.class.getSimpleName();
    private AEDTopic rootTopic;
    private ScreenShareWindow screenShareWindow;
    /**
     * Null until the main window opens; rebuilt whenever it is null or its topic is gone.
     */
    private SharedWindow backButtonWindow;
    private AssistAEDListener listener;
    private AssistCore core;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by attachToService; refresh and onApplicationReturned skip service work while it is
     * null.
     */
    private AssistServiceController service;
    private ScreenReplicationEventHandler replicationHandler;
    /**
     * Fetched lazily from the overlay manager and cached once non-null.
     */
    private AssistAnnotationOverlay annotationOverlay;
    /**
     * Defaults to an empty list, so a null constructor argument leaves the loops with nothing to
     * do.
     */
    private List<SharedWindowController> sharedWindowControllers = new ArrayList<SharedWindowController>();
    private AssistConfig config;
    
    public AssistAEDScreenManager(AEDTopic rootTopic, AssistConfig config, AssistCore core, AssistAEDListener listener, final List<SharedWindowController> sharedWindowControllers)
    {
        this.core=core;
        this.listener=listener;
        this.rootTopic=rootTopic;
        this.config=config;
        // The caller's list itself is kept, not a copy, so later changes to it are seen here.
        if(sharedWindowControllers != null){
            this.sharedWindowControllers = sharedWindowControllers;
        }
        Log.i( TAG, "SharedWindowControllers size="+this.sharedWindowControllers.size());
    }
    
    /**
     * Registers this object so the core delivers the onApplicationLeft, onApplicationReturned and
     * onActivityChanged callbacks below.
     */
    public void initialise(){
         core.addInternalListener(this);
    }
    
    /**
     * Ignored before the main window exists; the window is cast to AbstractSharedWindow to display
     * the page.
     */
    public void displayWebPage(String url)
    {
        if(screenShareWindow != null){
            ((AbstractSharedWindow)screenShareWindow).displayWebPage(url);
        }
    }
    
    /**
     * Replaces any existing main window. The back-button reference is dropped and controller
     * windows are closed first, so once the new window reports open, refreshOrOpenUIWindows
     * rebuilds them under the new topic.
     */
    public void openScreenShareTopic()
    {
        SharedWindowBuilder builder = new SharedWindowBuilder();
        screenShareWindow = builder.createScreenShareWindow(rootTopic, core, config, this);
        screenShareWindow.addOnMouseEventListener(new ApplicationClickedHandler(core, this));
        
        backButtonWindow=null;
        closeAdditionalSharedWindows();
        screenShareWindow.open(new AssistAEDListenerWrapper()
        {
            
            @Override
            public void onOpened(SharedWindow window)
            {
                listener.onOpened();
                refreshOrOpenUIWindows(true);
            }});  
    }
    
    private void closeAdditionalSharedWindows()
    {
        for(SharedWindowController windowController :sharedWindowControllers){
            windowController.closeWindow();
        }
    }
    
    /**
     * No-op before openScreenShareTopic has created the main window.
     */
    public void addScreenShareMouseEventListener(OnMouseEventListener listener){
        if(screenShareWindow != null){
            screenShareWindow.addOnMouseEventListener(listener);
        }    
    }
    
    /**
     * Creates the movable back-button window as a child of the main window's topic. Its image and
     * position are sent from the participant-joined callback rather than here. It is synchronized
     * together with refreshOrOpenUIWindows.
     */
    private synchronized void openVirtualButtonsWindow()
    {
        SharedWindowBuilder builder = new SharedWindowBuilder();
        builder.setMoveable(true);
        backButtonWindow = builder.create(screenShareWindow.getTopic(), core, config);
        backButtonWindow.addOnMouseEventListener(new BackButtonClickedHandler(core));
        backButtonWindow.open(new AssistAEDListenerWrapper() {

            @Override
            public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                sendVirtualButtonsImageToWindow(backButtonWindow);
            }            
        });
    }
    
    /**
     * Sizes the window to the back_icon bitmap, moves it to the corner, and then sends the raw PNG
     * resource bytes at offset 0,0. A 96x96 icon gives a 96x96 window. A read failure is printed
     * and the image is skipped, but the size and position are already set.
     */
    private void sendVirtualButtonsImageToWindow(SharedWindow window){
        //Load the back button image
        int backIconId = ResourceHelper.getDrawableId(core.getApplicationContext(), "back_icon");
        BitmapDrawable backIcon = (BitmapDrawable)core.getApplicationContext().getResources().getDrawable(backIconId);
    
        //Size the window to the back button image
        int width = backIcon.getBitmap().getWidth();
        int height = backIcon.getBitmap().getHeight();
         
        window.setSize(width, height);
        // The corner offset uses backButtonWindow's own size, which matches here because every
        // caller passes backButtonWindow.
        setWindowLocationToBottomRightCorner((MoveableSharedWindow) window);
         
        //Send the back icon to the window
        try {
            byte[] rawIcon = resourceToBytes(backIconId);
            window.sendImageData(rawIcon, 0, 0, width, height, WindowImageType.PNG); 
        }catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Copies the raw resource into memory 1024 bytes at a time until read returns -1, so the whole
     * file is returned whatever its length.
     */
    public byte[] resourceToBytes(int resourceId) throws IOException
    {
        AssetFileDescriptor raw = core.getApplicationContext().getResources().openRawResourceFd(resourceId);
        FileInputStream is = raw.createInputStream();
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int read;
        
        while((read = is.read(data, 0, data.length)) != -1){
            buffer.write(data,0,read);
        }
        
        buffer.flush();
        return buffer.toByteArray();
    }
   
    
    /**
     * Stores the service at once but builds the replication handler in a post to the main looper,
     * so that Handler processes its messages on the main thread. The service receives the
     * Messenger only after that post runs.
     */
    public void attachToService(final AssistServiceController service)
    {   
        this.service = service;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){

            @Override
            public void run() 
            {
                // Takes whatever main window exists when the post runs, so openScreenShareTopic
                // must have happened first.
                replicationHandler = new ScreenReplicationEventHandler(core, screenShareWindow, getAnnotationOverlay());
                replicationHandler.setOnScreenSizeChangedListener(AssistAEDScreenManager.this);
                replicationHandler.setOnScreenUpdateListener(AssistAEDScreenManager.this);          
                service.addMessenger(new Messenger(replicationHandler));
            }
            
        });
    }
    
    /**
     * Does nothing until a service is attached and the main window has a topic. Re-applying the
     * window's own size comes first. After a 500 ms pause on a background thread, the back-button
     * image is resent and the windows repositioned.
     */
    public void refresh()
    {
       
        if(service != null && screenShareWindow != null && screenShareWindow.getTopic() != null){
            service.forceRefreshScreenData();
            screenShareWindow.setSize(screenShareWindow.getWidth(), screenShareWindow.getHeight());
              Thread refreshVirtualButtons = new Thread(new Runnable(){
                
                @Override
                public void run()
                {
                   //Wait for the screen image to be updated with the guest's updated screen
                  try
                {
                    Thread.sleep(500);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                 //Resend the back button image and reposition the UI windows
                   refreshOrOpenUIWindows(true);
                }
                  
              } );
              refreshVirtualButtons.start();            
        }
 
    }
    
    /**
     * Example: a 1080x1920 main window and a 96x96 back button give position (984, 1824). Skipped
     * when no main window exists.
     */
    private void setWindowLocationToBottomRightCorner(MoveableSharedWindow window){
        if(screenShareWindow != null){
            window.move(screenShareWindow.getWidth() - backButtonWindow.getWidth(), screenShareWindow.getHeight() - backButtonWindow.getHeight());
        }
       
    }
    
    /**
     * Opens the back-button window if it is missing or its topic is gone. Otherwise it optionally
     * resends the image and re-pins the window to the corner, then opens any missing controller
     * windows. Open and refresh pass true; size changes pass false because only the position needs
     * updating.
     */
    public synchronized void refreshOrOpenUIWindows(boolean resendImages)
    {
        Log.i(TAG,"IMG refreshOrOpenUIWindows ENTRY");
        if(backButtonWindow==null || backButtonWindow.getTopic() == null){
            openVirtualButtonsWindow();
        }else{
            if(resendImages){
                sendVirtualButtonsImageToWindow(backButtonWindow);
            }
            setWindowLocationToBottomRightCorner((MoveableSharedWindow) backButtonWindow);
        }
        Log.i(TAG, "SharedWindowControllers size="+sharedWindowControllers.size());
        openAdditionalSharedWindows();
    }
    
    /**
     * Only controllers whose getWindow is null are opened, so repeated calls don't reopen windows
     * that already exist.
     */
    private void openAdditionalSharedWindows()
    {
         for(SharedWindowController windowController :sharedWindowControllers){
             if(windowController.getWindow() == null){
                 windowController.openWindow(screenShareWindow.getTopic(), config, core);
             }
         }
    }
    
    /**
     * Keeps the existing images and only repositions the windows, then tells the overlay manager
     * that the orientation changed.
     */
    @Override
    public void onScreenSizeChanged(int x, int y)
    {
        refreshOrOpenUIWindows(false);
        
        AssistOverlayManager overlayManager = core.getOverlayManager();
        overlayManager.orientationChanged();
        
    }

    @Override
    public void onApplicationLeft()
    {
        Log.i(TAG, "User has left the assist application");
        // Nothing happens unless screen sharing has started. The cobrowse listener hears inactive
        // first, then windows are closed, overlays cleared, and the remote side is told the user
        // left.
        if(screenShareWindow != null){
            fireCobrowseListenerInactive();
            closeAdditionalSharedWindows();
            closeVirtualButtonsWindow();
            core.getOverlayManager().clearAnnotations();
            core.getOverlayManager().clearAdditionalOverlays();
            screenShareWindow.sendAssistAppLeftMessage();
        }
    }

    /**
     * Detaches the mouse listener after closing. The reference itself stays set, so
     * refreshOrOpenUIWindows decides from its topic whether to reopen it.
     */
    private void closeVirtualButtonsWindow(){
        if(backButtonWindow != null){
            backButtonWindow.close();
            backButtonWindow.addOnMouseEventListener(null);
        }
    }
    
    private void fireCobrowseListenerInactive()
    {
        AssistCobrowseListener cobrowseListener =config.getCobrowseListener();
        if(cobrowseListener != null){
            cobrowseListener.onCobrowseInactive();
        }
        
    }

    @Override
    public void onApplicationReturned()
    {
        Log.i(TAG, "User has returned to the assist application");
        if(screenShareWindow != null){
            fireCobrowseListenerActive();
            openAdditionalSharedWindows();
            // Opens a fresh back-button window directly rather than through
            // refreshOrOpenUIWindows, then asks any attached service for full screen data.
            openVirtualButtonsWindow();
            screenShareWindow.sendAssistAppReturnedMessage();
            if(service != null)
            {
                 service.forceRefreshScreenData();
            }
        }
      
    }
    
    private void fireCobrowseListenerActive()
    {
        AssistCobrowseListener cobrowseListener =config.getCobrowseListener();
        if(cobrowseListener != null){
            cobrowseListener.onCobrowseActive();
        }
    }

    @Override
    public void onActivityChanged(Activity newActivity)
    {
        Log.i(TAG, "Application has changed activity");
    }

    /**
     * Clears all annotations on each screen update, but only when the overlay has clearing on
     * screen change enabled.
     */
    @Override
    public void onScreenUpdate(){
        AssistAnnotationOverlay annotationOverlay = getAnnotationOverlay();
        if(annotationOverlay != null && annotationOverlay.isClearAnnotationOnScreenChangeEnabled()){
            annotationOverlay.clearAllAnnotations();
        }
    }
    
    /**
     * False before screen sharing has started.
     */
    public boolean isScreenSharePaused() {
       return screenShareWindow != null ? screenShareWindow.isScreenSharePaused() : false;
    }
    
    private AssistAnnotationOverlay getAnnotationOverlay(){
        if(annotationOverlay == null){
            annotationOverlay = core.getOverlayManager().getAnnotationsOverlay();
        }
        
        return annotationOverlay;
    }
    
    /**
     * True as soon as openScreenShareTopic creates the window, even before it reports open;
     * AssistAEDManager uses this to avoid prompting again.
     */
    public boolean isScreenSharingStarted()
    {
        return screenShareWindow != null;
    }
}
