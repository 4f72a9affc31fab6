package com.mivotor.assist.sdk.call;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.call.overlay.impl.AssistAgentVideoOverlayImpl;
import com.mivotor.assist.sdk.call.overlay.impl.AssistUIButtonListener;
import com.mivotor.assist.sdk.call.window.CallVideoWindowController;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.core.AssistCallListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistInternalListener;
import com.mivotor.assist.sdk.core.AssistListenerWrapper;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.util.ArrayList;
import java.util.List;

/**
 * This class look after the video and audio call to the agent.
 */
public class CallComponent implements
        Application.ActivityLifecycleCallbacks {

    /**
     * Class variable for debug messages.
     */
    private static final String TAG = CallComponent.class.getSimpleName();

    /**
     * Class whose presence shows that the CSDK library is bundled with the app.
     */
    private static final String CSDK_CLASS =
            "com.mivotor.fcsdk.android.phone.Call";
	
	/**
	 * String ID for getting resource text.
	 */
	private static final String MISSING_CALL_CAPABILITY_ERROR_MESSAGE =
			"missing_call_capability_error_message";

	/**
	 * Handler that runs on the UI thread.
	 */
	private Handler uiThreadHandler =
	        new Handler(Looper.getMainLooper());

    /**
     * Context to access UI elements
     */
	private Context context;

    /**
     * Core component
     */
	private AssistCore core;

	/**
	 * The call manager that communicates with the CSDK for call support.
	 */
	private AssistCallManager callManager;

	/**
	 * Constructor with form factor activity.
	 *
	 * @param context - App specific information.
	 */
	public CallComponent(final Context context,
						 AssistCore core) {
		this.context = context;
		this.core = core;

		// Construction fails with a RuntimeException if the CSDK class cannot be loaded, so no
		// call manager exists without the library.
		checkCsdkLibraryIsPresent(context);
		this.callManager = new AssistCallManager(context);
	}

    /**
     *  This method will check that the CSDK library is being bundled with the app.
     *
     * @param context - used to look up the error message text.
     */
	private void checkCsdkLibraryIsPresent(Context context) {
        try {
            Class.forName(CSDK_CLASS);
        } catch (ClassNotFoundException e) {
            String errorMessage = context.getResources().getString(ResourceHelper.getStringId(context, MISSING_CALL_CAPABILITY_ERROR_MESSAGE));
            // If the resource text is null or empty, the resource name itself is used as the
            // message.
            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = MISSING_CALL_CAPABILITY_ERROR_MESSAGE;
            }
            throw new RuntimeException(errorMessage);
        }
    }

	/**
	 * Method for starting a call to the agent.
	 *
	 * @param assistConfig - object holding the config that the agent has
	 *                     made.
	 * @param assistOverlayManager - overlays manager to add components.
     * @param assistListenerWrapper - listener told when support ends or fails.
     */
	public void startCall(final AssistConfig assistConfig,
			final AssistOverlayManager assistOverlayManager,
			final AssistListenerWrapper assistListenerWrapper) {
	    // Get a new call manager because the call may be a re-connect.
		callManager = new AssistCallManager(context);

		// Create the video overlay for the video to be shown in.
		final AssistAgentVideoOverlay videoOverlay =
		        setupVideoOverlay(assistConfig, assistOverlayManager);

		// Make the call to the agent.
		callManager.startCall(assistConfig,
		        new AssistCallListener() {

            @Override
			public void onCallEstablished() {
				// Remove the loading indicator in the video overlay.
				videoOverlay.setVideoLoadingInProgress(false);

				// If the call has video set the video view surface to
				// show the video on.
				if (assistConfig.getMediaMode() != AssistMediaMode
						.TWO_WAY_VOICE_ONLY) {
					// Only modes with video get a surface. setVideoView also enables the
					// orientation listener.
					callManager.setVideoView(videoOverlay.getVideoSurface());
				}

				// Start screen sharing.
				SharedWindowController callVideoWindowController = new
						CallVideoWindowController(videoOverlay);
				List<SharedWindowController> windowList = new ArrayList<>();

				windowList.add(callVideoWindowController);
				// Screen sharing starts only after the call is established, with the agent video
				// window passed as a shared window.
				core.startScreenSharing(assistConfig, windowList);

			}

            @Override
			public void onCallEnded() {
				Log.i(TAG, "onCallEnded() - agent ended CSDK call");

				uiThreadHandler.post(
                        new Runnable() {

                            @Override
                            public void run() {
                                // Assist is stopped before the listener is told, and both run on
                                // the UI thread.
                                core.stopAssist();
                                assistListenerWrapper.onSupportEnded(false);
                            }
                        });
			}

            @Override
            public void onCallError(
                    final AssistErrorListener.AssistError errorReason,
                    final String errorMessage) {
                Log.i(TAG, "onCallError() - There has been a call error: " +
                        errorMessage);

                uiThreadHandler.post(
                        new Runnable() {

                            @Override
                            public void run() {
                                // Every call error ends the Assist session before it is reported
                                // to the listener.
                                core.stopAssist();
                                assistListenerWrapper.onSupportError(
                                        errorReason, errorMessage);
                            }
                        });
            }
        });
	}

    /**
     * Creates the agent video overlay and adds it to the overlay manager.
     *
     * @param assistConfig - config holding the media mode.
     * @param assistOverlayManager - overlays manager to add the overlay to.
     * @return the video overlay.
     */
	private AssistAgentVideoOverlay setupVideoOverlay(
	        final AssistConfig assistConfig,
			final AssistOverlayManager assistOverlayManager) {
		// Create the video overlay.
		final AssistAgentVideoOverlay videoOverlay =
		        createAssistAgentVideoOverlay(
				        assistOverlayManager.getOverlaysParentView());
		assistOverlayManager.addComponentOverlay(videoOverlay);

		videoOverlay.getVideoSurface().onResume();
		// onFrameSizeChanged in AssistCallManager later sets this background to 0.
		videoOverlay.getVideoSurface().setBackgroundColor(Color.BLACK);

		// Set the videos loading overlay.
		videoOverlay.setVideoLoadingInProgress(true);

		// Mute the self video view unless local video is sent to the agent.
		videoOverlay.setLocalVideoMuted(
		        assistConfig.getMediaMode() != AssistMediaMode
				.TWO_WAY_VOICE_AND_VIDEO);

		return videoOverlay;
	}

    /**
     * Ends the call
     */
	public void endCall() {
		// Ends the call.
		callManager.endCall();
	}

    /**
     * Ends the call session with the gateway, when support stops.
     */
	public void cleanup() {
		callManager.cleanup();
	}

    /**
     * Final AssistUIButtonListener for the video overlay buttons.
     */
    final AssistUIButtonListener uiButtonListener =
                new AssistUIButtonListener() {

        @Override
        public void onEndCallInitiated() {
            // Ending goes through core.endSupport, not endCall, so the whole Assist session is
            // ended.
            Log.i(TAG, "User clicked End Call button - " +
                    "ending call and Assist session...");

            core.endSupport();
        }

        @Override
        public void onMuteCallToggleInitiated() {

            // The field is read at click time, so a manager replaced by a reconnect is used.
            callManager.toggleMuteCurrentCall();
        }

        @Override
        public void onSnapshot() {
            // Intentional no-op
        }

        @Override
        public void onMuteVideoToggleInitiated() {

            callManager.toggleMuteVideoToAgent();
        }
    };

    /**
     * Creates the agent video overlay and pauses or resumes its video when
     * the application is left or returned to.
     *
     * @param parentView - parent view of the overlays.
     * @return the video overlay.
     */
	public AssistAgentVideoOverlay createAssistAgentVideoOverlay(
	        final View parentView) {
		// callManager is read at this point. startCall must therefore replace the manager before
		// creating the overlay, otherwise the overlay would hold the previous one.
		final AssistAgentVideoOverlayImpl videoOverlay =
		        new AssistAgentVideoOverlayImpl(context, null, parentView,
		                callManager);

        videoOverlay.setUIButtonListener(uiButtonListener);

		videoOverlay.init();
		
		videoOverlay.setAssistAgentVideoListener(uiButtonListener);

		// A new listener is registered every time an overlay is created. It pauses the video
		// surface when the app is left and resumes it when the app is returned to.
		core.addInternalListener(new AssistInternalListener() {

			@Override
			public void onApplicationReturned() {
				videoOverlay.getVideoSurface().onResume();

			}

			@Override
			public void onApplicationLeft() {
				videoOverlay.getVideoSurface().onPause();

			}

            @Override
            public void onActivityChanged(Activity activity) {
                // No action for this event currently.
            }
        });

		return videoOverlay;
	}

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // This does nothing until the call session has started, since setCameraOrientation returns
        // early while the phone is null.
        callManager.setCameraOrientation();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // No action for this event currently.
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // No action for this event currently.
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // No action for this event currently.
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // No action for this event currently.
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle bundle) {
        // No action for this event currently.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // No action for this event currently.
    }
}
