/*
 * Defines a top-level composable lambda as the app's root content, so the theme choice and the
 * full-screen surface are set once above ClassNoteAppRoot.
 */
package com.velvatro.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velvatro.app.ui.theme.ClassNoteTheme

/**
 * 应用根内容：按系统深色模式套用主题，再用全屏 Surface 包裹 ClassNoteAppRoot。
 */
internal val mainContent: @Composable () -> Unit = {
    ClassNoteTheme(darkTheme = isSystemInDarkTheme()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            ClassNoteAppRoot()
        }
    }
}

/** MainActivity 的根内容。 */
@Composable
internal fun Root() = mainContent()
