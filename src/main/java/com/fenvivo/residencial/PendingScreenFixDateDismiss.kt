/*
 * A reusable () -> Unit that clears the shared fixDateItem state to null when invoked.
 */
package com.fenvivo.residencial

import androidx.compose.runtime.MutableState

class PendingScreenFixDateDismiss(
    private val fixDateItem: MutableState<PendingItem?>,
) : () -> Unit {
    override fun invoke() {
        fixDateItem.value = null
    }
}
