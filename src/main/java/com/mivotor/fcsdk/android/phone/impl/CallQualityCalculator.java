/*
 * Holds one poll's audio and video reports and turns them into a score on demand. Nothing is
 * cached, so each getInboundQuality call reads the arrays again.
 */
package com.mivotor.fcsdk.android.phone.impl;

import org.webrtc.StatsReport;

/**
 * Scores the quality of a call's inbound media from 0 (unusable) to 100 (perfect), from the
 * statistics of its remote tracks. Packet loss costs most (20% loss scores 0), then jitter (one
 * point per 10 ms), then a video frame rate under 10 fps (3 points per missing frame). The call
 * scores as its worse medium; a medium without statistics scores 100.
 */
class CallQualityCalculator {
    private static final int BEST = 100;
    private static final double LOSS_POINTS_PER_PERCENT = 5;
    private static final double JITTER_MILLIS_PER_POINT = 10;
    private static final int SMOOTH_FRAME_RATE = 10;
    private static final int FRAME_RATE_POINTS_PER_FRAME = 3;

    private final StatsReport[] mAudioReports;
    private final StatsReport[] mVideoReports;

    CallQualityCalculator(StatsReport[] audioReports, StatsReport[] videoReports) {
        mAudioReports = audioReports;
        mVideoReports = videoReports;
    }

    int getInboundQuality() {
        // The minimum means good audio cannot hide poor video; audio at 90 and video at 60 scores
        // 60.
        return Math.min(score(mAudioReports, false), score(mVideoReports, true));
    }

    private static int score(StatsReport[] reports, boolean video) {
        double score = BEST;
        if (reports != null) {
            // Each report subtracts on its own, so two reports in one array add up their
            // penalties.
            for (StatsReport report : reports) {
                double received = value(report, "packetsReceived", 0);
                double lost = value(report, "packetsLost", 0);
                if (received + lost > 0) {
                    // Loss as a percentage times 5: 95 received and 5 lost is 5%, costing 25
                    // points.
                    score -= LOSS_POINTS_PER_PERCENT * 100 * lost / (received + lost);
                }
                // A jitter of 30 costs 3 points; a missing value costs nothing.
                score -= value(report, "googJitterReceived", 0) / JITTER_MILLIS_PER_POINT;
                // The default of 10 means a missing frame rate costs nothing; a rate of 7 costs 3
                // x 3 = 9 points.
                double frameRate = value(report, "googFrameRateReceived", SMOOTH_FRAME_RATE);
                if (video && frameRate < SMOOTH_FRAME_RATE) {
                    score -= FRAME_RATE_POINTS_PER_FRAME * (SMOOTH_FRAME_RATE - frameRate);
                }
            }
        }
        // Rounds, then clamps to 0..100, so -12.6 becomes -13 and then 0.
        return (int) Math.max(0, Math.min(BEST, Math.round(score)));
    }

    private static double value(StatsReport report, String name, double defaultValue) {
        // The first value with a matching name decides the result.
        for (StatsReport.Value value : report.values) {
            if (value.name.equals(name)) {
                try {
                    return Double.parseDouble(value.value);
                } catch (NumberFormatException e) {
                    // A value that is not a number counts the same as a missing one.
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }
}
