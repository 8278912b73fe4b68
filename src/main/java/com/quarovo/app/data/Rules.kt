package com.quarovo.app.data

/** Thresholds for pack status. */
object Rules {
    /**
     * Inclusive days left, with today as 0.
     */
    const val EXPIRY_WINDOW_DAYS = 30
    /**
     * Remaining of 1 to 3 counts as low.
     */
    const val LOW_LESSONS = 3
}
