/*
 * Draws the label for a provision button. While provisioning is true it shows a small spinner, a
 * 10dp gap and a busy text; otherwise it shows only the action text.
 */
package com.fenvivo.residencial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Declared on RowScope, so it can only be called from inside a Row's content, where the spinner,
 * spacer and text line up horizontally.
 */
@Composable
fun RowScope.pendingRowLabel(
    provisioning: Boolean,
) {
    if (provisioning) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text("Provisionando…")
    } else {
        Text("Provisionar")
    }
}
