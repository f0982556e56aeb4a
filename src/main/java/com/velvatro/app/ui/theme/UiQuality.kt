package com.velvatro.app.ui.theme

/** 界面画质档位。 */
enum class UiQuality { Auto, Low, Mid, High }
