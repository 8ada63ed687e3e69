/*
 * Enumerates the settings pages in declaration order, each pairing a lowercase id with the title
 * shown for it.
 */
package gr.ixbera.qikstart.ui.screens

enum class SettingsPage(val id: String, val title: String) {
    RIDING("riding", "Riding"),
    BIKE("bike", "Bike & Fuel"),
    SHARING("sharing", "Sharing"),
    DESTINATIONS("destinations", "Destinations"),
    NOTIFICATIONS("notifications", "Notifications"),
    DATA("data", "Data"),
    ABOUT("about", "About"),
}
