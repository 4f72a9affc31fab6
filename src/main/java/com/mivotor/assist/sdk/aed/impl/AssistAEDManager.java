/*
 * Connects the consumer side of an Assist session to the AED server and routes what arrives on it.
 * connect opens the root topic with the role "consumer". Once that topic opens, it reports to this
 * object, and a screen manager and a snapshot manager are built on it. This object is also the
 * transport factory passed into that connection, so createTransport supplies the web socket, and a
 * dropped socket stops the screen-sharing service. A "requestScreenShare" message prompts the
 * user; acceptance opens the screen-share topic and an input manager, which startScreenSharing's
 * service callback then attaches, so acceptance must come first. closeConnection leaves and closes
 * the root topic and drops every reference.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;

import com.mivotor.assist.aed.AEDConnectionFactory;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportFactory;
import com.mivotor.assist.sdk.aed.AssistAEDListener;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthEvent;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.core.AssistServiceController;
import com.mivotor.assist.sdk.core.AssistServiceProxy;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.transport.WebSocketObserver;
import com.mivotor.assist.sdk.transport.WebSocketWrapper;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Manages the connection to the web socket and AED.
 * 
 */
public final class AssistAEDManager implements AEDTransportFactory, AEDTopicListener
{
    private static final String TAG = "Assist."+AssistAEDManager.class.getSimpleName();
    /**
     * Set when the root topic opens and cleared in closeConnection; hasConnection only checks this
     * for null.
     */
    private AEDTopic rootTopic;
    private AssistConfig config;
    private AssistAEDListener listener;
    private AssistCore core;
    private AssistAEDScreenManager screenManager;
    private AssistAEDInputManager inputManager;
    /**
     * Created lazily by startScreenSharing and reused on later calls; hasScreenSharing reports
     * only whether it is non-null.
     */
    private AssistServiceController service;
    /**
     * The socket most recently built by createTransport, kept so closeConnection can terminate it.
     */
    private WebSocketWrapper wsWrapper;
    private AssistAEDSnapshotManager snapshotManager;
    
    public AssistAEDManager(AssistCore core, AssistAEDListener listener, AssistConfig config)
    {
        this.core=core;
        this.listener=listener;
        this.config=config;
    }
    
    /**
     * Opens the root topic asynchronously with the config's secure flag, host, port and session
     * token. The managers exist only after onTopicOpened fires, so sendSnapshot and message
     * handling depend on that callback having run.
     */
    public void connect(final String id, final List<SharedWindowController> sharedWindowControllers){
        AEDConnectionFactory.connectRootTopic(id, new AEDMetadataImpl(new AEDMetadataEntry("role", "consumer")),
                config.isConnectSecurely(), config.getServerHost(), config.getServerPort(),
                new OnAEDTopicOpenedListener()
                {
                    @Override
                    public void onTopicOpened(AEDTopic baseTopic)
                    {
                        rootTopic=baseTopic;
                        // Makes this object receive the root topic's messages and subtopic events.
                        rootTopic.setListener(AssistAEDManager.this);
                        screenManager = new AssistAEDScreenManager(baseTopic, config, core, listener, sharedWindowControllers);
                        screenManager.initialise();
                        snapshotManager = new AssistAEDSnapshotManager(baseTopic);
                        snapshotManager.initialise();
                    }
                    
                }, this, config.getSessionToken());
    }
    
    /**
     * Reuses an existing service if one was already created, then starts it again through
     * startAssistService.
     */
    public void startScreenSharing()
    {
        if(service==null){
            Log.i( TAG, "Starting new Assist service");
            service = new AssistServiceProxy(core);
        }
        startAssistService(service);
    }
    
    private void startAssistService(final AssistServiceController assistServiceController)
    {      
        assistServiceController.startService(new AssistServiceController.OnServiceStartedListener()
        {
            @Override
            public void onServiceStarted()
            {
                // Runs once the service is up. inputManager is created only in
                // initialiseScreenSharing, so that must have run before this point.
                screenManager.attachToService(assistServiceController);
                inputManager.attachToService(assistServiceController);
            }
        });
    }
    
    /**
     * True from the first startScreenSharing until closeConnection; it does not track whether the
     * service is currently running.
     */
    public boolean hasScreenSharing()
    {
        return service != null;
    }
    
    public void stopScreenSharing()
    {
    	// Stops the service but keeps the reference, so hasScreenSharing still returns true
    	// afterwards.
    	this.service.stopService();
    }
    
    /**
     * Delegates to the snapshot manager, which exists only after the root topic has opened.
     */
    public void sendSnapshot(Bitmap snapshot){
        snapshotManager.sendSnapshot(snapshot);
    }
    
    public boolean hasConnection()
    {
        return rootTopic!=null;
    }
    
    /**
     * Leaves and then closes the root topic with empty metadata, and terminates the socket if one
     * was made. Every reference is then nulled, so hasConnection and hasScreenSharing both return
     * false afterwards.
     */
    public void closeConnection()
    {
        rootTopic.leave(new AEDMetadataImpl());
        rootTopic.close(new AEDMetadataImpl());
        if(wsWrapper != null){
            wsWrapper.terminateWebSocket();
        }
        rootTopic=null;
        core=null;
        screenManager=null;
        inputManager=null;
        snapshotManager=null;
        service=null;
    }

    /**
     * Called by the AED connection to obtain its transport. Each call builds a new web socket from
     * the config and replaces wsWrapper.
     */
    @Override
    public AEDTransport createTransport()
    {
        WebSocketWrapper socket = new WebSocketWrapper(config);
        wsWrapper = socket;
        wsWrapper.addWebSocketObserver(new WebSocketObserver(){

            @Override
            public void onTransportDisconnected()
            {
                Log.i(TAG,"onTransportDisconnected listener fired");
                // A disconnect stops the screen-sharing service only if one was ever created.
                if(hasScreenSharing()){
                	service.stopService();
                }
            }
        
        });
        return socket;
    }

    @Override
    public void onMessageReceived(byte[] message, AEDParticipant participant, AEDTopic topic)
    {
        // Expects a UTF-8 JSON object with a string "type" field; anything else (plain text, a
        // JSON array) is read as an object without a type and is only passed on below.
        String messageString = new String(message, Charset.forName("UTF-8"));
        Object parsedMessage = JSONValue.parse(messageString);
        // Malformed text parses to null and an array is not an object; both become an empty
        // object, so messageType is null and neither branch below runs.
        JSONObject messageJson = parsedMessage instanceof JSONObject ? (JSONObject) parsedMessage : new JSONObject();
        String messageType = (String) messageJson.get("type");
        // A "url" message shows that page in the screen-share window; displayWebPage ignores it if
        // no window exists yet.
        if("url".equals(messageType)){
            screenManager.displayWebPage((String) messageJson.get("url"));
        }else if("requestScreenShare".equals(messageType)){
            // The check only stops a new prompt once the screen-share window exists. The prompt
            // itself is posted to the current activity's UI thread because a dialog must be shown
            // there.
            synchronized (screenManager)
            {
                if(!screenManager.isScreenSharingStarted())
                {
                    core.getCurrentActivity().runOnUiThread(new Runnable()
                    {
                        
                        @Override
                        public void run() 
                        {
                          // A configured auth listener replaces the built-in dialog. Its accept
                          // and reject map to the same two actions as the dialog buttons.
                          if(config.getCobrowseAuthListener() != null){
                              config.getCobrowseAuthListener().onCobrowseRequested( new AssistCobrowseAuthEvent(){

                                  @Override
                                  public void rejectCobrowse()
                                  {
                                      rejectScreenShare();                     
                                  }

                                  @Override
                                  public void acceptCobrowse()
                                  {
                                      initialiseScreenSharing();
                                  }
                                  
                              });
                          }else{
                              AlertDialog requestScreenShareDialog = createScreenShareRequestDialog();
                              requestScreenShareDialog.show();
                          }
                        }
                    });
                }
            }
        }
        // Every message, whatever its type, is also forwarded raw to the listener after any
        // handling above.
        listener.onAssistMessage(message);
    }
    
    /**
     * Built on the current activity because a dialog needs an activity window. The three texts
     * come from string resources resolved by the names given below.
     */
    private AlertDialog createScreenShareRequestDialog(){
        Context context = core.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(core.getCurrentActivity());
        String requestScreenShareMessage = context.getResources().getString(ResourceHelper.getStringId(context, "request_screen_share_message"));
        String allowScreenShareButtonText =context.getResources().getString(ResourceHelper.getStringId(context, "allow_screen_share_button_text"));
        String rejectScreenShareButtonText =context.getResources().getString(ResourceHelper.getStringId(context, "reject_screen_share_button_text"));
        builder.setMessage(requestScreenShareMessage)
        .setPositiveButton(allowScreenShareButtonText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       initialiseScreenSharing();
                   }
               })
               .setNegativeButton(rejectScreenShareButtonText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       rejectScreenShare();
                   }
               });
        return builder.create();
    }

    /**
     * Runs when a request is accepted. Overlays are cleared, the screen-share topic is opened, and
     * a new input manager on the root topic is registered for the window's mouse events before it
     * is initialised.
     */
    private void initialiseScreenSharing()
    {
        //Clear any overlays before starting a new screen-sharing session
        AssistOverlayManager overlayManager = core.getOverlayManager();
        if(overlayManager != null){
            overlayManager.clearAdditionalOverlays();
        }
        
        screenManager.openScreenShareTopic();
        // Replaces any earlier input manager; startAssistService's callback attaches whichever one
        // is current when the service starts.
        inputManager = new AssistAEDInputManager(rootTopic, screenManager, WebViewInputElementsListenerManager.getInstance(), core);
        screenManager.addScreenShareMouseEventListener(inputManager);
        inputManager.initialise();
    }

    private void rejectScreenShare(){
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // reached in practice.
            byte[] rejectBytes = "{\"type\" : \"rejectScreenShare\"}".getBytes("UTF-8");
            sendRejectScreenShare(rejectBytes);
        } catch (UnsupportedEncodingException e1)
        {
            Log.e( TAG, "Encoding string [{\"type\" : \"rejectScreenShare\"}] failed - cannot send rejectScreenShare - with exception: " + e1);
        }
      
    }
    
    /**
     * If the root topic is already closed, the rejection is only logged and not retried.
     */
    private void sendRejectScreenShare(byte[] rejectBytes){
        if(hasConnection()){
            rootTopic.sendMessage(rejectBytes);
        }else{
            Log.e( TAG, "Root Topic not connected - cannot reject screen share");
        }
    }
    
    /**
     * Participant joins and departures need no handling here.
     */
    @Override
    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic)
    {
    }

    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic)
    {
    }

    /**
     * Each subtopic opened under a topic this object listens to gets the same listener and is
     * joined as a consumer, so its own subtopics are also handled here.
     */
    @Override
    public void onSubtopicOpened(AEDTopic subtopic)
    {
        subtopic.setListener(this);
        subtopic.join(new AEDMetadataImpl(new AEDMetadataEntry("role", "consumer")));        
    }

    @Override
    public void onSubtopicClosed(AEDTopic topic)
    {
        Log.i( TAG, "AM ScreenShare topic closed: " + topic.getMetadata().getValue("type"));
        
        // Closing a shared-window topic starts a new screen-share setup at once, and closing a
        // snapshot topic reopens the snapshot topic; other types are only logged.
        if(topic.getMetadata().getValue("type").equals("shared-window")){
            initialiseScreenSharing();
        }else if(topic.getMetadata().getValue("type").equals("snapshot")){
            snapshotManager.openSnapshotTopic();
        }
    }
    
    public AssistAEDScreenManager getAedScreenManager() { return screenManager; }
}
