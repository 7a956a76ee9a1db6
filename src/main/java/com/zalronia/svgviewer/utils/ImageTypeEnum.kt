package com.zalronia.svgviewer.utils

/**
 * Output formats offered for conversion, stored in Constants.imageTypeEnum.
 */
enum class ImageTypeEnum {
    PNG,
    JPEG
}
