package app.logs

import com.c0x12c.sourceparser.Language

/**
 * Splits a rendered template into its placeholders and the fixed text
 * between them. Placeholders are what the extractor writes or copies into a
 * template: `{}` and `{...}` with no brace inside, printf conversions (`%%` is
 * fixed text), `$name` and `${...}` where the language interpolates with `$`,
 * and Swift's `\(...)`.
 */
object TextAnalyzer {

    class Analysis(val placeholders: Int, val fixedParts: List<FixedPart>)

    class FixedPart(val text: String)

    private const val BRACE_PLACEHOLDER = "\\{[^{}]*\\}"
    private const val PRINTF_PLACEHOLDER =
        "%%|%(?:\\d+\\$)?[-+ #0']*(?:\\d+|\\*)?(?:\\.(?:\\d+|\\*)?)?(?:hh?|ll?|[Ljzt])?[diouxXeEfFgGaAcspqvTwb]"

    // An escaped `\$` is a literal dollar: the extractor keeps it escaped.
    private const val DOLLAR_PLACEHOLDER = "(?<!\\\\)\\$(?:\\{[^{}]*\\}|[A-Za-z_][A-Za-z0-9_]*)"
    private const val SWIFT_PLACEHOLDER = "\\\\\\((?:[^()]|\\([^()]*\\))*\\)"

    private val PLACEHOLDER_PATTERN = Regex("$BRACE_PLACEHOLDER|$PRINTF_PLACEHOLDER")
    private val DOLLAR_PLACEHOLDER_PATTERN = Regex("$DOLLAR_PLACEHOLDER|$BRACE_PLACEHOLDER|$PRINTF_PLACEHOLDER")
    private val SWIFT_PLACEHOLDER_PATTERN = Regex("$SWIFT_PLACEHOLDER|$BRACE_PLACEHOLDER|$PRINTF_PLACEHOLDER")

    fun analyze(
        text: String,
        language: Language,
    ): Analysis {
        val pattern = when {
            language in LogTemplateExtractor.DOLLAR_INTERPOLATION_LANGUAGES -> DOLLAR_PLACEHOLDER_PATTERN
            language == Language.SWIFT -> SWIFT_PLACEHOLDER_PATTERN
            else -> PLACEHOLDER_PATTERN
        }
        var placeholders = 0
        val fixedParts = mutableListOf<FixedPart>()
        var cursor = 0
        for (match in pattern.findAll(text)) {
            // `%%` stays in the fixed text around it.
            if (match.value == "%%") continue
            if (match.range.first > cursor) fixedParts.add(FixedPart(text.substring(cursor, match.range.first)))
            placeholders++
            cursor = match.range.last + 1
        }
        if (cursor < text.length) fixedParts.add(FixedPart(text.substring(cursor)))
        return Analysis(placeholders, fixedParts)
    }

    fun fixedParts(
        text: String,
        language: Language,
    ): List<FixedPart> = analyze(text, language).fixedParts
}
