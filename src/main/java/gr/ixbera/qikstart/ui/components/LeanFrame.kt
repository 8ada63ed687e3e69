package gr.ixbera.qikstart.ui.components

import androidx.annotation.DrawableRes

/** One frame of the lean animation: a drawable and the angle it depicts. */
private data class LeanFrame(@DrawableRes val res: Int, val degrees: Float)
