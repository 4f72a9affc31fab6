/*
 * Runs a timer that, every two seconds, finds the remote stream, asks WebRTC for its first audio
 * track's statistics and, from inside that callback, asks for its first video track's, then hands
 * both arrays over together. The stopped flag is shared by stop and the timer and WebRTC callback
 * threads, so results that arrive after stop are dropped. start does nothing while a timer runs.
 * Once stopped, the flag stays set, so a later start schedules polls that never reach the
 * listener.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Polls a peer connection for the statistics of the remote stream's audio and video track and
 * passes them to a listener, from {@link #start()} until {@link #stop()}.
 */
class CallStatisticsMonitor {
    private static final String TAG = "CallStatisticsMonitor";
    private static final long POLL_PERIOD_MILLIS = 2000;
    private static final StatsReport[] NO_REPORTS = new StatsReport[0];

    private final PeerConnection mPeerConnection;
    private final Hashtable<String, MediaStream> mActiveStreams;
    private final CallStatisticsListener mListener;
    private Timer mTimer;
    /**
     * Volatile because stop writes it while the timer and WebRTC callback threads read it.
     */
    private volatile boolean mStopped;

    CallStatisticsMonitor(PeerConnection peerConnection, Hashtable<String, MediaStream> activeStreams,
            CallStatisticsListener listener, Context context) {
        mPeerConnection = peerConnection;
        mActiveStreams = activeStreams;
        mListener = listener;
    }

    synchronized void start() {
        if (mTimer == null) {
            mTimer = new Timer("CallStatisticsMonitor");
            // The first poll comes 2000 ms after start, then one every 2000 ms.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    poll();
                }
            }, POLL_PERIOD_MILLIS, POLL_PERIOD_MILLIS);
        }
    }

    synchronized void stop() {
        mStopped = true;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /** Asks for the audio statistics, then the video statistics, then passes both on. */
    private void poll() {
        // Looked up on every poll, so a remote stream that turns up later is picked up, and a tick
        // with none is skipped.
        final MediaStream remote = mActiveStreams.get(PeerConnectionClient.MEDIA_STREAM_LABEL_REMOTE);
        if (remote == null) {
            return;
        }
        // peekFirst gives null for a stream with no audio track, which getStats turns into an
        // empty report array.
        getStats(remote.audioTracks.peekFirst(), new StatsObserver() {
            @Override
            public void onComplete(final StatsReport[] audioReports) {
                // Asking for video only from the audio callback lets one listener call carry both
                // arrays.
                getStats(remote.videoTracks.peekFirst(), new StatsObserver() {
                    @Override
                    public void onComplete(StatsReport[] videoReports) {
                        // Checked again because stop may run while the requests are pending.
                        if (!mStopped) {
                            // Runs on whichever thread completed the video request: a WebRTC
                            // callback thread, or the timer thread when the empty array stood in.
                            mListener.onCallStatisticsData(audioReports, videoReports);
                        }
                    }
                });
            }
        });
    }

    private void getStats(MediaStreamTrack track, StatsObserver observer) {
        // A null track, a stopped monitor or a refused request all end the same way.
        if (track == null || mStopped || !mPeerConnection.getStats(observer, track)) {
            Log.v(TAG, "No statistics for " + track);
            // Completing at once with an empty array keeps the audio-then-video chain going
            // instead of stalling it.
            observer.onComplete(NO_REPORTS);
        }
    }
}
