package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.scoring.LiveScore
import gr.ixbera.qikstart.domain.scoring.LiveScoreRules

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class LiveScoreCollector(
  private val collector: FlowCollector<LiveScore>,
  private val model: RecordViewModel,
) : FlowCollector<Long?> {
  override suspend fun emit(value: Long?) {
    // No trip yet: emit an empty score without touching the database.
    val score = if (value == null) {
      LiveScoreRules.of(null, 0.0, 0)
    } else {
      // Scoring reads the trip DB on IO, and withContext returns to the collector's context, so
      // emit stays on the collecting coroutine.
      withContext(Dispatchers.IO) { model.liveScoreFor(value) }
    }
    collector.emit(score)
  }
}
