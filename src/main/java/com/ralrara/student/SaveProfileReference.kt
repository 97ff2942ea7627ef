/*
 * Wraps a receiver as a one-argument function that forwards each StudentProfile to
 * MainViewModel.saveProfile.
 */
package com.ralrara.student

import com.ralrara.student.domain.StudentProfile
import com.ralrara.student.ui.viewmodel.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SaveProfileReference(viewModel: Any) : Function1<StudentProfile, Unit>, FunctionReferenceImpl(1, viewModel, MainViewModel::class.java, "saveProfile", "saveProfile(Lcom/ralrara/student/domain/StudentProfile;)V", 0) {
    /**
     * The receiver is typed Any, so a receiver that is not a MainViewModel fails here with
     * ClassCastException.
     */
    override fun invoke(profile: StudentProfile) {
        (this.receiver as MainViewModel).saveProfile(profile = profile)
    }
}
