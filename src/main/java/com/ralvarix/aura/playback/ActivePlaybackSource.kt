package com.ralvarix.aura.playback

/**
 * Represents the active source of playback.
 */
enum class ActivePlaybackSource {
    /**
     * No source is active, so nothing is playing.
     */
    NONE,
    EXO_PLAYER,
    YOUTUBE
}
