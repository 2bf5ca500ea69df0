/*
 * Splits an expression string into tokens one at a time. parseWord skips leading whitespace and
 * returns a specialStr operator or bracket if the text starts with one. Otherwise it scans until a
 * special string or a closing single quote ends the word. parse repeats this on the remainder.
 */
package net.jalnero.easyrest.ctx.util

import scala.collection.mutable.ArrayBuffer

object ParseUtil {
    private val LINE_SEP: String = "\r\n"
    private val specialStr: Array[String] = Array("(", ")", ";", "!=", "!>", "!<", "<>", "<=", ">=", "=", "<", ">", "||", "&&", " ", "--", LINE_SEP, "\t")

    def parse(str: String): Array[String] = {
        var wordsArr: ArrayBuffer[String] = ArrayBuffer()

        var _str = str
        while (_str != null && _str != "") {
            val r = parseWord(_str)
            _str = r._2
            // Trailing whitespace makes parseWord return (null, null), so a null token is appended
            // before the loop stops.
            wordsArr += r._1
        }

        return wordsArr.toArray
    }

    def parseWord(originalStr: String): (String, String) = {
        var inSingleQuote = false
        var offset = 0;
        val str = trimLeft(originalStr)
        val length = str.length()
        if (length == 0) {
            return (null, null)
        }

        var specialChars = checkSpecialStr(str)
        if (specialChars != null) {
            return (specialChars, str.substring(specialChars.length))
        }

        var withSlash = false;
        while (offset < length) {
            val c = str.charAt(offset);
            // A backslash flips withSlash, so a quote right after an odd run of backslashes does
            // not open or close a quoted section.
            if (c == '\\') {
                offset += 1;
                withSlash = !withSlash;
            } else if (c == '\'' && !withSlash) {
                if (inSingleQuote) {
                    offset += 1;
                    return (str.substring(0, offset), str.substring(offset))
                } else {
                    inSingleQuote = true;
                    offset += 1;
                }
            } else {
                if (inSingleQuote) {
                    withSlash = false
                    offset += 1;
                } else {
                    // Outside quotes the word ends just before the next special string. For
                    // "name>=3" this returns ("name", ">=3"), and the next call returns (">=",
                    // "3").
                    specialChars = checkSpecialStr(str.substring(offset + 1))
                    if (specialChars != null) {
                        offset += 1;
                        return (str.substring(0, offset), str.substring(offset))
                    }
                    offset += 1;
                }
            }
        }

        // Running off the end leaves offset at length, which is clamped to length - 1. The whole
        // rest, even an unclosed quote, then becomes the word.
        offset = Math.min(offset, length - 1);
        return (str.substring(0, offset + 1), str.substring(offset + 1));
    }

    private def trimLeft(str: String): String = {
        var offset = 0;
        val length = str.length()
        while (offset < length && (str.charAt(offset) == ' ' || str.charAt(offset) == '\t' || LINE_SEP.indexOf(str.charAt(offset)) >= 0)) {
            offset += 1;
        }

        return if (offset > 0) str.substring(offset) else str;
    }

    private def checkSpecialStr(str: String): String = {
        if (str.length == 0) {
            return null
        }
        var specialChars: String = null;
        // Two-character entries are tried before one-character ones, so "<=" stays one token
        // rather than "<" then "=".
        if (str.length > 1) {
            val twoChars = "" + str.charAt(0) + str.charAt(1);
            if (specialStr.contains(twoChars)) {
                specialChars = twoChars
            }
        }
        if (specialChars == null) {
            val oneChar = "" + str.charAt(0);
            if (specialStr.contains(oneChar)) {
                specialChars = oneChar;
            }
        }

        return specialChars;
    }

}
