package gr.ixbera.qikstart.ui.screens

import gr.ixbera.qikstart.data.compare.CarComparisonRepository

/**
 * Which baseline the compare card should show right now, or `null` for "none".
 *
 * Without an active trip or a destination there is nothing to compare;
 * otherwise the published status is shown.
 */
internal fun carBaselineFor(
  tripId: Long?,
  hasDestination: Boolean,
  published: CarComparisonRepository.BaselineStatus?,
): CarComparisonRepository.BaselineStatus? = if (tripId == null || !hasDestination) null else published
