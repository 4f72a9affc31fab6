/*
 * One callback per poll with both report arrays, either of which may be empty.
 */
package com.mivotor.fcsdk.android.phone.impl;

import org.webrtc.StatsReport;

/**
 * Receives the statistics of a call's remote media.
 */
interface CallStatisticsListener {

    void onCallStatisticsData(StatsReport[] remoteAudioStats, StatsReport[] remoteVideoStats);
}
