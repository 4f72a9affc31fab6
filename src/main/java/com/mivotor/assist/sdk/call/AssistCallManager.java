package com.mivotor.assist.sdk.call;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.core.AssistCallListener;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallCreationException;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;
import com.mivotor.fcsdk.android.uc.UCListener;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * This class look after CSDK interaction.
 */
public final class AssistCallManager implements UCListener, CallListener,
		VideoSurfaceListener {

	/**
	 * Define a threshold to work out whether the device has been rotated by
	 * 180 degrees or not. 
	 */
    private static final int ONE_EIGHTY_ROTATION_THRESHOLD = 150; 

	/**
	 * Tag for logging.
	 */
	private static final String TAG = AssistCallManager.class.getSimpleName();

	/**
	 * Variable checking if there is already an active call.
	 */
	private boolean activeCall = false;

	/**
	 * Variable checking if the user is on mute.
	 */
	private boolean isMuted = false;

	/**
	 * Variable checking if the user is on mute for local video.
	 */
	private boolean isLocalVideoMuted = false;

	/**
	 * Session key variable for creating the UCSession.
	 */
	private String sessionKey;

	/**
	 * Context for activity.
	 */
	private Context context;

	/**
	 * A CSDK Call object.
	 */
	private Call call;

	/**
	 * A UC object on the phone.
	 */
	private UC uc;

	/**
	 * A Phone object for the CSDK.
	 */
	private Phone phone;

	/**
	 * Media mode for the call.
	 */
	private AssistMediaMode mediaMode;

	/**
	 * User to call.
	 */
	private String userToCall;

	/**
	 * The video view surface to show the second party video.
	 */
	private VideoSurface videoSurface;

	/**
	 * Trust manager for network enablement.
	 */
	private TrustManager trustManager;

	/**
	 * Hostname verifier for retrieving the HostnameVerifier which is used to
	 * decide whether to allow a connection or not if the hostname does not
	 * match the names listed in the server's certificate.<br/>
	 * 
	 * Note it is not recommended to provide a HostnameVerifier to disable
	 * hostname verification in production mode.
	 */
	private HostnameVerifier hostnameVerifier;

	/**
	 * Assigned only in startCall. The UC and call callbacks below call it without a null check, so
	 * startCall must run before any of them fire.
	 */
	private AssistCallListener callListener;

	/**
	 * True if local video is enabled
	 */
	private boolean localVideoEnabled;

	/**
	 * True if we want video on the call
	 */
	private boolean videoEnabled;
	
	/**
	 * Listener for device orientation changes.
	 */
	private OrientationEventListener orientationEventListener;
	 
	/**
	 * Screen's display.
	 */
	private Display display;
	
	/**
	 * Orientation of the device's screen.
	 */
	private int displayRotation;

	/**
	 * Default constructor that takes the activity context.
	 * 
	 * @param context
	 *            - The application context is needed to create the UCFactory
	 *            and create new instance of a UC.
	 */
	public AssistCallManager(final Context context) {
		this.context = context;
	}

	/**
	 * Start the call by creating the UC, and calling the other party.
	 */
    public void startCall(AssistConfig assistConfig,
            AssistCallListener assistCallListener) {
        // All of this state must be set before createUC, because onSessionStarted reads
        // activeCall, userToCall and the video flags when it places the call.
        this.activeCall = true;
        this.isMuted = false;
        this.userToCall = assistConfig.getAgentName();
        this.mediaMode = assistConfig.getMediaMode();
        this.hostnameVerifier = assistConfig.getHostnameVerifier();
        this.trustManager = assistConfig.getTrustManager();
        // mediaMode must already be assigned, since both helpers read the field. When local video
        // is not sent, it starts out muted so that toggleMuteCurrentCall never turns it on.
        this.localVideoEnabled = isLocalVideoEnabled();
        this.isLocalVideoMuted = !localVideoEnabled;
        this.videoEnabled = isVideoEnabled();
        this.callListener = assistCallListener;

        // createUC passes sessionKey to UCFactory, so the key has to be set first.
        this.sessionKey = assistConfig.getSessionToken();
        createUC();
    }

	/**
	 * Returns true if the consumer wants to send their video to the agent.
	 */
	private boolean isLocalVideoEnabled() {
		// Local video is sent only in TWO_WAY_VOICE_AND_VIDEO, whereas isVideoEnabled is true for
		// every mode except TWO_WAY_VOICE_ONLY.
		return (mediaMode == AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO);
	}

	/**
	 * Returns true if the call has video.
	 */
	private boolean isVideoEnabled() {
		return (mediaMode != AssistMediaMode.TWO_WAY_VOICE_ONLY);
	}

	/**
	 * Sets the call video view
	 * 
	 * @param videoSurface
	 *            - The video view the CSDK uses
	 */
	public void setVideoView(final VideoSurface videoSurface) {
		// The surface is stored even before a call exists, so onSessionStarted hands it to the
		// call. The orientation listener below is created and enabled whether or not there is a
		// call; the previous one is disabled first.
		this.videoSurface = videoSurface;
		if (call != null) {
			call.setVideoView(videoSurface);
		}
		
		if (orientationEventListener != null) {
			orientationEventListener.disable();
		}
		orientationEventListener = new OrientationEventListener(context,
				SensorManager.SENSOR_DELAY_NORMAL) {
			// The sensor angle is flipped and compared with the display rotation in degrees. For
			// example, with displayRotation 1 (90) and a sensor reading of 100, the flipped value
			// is 260 and the difference is 170. That lies in [150, 270), so the camera orientation
			// is reapplied. Smaller turns are ignored.
			@Override
			public void onOrientationChanged(int orientation) {
	    		// Flip the orientation so that we compute rotation from the opposite direction
	    		orientation = 360 - orientation;
	    		
	    		// Compute the angle of rotation from the previous viewport orientation
		    	int currentRotationDifference = Math.abs((displayRotation * 90) - orientation);

	    		// If the difference between the current and new orientation are such that
	    		// the device has been rotated by approximately 180 degrees then
	    		// change the camera's view orientation.
		    	if(currentRotationDifference >= ONE_EIGHTY_ROTATION_THRESHOLD &&
	    		   currentRotationDifference < (270)) {
		    		// The default display is looked up once, then reused for later orientation
		    		// events.
		    		if(display == null) {
		    			display = ((WindowManager) context
		    					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		    		}
		    		
		    		displayRotation = display.getRotation();
		    		setCameraOrientation();
	    		}
			}
		};
		
		orientationEventListener.enable();
	}

	/**
	 * Retrieve the phone object associated with the current session.
	 * @return {@link Phone}.
	 */
	public Phone getPhone() {
		return phone;
	}

	/**
	 * Ends the call.
	 */
	public void endCall() {
		Log.i(TAG, "Consumer has requested to end call...");
		// activeCall is cleared before ending the call, so an IN_CALL status that arrives later
		// ends the call instead of reporting it as established.
		this.activeCall = false;
		if (call != null) {
			call.end();
		} else {
			Log.e(TAG, "Call is null - Ouch!");
		}
	}

	/**
	 * Cleans up the call and UC objects for future use.
	 */
	public void cleanup() {
		// The call is ended before the session is stopped. Both fields are nulled even if they
		// were already null, so cleanup can be repeated. The orientation listener stops too.
		if (orientationEventListener != null) {
			orientationEventListener.disable();
		}

		if (this.call != null) {
			this.call.end();
		}
		this.call = null;

		if (uc != null) {
			uc.stopSession();
		}

		uc = null;
	}

	/**
	 * Determines and applies the correct video orientation for the local video
	 * capture.
	 */
	public void setCameraOrientation() {
		// phone is assigned only in onSessionStarted, so this does nothing before the session
		// starts.
		if(phone == null) {
			return;
		}
		
		Display mDisplay = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		displayRotation = mDisplay.getRotation();
		Camera.CameraInfo camInfo = null;
		// Takes the first front-facing camera. If there is none, the last camera enumerated is
		// used. With no cameras at all, camInfo stays null and no orientation is applied.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);

			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				Log.i(TAG, "Got front facing camera");
				camInfo = cameraInfo;
				break;
			}

			camInfo = cameraInfo;
		}

		// Convert the rotation into degrees and adjust for orientation of
		// the camera.
		int rotationInDegrees = displayRotation * 90;
		if (camInfo != null) {
			// For example, a camera orientation of 270 with displayRotation 1 gives (270 + 90) %
			// 360 = 0.
			phone.setVideoOrientation((camInfo.orientation + rotationInDegrees) % 360);
		}
	}

	/**
	 * Removes the listener to the UC object. This ensures all of it's callbacks
	 * are no longer being received.
	 */
	public void removeUCListener() {
		if (uc != null) {
			uc.removeListener(this);
		} else {
			Log.e(TAG,
					"Failed to remove UC listener because UC object was null");
		}
	}

	/**
	 * Sets the listener to the UC object. This enables all of it's callbacks
	 * for this object.
	 */
	public void setUCListener() {
		if (uc != null) {
			uc.addListener(this);
		} else {
			Log.e(TAG, "Failed to add UC listener because UC object was null");
		}
	}

	@Override
	public void onConnectionLost() {
		Log.e(TAG,
				"Got UCListener::onConnectionLost() callback - serious problems - check log"
						+ " files as nothing is passed back in the callback :-(");
	}

	@Override
	public void onConnectionReestablished() {
		Log.i(TAG,
				"Received UCListener::onConnectionReestablished() callback. Connection restored.");
	}

	@Override
	public void onConnectionRetry(final int attemptNumber,
			final long delayUntilNextAttempt) {
		Log.w(TAG,
				"Received UCListener::onConnectionRetry() callback."
						+ " attemptNumber: " + attemptNumber
						+ " delayUntilNextAttempt: " + delayUntilNextAttempt);
	}

	@Override
	public void onGenericError(final String error, final String reason) {
		Log.e(TAG, "Received UCListener::onGenericError() callback." + " Error: "
				+ error + " Reason: " + reason);

        callListener.onCallError(
                AssistErrorListener.AssistError.CALL_ERROR,
                reason);
	}

	@Override
	public void onSessionNotStarted() {
		Log.e(TAG,
				"Got UCListener::onSessionNotStarted() callback - serious problems - check log files"
						+ " as nothing is passed back in the callback :-(");

        callListener.onCallError(
                AssistErrorListener.AssistError.CALL_SESSION_NOT_STARTED,
                "Session not started successfully.");
	}

	@Override
	public void onSessionStarted() {
		Log.i(TAG, "Got UCListener::onSessionStarted() callback - about to make call..");
		// The phone is only available once the session has started. Everything that uses phone
		// depends on this assignment.
		phone = uc.getPhone();

		//TODO: this has already been set (ie unmuted/muted accordingly)
		localVideoEnabled = isLocalVideoEnabled();
		
		videoEnabled = isVideoEnabled();
		phone.enableLocalVideo(localVideoEnabled);

        // The call is placed only if endCall has not cleared activeCall while the session was
        // starting.
        if (activeCall) {
            try {
                call = phone.createCall(userToCall, true, videoEnabled, this);
                // The surface may not be set yet. setVideoView then applies it to the call.
                call.setVideoView(videoSurface);
            } catch (final CallCreationException e) {
                Log.e(TAG,
                        "Failed to create call from UCListener::onSessionStarted() callback.", e);

                callListener.onCallError(
                        AssistErrorListener.AssistError.CALL_CREATION_FAILED,
                        "Failed to create call");
            }
        }
	}

	@Override
	public void onSystemFailure() {
		Log.e(TAG,
				"Got UCListener::onSystemFailure() callback - serious problems - check log files as"
						+ " nothing is passed back in the callback :-(");
	}

	@Override
	public void onFrameSizeChanged(final int width, final int height,
			final VideoSurface.Endpoint endpoint, final VideoSurface videoSurface) {
		// The view is touched only on the main thread. This uses the stored surface, not the
		// parameter, and sets its background colour to 0 (transparent).
		final Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				AssistCallManager.this.videoSurface.setBackgroundColor(0);
			}
		});
	}

	@Override
	public void onMediaChangeRequested(final Call call, final boolean hadAudio,
			final boolean hadVideo) {
		// No action for this currently.
	}

	@Override
	public void onRemoteDisplayNameChanged(final Call call,
			final String displayName) {
		// No action for this currently.
	}

	@Override
	public void onRemoteHeld(final Call call) {
		// No action for this currently.
	}

	@Override
	public void onRemoteMediaStream(final Call call) {
		// No action for this currently.
	}

	@Override
	public void onRemoteUnheld(final Call call) {
		// No action for this currently.
	}

	/**
	 * Creates and starts a new UC object for making the call.
	 */
	private void createUC() {
		// The trust manager and hostname verifier are applied before the session is started on the
		// background task.
		uc = UCFactory.createUc(context, sessionKey, this);

		if (trustManager != null) {
			uc.setTrustManager(trustManager);
		}

		if (hostnameVerifier != null) {
			uc.setHostnameVerifier(hostnameVerifier);
		}

		final AsyncTask<Void, Void, Void> startUC = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				Log.v(TAG, "starting the UC");
				// cleanup may null uc before this background task runs, so the session is started
				// only if uc is still set.
				if (uc != null) {
					uc.setNetworkReachable(true);
					uc.startSession();
				}
				return null;
			}
		};

		startUC.execute();
	}

	@Override
	public void onStatusChanged(Call call, CallStatus callStatus) {
		// activeCall is updated immediately on the callback thread, so isCallActive reflects the
		// new status at once. Listener notifications are posted to the main thread. Statuses not
		// listed here are ignored.
		final Handler handler = new Handler(Looper.getMainLooper());
		switch (callStatus) {
		case IN_CALL:
			if (activeCall) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Local video is switched off again when it is not meant to be sent.
						if (!localVideoEnabled) {
							phone.enableLocalVideo(false);
						}

						setCameraOrientation();
						callListener.onCallEstablished();
					}
				});
			} else {
				// IN_CALL after endCall has cleared activeCall means the user ended the call while
				// it was connecting, so the established call is ended straight away.
				call.end();
			}
			break;
		case ENDED:
			activeCall = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					callListener.onCallEnded();
				}
			});
			break;
		case NOT_FOUND:
			activeCall = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
                    callListener.onCallError(
                            AssistErrorListener.AssistError.CALLEE_NOT_FOUND,
                            "No available agent");
				}
			});
			break;
		case TIMED_OUT:
			activeCall = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
                    callListener.onCallError(
                            AssistErrorListener.AssistError.CALL_TIMEOUT,
                            "Call to agent timed out");
				}
			});
			break;
		case ERROR:
			activeCall = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
                    callListener.onCallError(
                            AssistErrorListener.AssistError.CALL_ERROR,
                            "There was an error starting support");
				}
			});
			break;
		}
	}

	@Override
	public void onSurfaceRenderingStarted(VideoSurface videoSurface) {
		setVideoView(videoSurface);
	}

	@Override
	public void onCallFailed(Call call, String message, CallStatus callStatus) {
		Log.e(TAG, "Received CallListener::onCallFailed() callback." + " Call: "
				+ call + " Message: " + message + " callStatus: "
				+ callStatus);
		
		callListener.onCallError(AssistErrorListener.AssistError.CALL_FAILED,
				message);
	}

	@Override
	public void onDialFailed(Call call, String message, CallStatus callStatus) {
		Log.e(TAG,
				"Received CallListener::onDialFailed() callback." + " Call: "
						+ call + " Message: " + message + " callStatus: "
						+ callStatus);
		
		callListener.onCallError(
				AssistErrorListener.AssistError.CALL_DIAL_FAILED, message);
	}

	@Override
	public void onInboundQualityChanged(Call call, int inboundQuality) {
		Log.w(TAG,
				"Received CallListener::onInboundQualityChanged() callback."
						+ " Call: " + call + " inboundQuality: "
						+ inboundQuality);
	}

	/**
	 * Determines if there is an active Assist call.
	 */
	public boolean isCallActive() {
		// Requires both the flag and a live call status. activeCall alone stays true between
		// startCall and call creation.
		return (activeCall && call != null
				&& call.getCallStatus() != CallStatus.ENDED && call
				.getCallStatus() != CallStatus.ERROR);
	}

	/**
	 * Toggles the mute status of the current call.
	 */
	public void toggleMuteCurrentCall() {
		if (activeCall && call != null) {
			// Passing the current isMuted state flips the audio: when muted, audio is enabled,
			// otherwise it is disabled. Video follows audio only if it has not been muted
			// separately.
			phone.enableLocalAudio(isMuted);

			if (!isLocalVideoMuted) {
				phone.enableLocalVideo(isMuted);
			}

			isMuted = !isMuted;
		}
	}
	
	/**
	 * Toggles the mute video to agent status of the current call.
	 */
	public void toggleMuteVideoToAgent() {
		if (activeCall && call != null) {
			// Same inversion as for audio: when video is muted, passing true re-enables it. This
			// has no effect when there is no active call.
			phone.enableLocalVideo(isLocalVideoMuted);

			isLocalVideoMuted = !isLocalVideoMuted;
		}
	}
}
