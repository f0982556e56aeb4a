/*
 * Reads and writes three UI preferences (rendering quality, background and the liquid-glass
 * switch) in uiDataStore, with every value stored as a string. Each flow function maps every
 * DataStore snapshot to a typed value and falls back to a default when an entry is missing or
 * cannot be parsed. The save functions write the string form that the matching flow parses back.
 * Auto is only a stored choice, and effective turns it into Low, Mid or High from device memory.
 */
package com.velvatro.app.ui.theme

import android.app.ActivityManager
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 背景 / 画质 / 液态玻璃 三项 UI 偏好（存在 uiDataStore）。 */
object UiPrefs {
    val KEY_QUALITY = stringPreferencesKey("quality")
    val KEY_BG_PRESET = stringPreferencesKey("bg_preset")
    val KEY_BG_MODE = stringPreferencesKey("bg_mode")
    val KEY_BG_IMAGE = stringPreferencesKey("bg_image")
    val KEY_BG_DIM = stringPreferencesKey("bg_dim")
    val KEY_GLASS = stringPreferencesKey("liquid_glass")   // "on"/"off"，默认 on

    /** 预设渐变。 */
    val bgPresets: List<Pair<String, List<Color>>> = listOf(
        "mist" to listOf(Color(0xFFDBEAFE), Color(0xFFF5F3FF), Color(0xFFCCFBF1)),
        "paper" to listOf(Color(0xFFFAFAF9), Color(0xFFF5F5F4)),
        "aurora" to listOf(Color(0xFFDBEAFE), Color(0xFFCCFBF1)),
        "night" to listOf(Color(0xFF0F172A), Color(0xFF0B1220)),
        "glass" to listOf(Color(0xFFDDEBFF), Color(0xFFEDE4FF), Color(0xFFD5F7F0)),
    )

    /**
     * An unknown id falls back to the first preset, "mist".
     */
    fun presetColors(id: String): List<Color> =
        bgPresets.firstOrNull { it.first == id }?.second ?: bgPresets.first().second

    /** 液态玻璃效果开关流（默认开启；设为 "off" 可关闭）。 */
    fun glassFlow(context: Context): Flow<Boolean> =
        context.uiDataStore.data.map { p -> p[KEY_GLASS] != "off" }

    suspend fun saveGlass(context: Context, enabled: Boolean) {
        // glassFlow treats any value other than "off" as enabled, so a missing key also means on.
        context.uiDataStore.edit { it[KEY_GLASS] = if (enabled) "on" else "off" }
    }

    fun qualityFlow(context: Context): Flow<UiQuality> = context.uiDataStore.data.map { p ->
        val name = p[KEY_QUALITY] ?: "auto"
        runCatching {
            // Only the first letter is capitalised, so "auto" or "Mid" resolve to Auto and Mid,
            // and quality.name written by saveQuality reads back unchanged; an unknown string such
            // as "ultra" makes valueOf throw and yields Auto.
            UiQuality.valueOf(name.replaceFirstChar { it.uppercase() })
        }.getOrDefault(UiQuality.Auto)
    }

    fun backgroundFlow(context: Context): Flow<BackgroundSpec> = context.uiDataStore.data.map { p ->
        BackgroundSpec(
            mode = p[KEY_BG_MODE] ?: "preset",
            presetId = p[KEY_BG_PRESET] ?: "paper",
            imageUri = p[KEY_BG_IMAGE],
            dim = p[KEY_BG_DIM]?.toFloatOrNull() ?: 0.55f,
        )
    }

    suspend fun saveQuality(context: Context, quality: UiQuality) {
        context.uiDataStore.edit { it[KEY_QUALITY] = quality.name }
    }

    suspend fun saveBackground(context: Context, spec: BackgroundSpec) {
        context.uiDataStore.edit {
            it[KEY_BG_MODE] = spec.mode
            it[KEY_BG_PRESET] = spec.presetId
            // A null imageUri removes the key, so backgroundFlow then reads null rather than an
            // old uri.
            spec.imageUri?.let { uri -> it[KEY_BG_IMAGE] = uri } ?: it.remove(KEY_BG_IMAGE)
            // Dim is stored as text; a missing or non-numeric value reads back as 0.55.
            it[KEY_BG_DIM] = spec.dim.toString()
        }
    }

    /** 自动选画质：按物理内存分级。 */
    fun resolveAuto(context: Context): UiQuality {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Integer division floors the size, so 5.8 GiB gives 5 and selects Mid.
        val totalGb = info.totalMem / (1024L * 1024 * 1024)
        return when {
            am.isLowRamDevice || totalGb < 3 -> UiQuality.Low
            totalGb < 6 -> UiQuality.Mid
            else -> UiQuality.High
        }
    }

    /**
     * Memory is queried again on every call for Auto; nothing is cached.
     */
    fun effective(raw: UiQuality, context: Context): UiQuality =
        if (raw == UiQuality.Auto) resolveAuto(context) else raw
}
