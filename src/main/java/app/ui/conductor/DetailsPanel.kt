/*
 * Renders the detail view for one chain flow: a status header with timing and step counts, then a
 * watcher panel whose leading slot shows flow metadata and an item list, then a divider. Content
 * is the entry point. Body and Header read from BrowserState and ChainFlow and send most user
 * actions to browser.actions() keyed by the flow id, so the panel holds no state beyond remembered
 * derivations.
 */
package app.ui.conductor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ge.devtool.app.ui.chrome.HDivider

object DetailsPanel {

  @Composable
  fun Content(
    browser: BrowserState,
    flow: ChainFlow,
    pinned: Boolean,
    onTogglePin: () -> Unit,
    onUnitCreated: (String) -> Unit = {},
    content: @Composable () -> Unit = NoOpPanel.INSTANCE.noOp as @Composable () -> Unit,
  ) {
    val flowId = flow.id()
    // Read once here and passed into Header through the leading lambda rather than re-read inside
    // it.
    val items = browser.registry().itemIds()
    Body(browser = browser, flow = flow, pinned = pinned, onTogglePin = onTogglePin)
    watcherPanel(
      browser = browser,
      snapshot = WatcherPanelSnapshot(
        owner = UnitInfo.of(flowId), watchers = flow.deleteScope(),
        hits = WatcherHits.ofScenario(browser, flowId),
      ),
      trailing = content,
      leading = { Header(flowId = flowId, flow = flow, browser = browser, items = items) },
      onUnitCreated = onUnitCreated,
    )
    HDivider()
  }

  @Composable
  private fun Body(browser: BrowserState, flow: ChainFlow, pinned: Boolean, onTogglePin: () -> Unit) {
    val flowId = flow.id()
    val groupLabel = flow.groupId()?.let { groupId -> browser.groups().firstOrNull { it.key() == groupId }?.label() }
    val stats = browser.statsFor(flowId)
    val stepResults = browser.stepResults()
    val runState = browser.runState()
    val steps = flow.steps()
    // Number of steps in each status: passed, failed, skipped
    val counts = remember(stats, stepResults, runState, flowId, steps) {
      // Results are looked up by step index, so a step with no result gives null and lands in no
      // count; five steps with two DONE, one FAILED and two unrun give (2, 1, 0).
      val statuses = flow.steps().mapIndexed { index, step -> browser.stepResult(flowId, index, step)?.status() }
      Triple(
        statuses.count { it == RunStatus.DONE },
        statuses.count { it == RunStatus.FAILED },
        statuses.count { it == RunStatus.SKIPPED },
      )
    }
    val items = browser.catalog()
    // Recomputed only when flow or the catalog changes; the resolved keys decide through allReady
    // whether a confirm action is offered.
    val selectedIds = remember(flow, items) { flow.resolve(browser.catalog()).map { it.key() } }
    val confirming = SelectionChecks.allReady(selectedIds)
    // onConfirm is null unless every selection check passes, so confirming is only wired when
    // ready.
    val actions = StepCardState(
      onStart = { browser.actions().start().invoke(flowId) },
      onPause = { browser.actions().pause().invoke(flowId) },
      onDismiss = { browser.actions().dismiss().invoke(flowId, flow.path()) },
      info = browser.info(),
      onOpen = browser.actions().open(), onRetry = browser.actions().retry(),
      onCancel = { browser.actions().cancel().invoke(flowId) },
      onConfirm = if (confirming) ({ browser.actions().confirm().invoke(flowId) }) else null,
      item = browser.itemFor(flowId),
      onItemSelected = { fileOp -> browser.actions().selectItem().invoke(fileOp, flow.path()) },
    )
    // With no stats for this flow, both timestamps fall back to 0.
    ScenarioHeader(
      chain = flow,
      mode = browser.statusOf(flowId),
      detail = groupLabel,
      startMs = stats?.startedAt() ?: 0L,
      endMs = stats?.finishedAt() ?: 0L,
      passed = counts.first,
      failed = counts.second,
      skipped = counts.third,
      stepState = actions,
      onStart = { PathNavigator.navigatorFor(browser, flowId).invoke() },
      onClear = { browser.actions().clear().invoke(flowId) },
      pinned = pinned, onTogglePin = onTogglePin,
      onToggleSelect = { value -> browser.actions().toggleMock().invoke(flowId, value) },
    )
  }

  @Composable
  private fun Header(flowId: String, flow: ChainFlow, browser: BrowserState, items: List<String>) {
    // The header renderer comes from the current slot local, so whatever the caller provides
    // decides how it is drawn.
    val style = ProvidedLocals.localSlots().current.header()
    style(
      HeaderParams(
        flowId = flowId, path = flow.path(), name = flow.name(),
        onProviderChange = { value -> browser.actions().changeProvider().invoke(flowId, value) },
      ),
    )
    ListSection.Section(flow.selectedItems(), items, browser.sharedItems(), { selected -> browser.actions().openUnit().invoke(flowId, selected) })
  }
}
