package com.alravo.core.p2p

/**
 * A smoothed download speed, in bytes per ms.
 */
class SpeedEstimator {
    @Volatile
    var avgSpeed = 0
}
