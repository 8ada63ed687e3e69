package gr.ixbera.qikstart.ui.components

import kotlin.math.roundToLong

/** A distance in metres as km with one decimal: "12.3 km". */
fun formatKm(metres: Double): String = "%.1f km".format(metres / 1000.0)

/** Metres as whole km, for tight labels: "12 km". */
fun Double.formatKmShort(): String = "%.0f km".format(this / 1000.0)

/** A km figure (interval, odometer point, distance left) as whole grouped km: "12,000 km". */
fun formatKmValue(km: Number): String = "%,d km".format(km.toDouble().roundToLong())

/** The bike's odometer: "23,456 km". */
fun formatOdometerKm(km: Double): String = formatKmValue(km)

/** "45 s", "12 min", "1 h 05 min". */
fun formatDurationLong(seconds: Long): String = when {
    seconds < 60 -> "$seconds s"
    seconds < 3_600 -> "${seconds / 60} min"
    else -> "${seconds / 3_600} h %02d min".format((seconds % 3_600) / 60)
}

/** What a visit cost, two decimals: "184.50". */
fun formatInvoiceCost(cost: Double): String = "%.2f".format(cost)

/** This value against [previous] in percent, or null when there is nothing to compare against. */
fun Double.formatChange(previous: Double): String? {
    if (previous <= 0.0) return null
    val percent = ((this - previous) / previous * 100).roundToLong()
    return when {
        percent > 0 -> "Up $percent% on last month."
        percent < 0 -> "Down ${-percent}% on last month."
        else -> "Level with last month."
    }
}

/** "1 ride", "3 rides". */
fun plural(count: Int, noun: String): String = if (count == 1) "1 $noun" else "$count ${noun}s"

@JvmName("pluralOf")
fun Int.plural(noun: String): String = plural(this, noun)
