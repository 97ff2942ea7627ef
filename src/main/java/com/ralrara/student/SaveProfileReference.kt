/*
 * Wraps a receiver as a one-argument function that forwards each StudentProfile to
 * MainViewModel.saveProfile.
 */
package com.ralrara.student

import com.ralrara.student.domain.StudentProfile
import com.ralrara.student.ui.viewmodel.MainViewModel

internal class SaveProfileReference(private val receiver: Any) : (StudentProfile) -> Unit {
    /**
     * The receiver is typed Any, so a receiver that is not a MainViewModel fails here with
     * ClassCastException.
     */
    override fun invoke(profile: StudentProfile) {
        (this.receiver as MainViewModel).saveProfile(profile = profile)
    }
}
