/*
 * Formats a card-number or expiry EditText as the user types. afterTextChanged branches on the
 * view id. For the expiry field it checks the month and inserts a slash after two digits. For
 * other fields it strips whitespace, regroups the digits with the separator and moves the cursor.
 * Both paths detach the watcher before rewriting the text and reattach it afterwards, and
 * beforeLength and lastLength carry lengths between callbacks so that typing and deleting can be
 * told apart. Each change ends by passing the resulting text and the view id to the
 * InputChangeListener.
 */
package com.payu.ui.view

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.fragments.InputChangeListener

class CardTextWatcher(
    var editText: EditText?,
    var groupSize: Int, var separator: Char, val listener: InputChangeListener?
) :
    TextWatcher {

    /**
     * Formatted length from the previous pass, compared with the new length to tell whether a
     * character was added or removed. It is reset to 0 when the field empties.
     */
    var lastLength = 0
    /**
     * Text length captured in beforeTextChanged; the expiry branch compares it with the new length
     * to detect a deletion.
     */
    var beforeLength = 0
    /**
     * Set only for the et_add_card view when the digits match amexRegex, for example a number
     * starting with 34 or 37. It switches both the grouping and the cursor rules.
     */
    var isAmex = false
    val amexRegex: String = "^3[47][\\d]+"

    /**
     * Walks the characters and adds the separator after certain positions, never after the last
     * one. With groupSize 5 and a space, a separator follows every fourth digit, so
     * "4111111111111111" becomes "4111 1111 1111 1111". Empty input or a lone separator gives an
     * empty string.
     */
    fun formatWithSeparator(str: CharSequence): String {
        if (TextUtils.isEmpty(str) || str.toString().equals(separator.toString(), ignoreCase = true))
            return ""

        val formattedString = StringBuilder()
        var i = 0
        while (true) {
            if (i >= str.length) return formattedString.toString()
            var position = i + 1
            formattedString.append(str[i])
            if (isAmex) {
                // Amex numbers are grouped as 4-6-5
                if ((position == 4 || position == 10) && position != str.length)
                    formattedString.append(separator)
            } else {
                if (position % (groupSize - 1) == 0 && position != str.length) {
                    formattedString.append(separator)
                }
            }
            i = position

        }
    }


    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Only the length before the edit is kept, so afterTextChanged can compare it with the new
        // length.
        beforeLength = s?.length ?: 0
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        var selectionIndex: Int?
        val isExpiry: Boolean = editText?.id == R.id.etExpiry
        if (isExpiry) {
            // Detaching first stops the setText, replace and clear calls below from re-entering
            // this watcher.
            editText?.removeTextChangedListener(this)
            // A shorter text means a deletion. If the slash was removed from text longer than two
            // characters, autoInsertSlash puts it back or clears the field when the month is
            // invalid.
            if (beforeLength > 0 && beforeLength > editable.length) {
                autoInsertSlash(editable)
            } else if (editable.length == 5) {
                if (!isValidMonth(editable.subSequence(0,2).toString()))
                    editable.replace(0, 2, "")
            } else if (editable.length == 3) {
                if (isValidMonth(editable.subSequence(0,2).toString())){
                    val formatted = formatExpiry(editable.toString())
                    editText?.setText(formatted)
                    editText?.setSelection(formatted.length)
                }
                else
                    editText?.text?.clear()

            } else if (editable.length < 3 && !isValidMonth(editable.toString())) {
                editText?.text?.clear()
            }

            listener?.onInputChanged(editText?.text.toString(), editText?.id)
            editText?.addTextChangedListener(this)

        } else {
            if (editable.isNotEmpty()) {
                if (separator != '\u0000') {
                    val str = editable.toString()
                    // All whitespace is removed before regrouping, so spaces added on the previous
                    // pass are not counted as digits.
                    var cleanString = str.replace("\\s".toRegex(), "")
                    if (editText?.id == R.id.et_add_card) {
                        isAmex = cleanString.matches(Regex(amexRegex))
                    }
                    cleanString = formatWithSeparator(cleanString)
                    // The cursor is read before setText, which moves it, so it can be restored
                    // relative to the new text.
                    selectionIndex = editText?.selectionStart
                    editText?.removeTextChangedListener(this)
                    editText?.setText(cleanString)

                    val formattedLength = cleanString.length
                    // A cursor already at the end, or an empty result, is placed at the end of the
                    // new text.
                    if (selectionIndex == formattedLength || formattedLength <= 0) {
                        editText?.setSelection(editText?.text!!.length)
                    } else {

                        if (isAmex) {
                            // Positions 5 and 12 sit just past the separators of an Amex number
                            // such as "3782 822463 10005". The cursor steps forward when the text
                            // grows and back when it shrinks. Position 15 jumps to the end.
                            if ((selectionIndex == 5) || (selectionIndex == 12)) {
                                if (formattedLength > lastLength)
                                    selectionIndex = selectionIndex?.plus(1)
                                else if (formattedLength < lastLength)
                                    selectionIndex = selectionIndex?.minus(1)
                            } else if (selectionIndex == 15) {
                                selectionIndex = formattedLength
                            }
                        } else {
                            // For other cards with groupSize 5, a cursor at 5, 10 or 15 is on a
                            // group boundary and is shifted one place in the same way.
                            if (selectionIndex!! > 0 && selectionIndex % (groupSize) == 0) {
                                if (formattedLength > lastLength)
                                    selectionIndex = selectionIndex.plus(1)
                                else if (formattedLength < lastLength)
                                    selectionIndex = selectionIndex.minus(1)
                            }
                        }
                        editText?.setSelection(selectionIndex!!)
                    }

                    editText?.addTextChangedListener(this)
                    // Kept for the next pass's comparison of growth or shrinkage.
                    lastLength = formattedLength
                    listener?.onInputChanged(cleanString, editText?.id)
                } else {
                    // A NUL separator turns formatting off, and the raw text is passed on
                    // unchanged.
                    listener?.onInputChanged(editable.toString(), editText?.id)
                }
            } else {
                lastLength = 0
                listener?.onInputChanged(editable.toString(), editText?.id)

            }
        }
    }

    /**
     * Inserts a slash before the third character, so "1225" becomes "12/25". Input of two
     * characters or fewer is returned unchanged.
     */
    fun formatExpiry(str: String): String {
        val formattedString = StringBuilder()
        var i = 0
        for (n in str) {
            if (i == 2) formattedString.append("/")
            formattedString.append(n)
            i++
        }
        return formattedString.toString()
    }

    /**
     * Runs only when no slash remains and more than two characters are left. For example, deleting
     * the slash from "12/2" gives "122", which becomes "12/2" again.
     */
    fun autoInsertSlash(editable: Editable){
        if (!editable.contains("/") && editable.length > 2) {
            if (isValidMonth(editable.subSequence(0,2).toString())) {
                val formatted = formatExpiry(editable.toString())
                editText?.setText(formatted)
                editText?.setSelection(formatted.length)
            } else
                editText?.text?.clear()
        }
    }

    /**
     * Accepts a single digit below 2 as a partial month, and two digits with a value below 13.
     * Anything Utils.isValidNumberFormat rejects is invalid.
     */
    fun isValidMonth(month: String): Boolean {
        return if (Utils.isValidNumberFormat(month)) {
            if (month.length == 1) {
                month.toInt() < 2
            } else Utils.isValidNumberFormat(month) && month.length == 2 && month.toInt() < 13
        } else {
            false
        }
    }
}
