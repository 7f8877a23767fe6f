/*
 * The two kinds of bottom sheet: the L1 sheet and the L2 top-banks sheet.
 */
package com.payu.base.models

enum class BottomSheetType {
    L1_BOTTOM_SHEET,
    L2_TOP_BANKS
}
