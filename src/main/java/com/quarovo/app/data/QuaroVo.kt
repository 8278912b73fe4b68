package com.quarovo.app.data

/** One lesson pack row with its status arithmetic. */
data class QuaroVo(
    val id: Long = 0,
    val provider: String,
    val course: String,
    val child: String = "",
    val total: Int,
    val used: Int = 0,
    val expiry: Long,
    val createdAt: Long = 0  // replaced by the current time on insert when 0
) {
    /**
     * Clamped so used above total reads as 0, not negative: total 5, used 7 gives 0.
     */
    val remaining: Int get() = (total - used).coerceAtLeast(0)

    fun isFinished(): Boolean = remaining == 0
    fun isExpired(): Boolean = Dates.daysLeft(expiry) < 0
    /**
     * Zero remaining counts as finished, not low.
     */
    fun isLow(): Boolean = remaining in 1..Rules.LOW_LESSONS
    fun isExpiringSoon(): Boolean = !isExpired() && Dates.daysLeft(expiry) <= Rules.EXPIRY_WINDOW_DAYS

    /** Sort rank: 0 = expired and unfinished, 4 = finished. */
    fun attentionRank(): Int = when {
        // Finished packs skip ranks 0 and 1 and fall to 4, even when expired.
        isExpired() && !isFinished() -> 0
        isExpiringSoon() && !isFinished() -> 1
        // isLow() already excludes finished packs.
        isLow() -> 2
        isFinished() -> 4
        else -> 3
    }

    fun title(): String = if (course.isBlank()) provider else course
    /**
     * Drops blank parts and a part equal to title(), which is already shown.
     */
    fun subtitle(): String = listOf(provider, child)
        .filter { it.isNotBlank() && it != title() }.joinToString(" · ")
}
