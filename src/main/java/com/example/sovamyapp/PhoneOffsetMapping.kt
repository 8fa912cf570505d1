/*
 * Maps cursor positions between raw phone digits and a displayed text two characters longer.
 */
package com.example.sovamyapp

import androidx.compose.ui.text.input.OffsetMapping

class PhoneOffsetMapping : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        return offset + 2 // Смещаем курсор на 2 позиции (учитывая "+7")
    }

    override fun transformedToOriginal(offset: Int): Int {
        // Cursor positions inside the prefix (0 to 2) map to 0; e.g. transformed 5 maps back to
        // original 3.
        return if (offset <= 2) 0 else offset - 2
    }
}
