/*
 * Wraps a receiver as a one-argument function that forwards each StudentProfile to
 * MainViewModel.saveProfile.
 */
package com.ralrara.student

import com.ralrara.student.domain.StudentProfile
import com.ralrara.student.ui.viewmodel.MainViewModel

internal class SaveProfileReference(private val receiver: MainViewModel) : (StudentProfile) -> Unit {
    override fun invoke(profile: StudentProfile) {
        receiver.saveProfile(profile = profile)
    }
}
