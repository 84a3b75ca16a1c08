package ua.ixtedex

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Runs the main looper for [ms] of clock time in small steps, letting background coroutines finish too, and
 * lays out the Compose views, which no frame draws here.
 */
fun idle(ms: Long = 500) = repeat((ms / 100).toInt().coerceAtLeast(1)) {
    Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    WindowManagerGlobal.getInstance().windowViews.flatMap { it.composeRoots() }.forEach { it.measureAndLayoutForTest() }
}

private fun View.composeRoots(): List<ViewRootForTest> = listOfNotNull(this as? ViewRootForTest) +
    ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).composeRoots() } } ?: emptyList())

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

/** The unmerged semantics nodes on screen: the top activity's window and the dialogs and popups above it. */
fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().windowViews
    .let { v -> v.drop(v.indexOfLast { (it.layoutParams as LayoutParams).type == LayoutParams.TYPE_BASE_APPLICATION }.coerceAtLeast(0)) }
    .flatMap { it.composeRoots() }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

fun SemanticsNode.texts(): List<String> = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
    listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

fun SemanticsNode.subtreeTexts(): List<String> = all().flatMap { it.texts() }

fun texts(): List<String> = nodes().flatMap { it.texts() }

/** Clicks the nearest clickable node at or above the topmost node showing [text], then idles [ms]. */
fun click(text: String, ms: Long = 500) {
    var n: SemanticsNode? = nodes().lastOrNull { text in it.texts() } ?: error("no \"$text\" in ${texts()}")
    while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
    checkNotNull(n) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!()
    idle(ms)
}

/** Finishes the activity and destroys it, removing its window. */
fun ActivityController<*>.finish() { get().finish(); close(); idle() }

/** Whether the topmost node showing [text] and its ancestors are enabled. */
fun enabled(text: String) =
    generateSequence(nodes().last { text in it.texts() }) { it.parent }.none { SemanticsProperties.Disabled in it.config }
