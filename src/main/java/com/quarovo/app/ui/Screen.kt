package com.quarovo.app.ui

// Simple, dependency-free screen state holder.
sealed interface Screen {
    data object Home : Screen
    /**
     * Detail and Form carry only a pack ID, not the pack itself.
     */
    data class Detail(val packId: Long) : Screen
    data class Form(val packId: Long?) : Screen
    data object Settings : Screen
}
