/*
 * Reusable popUpTo setting that also pops the target route itself.
 */
package com.velvatro.app

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) { builder.inclusive = true }
}
