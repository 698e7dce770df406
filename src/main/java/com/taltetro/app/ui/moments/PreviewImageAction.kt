/*
 * Writes a chosen image path into shared preview state, through a callable class.
 */
package com.taltetro.app.ui.moments

import androidx.compose.runtime.MutableState

private fun setPreviewImage(previewImage: MutableState<String?>, value: String?) {
    previewImage.value = value
}

/**
 * Implements (String) -> Unit, so it can be passed wherever a lambda is expected.
 */
internal class PreviewImageAction(
    private val previewImage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setPreviewImage(previewImage, value)
    }
}
