/*
 * Builds two fuel notices with String.format. Litres are shown to one decimal and distance in
 * whole kilometres, for example 12.34 L over 456.7 km gives "12.3" and "457".
 */
package gr.ixbera.qikstart.ui.components

fun pendingFullTankText(litres: Double, distanceKm: Double): String =
    "%.1f L added since the last full tank, over %.0f km. Consumption needs the next FULL tank to close the interval.".format(litres, distanceKm)

fun beforeFirstFullTankText(litres: Double): String =
    "%.1f L was added before any full tank, so it belongs to no measurable interval. It is left out of the figures rather than quietly averaged in.".format(litres)
