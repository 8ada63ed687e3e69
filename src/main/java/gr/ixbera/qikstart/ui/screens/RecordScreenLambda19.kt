package gr.ixbera.qikstart.ui.screens

import androidx.compose.runtime.Composer
import gr.ixbera.qikstart.data.update.LatestRelease
import gr.ixbera.qikstart.domain.compare.DestinationPreset
import gr.ixbera.qikstart.domain.weather.WeatherState
import kotlin.jvm.functions.Function2

/**
 * Holds the state and callbacks a composable block captured. The callbacks are stored as given and
 * passed on, never called here. The block runs each time invoke is called with a Composer.
 */
class RecordScreenLambda19(
    @JvmField val `$todayKey`: String,
    @JvmField val `$weather`: WeatherState,
    @JvmField val `$lookupLoading`: Boolean,
    @JvmField val `$onKeyChanged`: (String?) -> Unit,
    @JvmField val `$destinationPreset`: DestinationPreset,
    @JvmField val `$active`: Boolean,
    @JvmField val `$onRefreshWeather`: () -> Unit,
    @JvmField val `$onCheckUpdate`: () -> Unit,
    @JvmField val `$destinationPresets`: List<DestinationPreset>,
    @JvmField val `$destinationInput`: String,
    @JvmField val `$onSpeak`: (String) -> Unit,
    @JvmField val `$open`: Boolean,
    @JvmField val `$sectionTo`: (Int) -> Unit,
    @JvmField val `$text`: String,
    @JvmField val `$qualityNote`: String,
    @JvmField val `$currentDelivery`: String,
    @JvmField val `$title`: String,
    @JvmField val `$subtitle`: String,
    @JvmField val `$pickDelivery`: (String) -> Unit,
    @JvmField val `$status`: String,
    @JvmField val `$granting`: Boolean,
    @JvmField val `$skipping`: Boolean,
    @JvmField val `$onImportData`: () -> Unit,
    @JvmField val `$onExportData`: () -> Unit,
    @JvmField val `$toRelease`: LatestRelease?,
    @JvmField val `$unitDisplay`: (Int) -> Double,
    @JvmField val `$unitSymbol`: (Int) -> String,
    @JvmField val `$onScanVin`: () -> Unit,
    @JvmField val `$tile`: Int,
    @JvmField val `$changed`: Int,
    @JvmField val `$default`: Int,
) : Function2<Composer?, Int?, Any?> {
  /**
   * The argument order must match recordScreenBlock19's parameter list exactly. Many fields share
   * a type: eight are String (todayKey through status), and tile, changed and default are all Int.
   * A swap among them still compiles but passes the wrong value without any error.
   */
  override fun invoke(p1: Composer?, p2: Int?): Any? = recordScreenBlock19(this.`$todayKey`,
      this.`$weather`, this.`$lookupLoading`, this.`$onKeyChanged`, this.`$destinationPreset`,
      this.`$active`, this.`$onRefreshWeather`, this.`$onCheckUpdate`, this.`$destinationPresets`,
      this.`$destinationInput`, this.`$onSpeak`, this.`$open`, this.`$sectionTo`, this.`$text`,
      this.`$qualityNote`, this.`$currentDelivery`, this.`$title`, this.`$subtitle`,
      this.`$pickDelivery`, this.`$status`, this.`$granting`, this.`$skipping`,
      this.`$onImportData`, this.`$onExportData`, this.`$toRelease`, this.`$unitDisplay`,
      this.`$unitSymbol`, this.`$onScanVin`, this.`$tile`, this.`$changed`, this.`$default`, p1, p2)
}
