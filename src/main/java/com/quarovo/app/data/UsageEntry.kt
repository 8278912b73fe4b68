package com.quarovo.app.data

/** One logged check-in of a pack. */
data class UsageEntry(
    val id: Long = 0,
    val packId: Long,
    val at: Long
)
