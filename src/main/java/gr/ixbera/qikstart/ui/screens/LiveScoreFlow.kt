package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.domain.scoring.LiveScore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Builds the live driver score from the trip-id ticker.
 *
 * Scoring reads the trip DB on IO.
 */
internal fun RecordViewModel.liveScoreFlow(samples: Flow<Long?>): Flow<LiveScore> =
  LiveScoreFlow(samples, this)

internal class LiveScoreFlow(
  private val samples: Flow<Long?>,
  private val model: RecordViewModel,
) : Flow<LiveScore> {
  override suspend fun collect(collector: FlowCollector<LiveScore>) {
    // Each id is scored and emitted before the next is taken from samples, so slow DB reads hold
    // up later ids.
    samples.collect(LiveScoreCollector(collector, model))
  }
}
