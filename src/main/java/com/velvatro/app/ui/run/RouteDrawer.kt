/*
 * Draws the recorded route on a Compose canvas. On every draw it reads the shared route state,
 * scales each fractional point to pixels, strokes a connected line through the points, and then
 * marks each point with a dot.
 */
package com.velvatro.app.ui.run

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class RouteDrawer(
    private val routeLineColor: Color,
    private val route: MutableState<List<Offset>>,
    private val routeDotColor: Color,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // Route points are stored as fractions of the canvas size.
        val path = Path()
        // The first point starts the path and each later point adds a straight segment. An empty
        // list leaves the path empty, so nothing is drawn.
        route.value.forEachIndexed { index, p ->
            val x = p.x * canvas.size.width
            // For example, the point (0.5, 0.25) on a 400×200 canvas maps to (200, 50).
            val y = p.y * canvas.size.height
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(
            path,
            routeLineColor,
            style = Stroke(width = 7f, cap = StrokeCap.Round)
        )
        // The dots are drawn after the line, so they sit on top of it.
        route.value.forEach { point ->
            canvas.drawCircle(
                routeDotColor,
                radius = 5f,
                center = Offset(point.x * canvas.size.width, point.y * canvas.size.height)
            )
        }
    }
}
