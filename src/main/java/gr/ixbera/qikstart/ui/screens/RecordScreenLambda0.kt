package gr.ixbera.qikstart.ui.screens

import androidx.compose.runtime.Composer
import gr.ixbera.qikstart.data.compare.CarComparisonRepository
import gr.ixbera.qikstart.domain.scoring.LiveScore
import kotlin.jvm.functions.Function2

/**
 * Holds the values a composable block captured, so that block can run later with a Composer. Each
 * invoke reads the same stored values and does not refresh them.
 */
class RecordScreenLambda0(
    @JvmField val `$pulse`: Float,
    @JvmField val `$past`: Boolean,
    @JvmField val `$amount`: Double,
    @JvmField val `$stamp`: Long,
    @JvmField val `$target`: Int,
    @JvmField val `$progress`: Float,
    @JvmField val `$records`: List<*>,
    @JvmField val `$samples`: List<*>,
    @JvmField val `$live`: LiveScore?,
    @JvmField val `$bestRank`: Int?,
    @JvmField val `$clubBaseline`: CarComparisonRepository.BaselineStatus,
    @JvmField val `$fps`: Boolean,
    @JvmField val `$onStartClub`: () -> Unit,
    @JvmField val `$onImportData`: () -> Unit,
    @JvmField val `$scroll`: Int,
    @JvmField val `$dp`: Int,
) : Function2<Composer?, Int?, Any?> {
  /**
   * Arguments go to recordScreenBlock0 in field order. Several share a type (pulse and progress
   * are both Float; target, scroll and dp are all Int), so swapping them would still compile but
   * hand over the wrong values.
   */
  override fun invoke(p1: Composer?, p2: Int?): Any? = recordScreenBlock0(this.`$pulse`,
      this.`$past`, this.`$amount`, this.`$stamp`, this.`$target`, this.`$progress`,
      this.`$records`, this.`$samples`, this.`$live`, this.`$bestRank`, this.`$clubBaseline`,
      this.`$fps`, this.`$onStartClub`, this.`$onImportData`, this.`$scroll`, this.`$dp`, p1, p2)
}
