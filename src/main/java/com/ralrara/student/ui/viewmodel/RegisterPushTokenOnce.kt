/*
 * Suspends until the push repository has registered the current device.
 */
package com.ralrara.student.ui.viewmodel

import com.ralrara.student.messaging.PushTokenRepository

// The registration result is deliberately ignored.
internal suspend fun registerPushTokenOnce() {
    PushTokenRepository.registerCurrentDevice()
}
