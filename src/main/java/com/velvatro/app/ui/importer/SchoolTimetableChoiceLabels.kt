/*
 * Holds five composable lambdas with a RowScope receiver, each rendering one fixed text label, so
 * any of them can fill a content slot that expects RowScope.
 */
package com.velvatro.app.ui.importer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SchoolTimetableChoiceLabels {
    @Suppress("ktlint:standard:function-naming")
    @JvmField
    var notMatchingContinueLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u4e0d\u7b26\u5408\uff0c\u7ee7\u7eed\u6559\u52a1\u5bfc\u5165")
    }

    @Suppress("ktlint:standard:function-naming")
    @JvmField
    var backToSchoolsLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u8fd4\u56de\u9009\u6821")
    }

    @Suppress("ktlint:standard:function-naming")
    @JvmField
    var loadMoreTimetablesLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u52a0\u8f7d\u66f4\u591a\u8bfe\u8868")
    }

    @Suppress("ktlint:standard:function-naming")
    @JvmField
    var useTimetableLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u4f7f\u7528\u6b64\u8bfe\u8868\u5e76\u8fdb\u5165\u5bfc\u5165\u9884\u89c8")
    }

    @Suppress("ktlint:standard:function-naming")
    @JvmField
    var backToOtherClassesLabel: @Composable (RowScope.() -> Unit) = {
        Text("\u8fd4\u56de\u5176\u4ed6\u73ed\u7ea7")
    }
}
