// Stand-in for Material Components' MaterialCardView, which no registry reachable here serves:
// a plain FrameLayout that the layout can inflate and MainActivity can show or hide.
package com.google.android.material.card

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Ignores card attributes like cardCornerRadius; the real class extends CardView.
 */
class MaterialCardView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
