/*
 * The two background options, white or transparent, held in Constants.backgroundColorEnum.
 */
package com.zalronia.svgviewer.utils

enum class BackgroundColorEnum {
    WHITE,
    TRANSPARENT
}
