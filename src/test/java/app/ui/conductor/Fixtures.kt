package app.ui.conductor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import ge.devtool.app.mockRepository
import ge.devtool.app.phone.Phone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.nio.file.Files

/** A fresh copy of the sample workspace, and the state the program builds from it. */
fun sampleState(phone: Phone = Phone(), scope: CoroutineScope = CoroutineScope(Dispatchers.Unconfined)): BrowserState {
    // Each call gets its own temporary copy, so one test's file writes never reach
    // sample-workspace or another test. The relative path resolves against the working directory.
    val dir = Files.createTempDirectory("conductor").toFile()
    File("sample-workspace").copyRecursively(dir)
    // With Dispatchers.Unconfined, launched work starts inline on the calling thread and runs
    // until its first suspension.
    return BrowserState(Workspace(dir), phone, scope)
}

/** The state the program builds from [state]'s workspace when it starts again. */
fun restarted(state: BrowserState): BrowserState = BrowserState(Workspace(state.workspace.root), Phone(), CoroutineScope(Dispatchers.Unconfined))

/** [content] with the workspace's mock rules provided, as the program provides them. */
@Composable
fun WithMocks(state: BrowserState, content: @Composable () -> Unit) {
    // The mock rules come from the same workspace as state, so edits made through state are what
    // the UI reads.
    CompositionLocalProvider(MockLocals.getLocalMocks() provides mockRepository(state.workspace), content = content)
}
