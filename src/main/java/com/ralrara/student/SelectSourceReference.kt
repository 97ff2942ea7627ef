/*
 * Wraps one MainViewModel's selectSource as a plain (DataSource) -> Unit function object.
 */
package com.ralrara.student

import com.ralrara.student.domain.DataSource
import com.ralrara.student.ui.viewmodel.MainViewModel

private class SelectSourceReference(private val receiver: MainViewModel) : (DataSource) -> Unit {
    override fun invoke(source: DataSource) = receiver.selectSource(source)
}
