package com.c0x12c.logindexer

import app.logs.TextAnalyzer
import com.c0x12c.sourceparser.Language

object TemplateMatcher {

    /**
     * How specific a template is: the letters and digits of its fixed text.
     * A template made mostly of placeholders matches almost any line.
     */
    fun score(
        text: String,
        language: Language,
    ): Int = TextAnalyzer.fixedParts(text, language).sumOf { part -> part.text.count { it.isLetterOrDigit() } }
}
