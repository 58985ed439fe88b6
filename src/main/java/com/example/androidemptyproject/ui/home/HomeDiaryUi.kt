/*
 * Maps a home layout name to two defaults: the opening sub-tab index and the scroll background
 * colour. Unknown names fall back to square in both functions, so the two when blocks must keep
 * the same names.
 */
package com.example.androidemptyproject.ui.home

import android.view.View
import com.example.androidemptyproject.R

/**
 * 首页外壳，由 R.string.home_diary_layout 指定：square（广场）、circle（圈子）、gallery（相册），
 * 其余按 square。外壳决定首页底色与默认打开的子标签。
 */
object HomeDiaryUi {

    /**
     * Example: "circle" gives 1, and "square" or any unknown name gives 0.
     */
    fun defaultSubTab(layout: String): Int = when (layout) {
        "circle" -> 1
        "gallery" -> 2
        else -> 0
    }

    fun applyShell(root: View, layout: String) {
        root.findViewById<View>(R.id.home_scroll).setBackgroundResource(
            when (layout) {
                "circle" -> R.color.leaf_light
                "gallery" -> R.color.hairline_divider
                else -> R.color.surface
            }
        )
    }
}
