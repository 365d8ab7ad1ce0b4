/*
 * Launches MainActivity under Robolectric against BackendStandIn's server, waits until the first
 * screen after the boot messages has settled, then prints its texts.
 */
package com.fenvivo.residencial

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStandIn

/**
 * The app's start here: MainActivity in Robolectric, its host, against the backend stand-in; prints
 * what its first screen after Boot shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * The rule is empty because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Gathers a node's Text and EditableText, then its children's recursively, so texts come out
     * parent first in tree order; list values are flattened and blank strings dropped.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(SemanticsProperties.Text, SemanticsProperties.EditableText).flatMap { key ->
            node.config.getOrNull(key).let { if (it is List<*>) it.map(Any?::toString) else listOfNotNull(it?.toString()) }
        }.filter { it.isNotBlank() } + node.children.flatMap(::texts)

    @Test fun start() {
        val backend = BackendStandIn()
        System.setProperty("fenvivo.baseUrl", backend.start())
        ActivityScenario.launch(MainActivity::class.java)
        val boot = setOf("Conectando...", "Reautenticando...")
        // Waits until some text shows and none of it is a boot message; after ten seconds
        // waitUntil throws.
        compose.waitUntil(10_000) { texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).let { it.isNotEmpty() && it.none(boot::contains) } }
        println("Fenvivo Residencial, first screen against ${Config.BASE_URL}:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        backend.stop()
    }
}
