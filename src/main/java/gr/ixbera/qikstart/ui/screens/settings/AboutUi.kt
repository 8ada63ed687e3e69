package gr.ixbera.qikstart.ui.screens.settings

/** About-block payload: the installed app version + whether a Maps key is baked in. */
data class AboutUi(
    val versionName: String = "0.44.0",
    val versionCode: Int = 55,
    val mapsKeyConfigured: Boolean = true
)
