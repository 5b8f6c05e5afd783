package app.logs

import com.c0x12c.logindexer.LogTemplate
import com.c0x12c.logindexer.TemplateMatcher
import com.c0x12c.sourceparser.Language

/**
 * Extracts log message templates from parsed source files.
 *
 * Two shapes are recognized:
 *
 * 1. A call to a logging or print function whose first argument is a string
 *    literal and which has at least one more string literal argument:
 *    `log`, `info`, `warn`, `error` and `debug` in JavaScript and TypeScript,
 *    `print` and `println` in Go, and `print` in Python.
 *
 * 2. A string literal, or a string-building expression joined with `+`, `.`
 *    or `..`. For C++ a chain of `<<` expressions is flattened the same way;
 *    a leading log macro or `std::cout` names the template and a trailing
 *    `std::endl` is dropped.
 *
 * Templates whose fixed text has no word of three or more letters are dropped.
 */
object LogTemplateExtractor {

    private val STRING_NODE_TYPES = setOf(
        "string_literal", "string", "template_string",
        "interpreted_string_literal", "raw_string_literal",
        "line_string_literal", "multi_line_string_literal",
        "verbatim_string_literal",
        "interpolated_string_expression",
        "interpolated_verbatim_string_text",
        "encapsed_string", "interpolated_string", "raw_string",
        "concatenated_string",
    )

    private val INTERPOLATION_NODE_TYPES = setOf(
        "interpolated_expression", "interpolated_identifier",
        "template_substitution", "interpolation",
        "string_interpolation", "interpolated_string_interpolation",
        "string_template_expression", "template_expression",
    )

    private val ANNOTATION_NODE_TYPES = setOf(
        "annotation", "marker_annotation", "single_annotation",
        "multi_annotation", "file_annotation", "decorator",
        "attribute_item", "inner_attribute_item", "attribute", "attribute_list",
    )

    private val BINARY_NODE_TYPES = setOf(
        "binary_expression", "additive_expression", "binary_operator", "binary",
    )

    private val CONCAT_OPERATORS = setOf("+", ".", "..")

    private val BLOCK_NODE_TYPES = setOf(
        "statements", "block", "program", "source_file", "module",
        "statement_block", "compound_statement", "class_body",
        "function_body", "control_structure_body", "lambda_literal",
        "statement_list", "translation_unit", "body_statement",
        "declaration_list", "switch_block_statement_group",
        "switch_case", "switch_body", "when_entry",
        "enum_class_body", "chunk", "do_block", "then", "else",
    )

    private val FUNCTION_NODE_TYPES = setOf(
        "arrow_function", "function_expression", "lambda",
        "lambda_expression", "anonymous_function", "func_literal",
        "closure_expression",
    )

    internal val DOLLAR_INTERPOLATION_LANGUAGES = setOf(
        Language.KOTLIN, Language.JAVASCRIPT, Language.TYPESCRIPT,
        Language.TSX, Language.HTML, Language.VUE, Language.SVELTE,
        Language.PHP, Language.SCALA, Language.DART, Language.BASH,
        Language.GROOVY,
    )

    private val FORMAT_METHOD_NAMES = setOf(
        "format", "formatted", "sprintf", "trimindent", "trimmargin",
        "replace", "jointostring", "tostring", "lowercase", "uppercase",
    )

    private val MESSAGE_FUNCTION_NAMES = setOf("log", "msg", "msgf")

    private val JAVASCRIPT_LOG_METHOD_NAMES = setOf(
        "log", "info", "warn", "error", "debug",
    )

    private val GO_PRINT_FUNCTIONS = setOf("print", "println")

    private val PYTHON_PRINT_FUNCTIONS = setOf("print")

    // C++ stream targets and logging macros; the macro's first argument
    // (the level) is captured.
    private val COUT_PATTERN = Regex("^(?:std::)?(?:cout|cerr|clog|wcout|wcerr|wclog)$")
    private val LOG_MACRO_PATTERN =
        Regex("^(?:D|P|RAW_)?(?:LOG|VLOG|CHECK)(?:_IF)?\\s*\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\b")

    private val FORMAT_SPEC_PATTERN = Regex("%(?:\\d+\\$)?[-+ #0']*(?:\\d+|\\*)?(?:\\.(?:\\d+|\\*)?)?$")
    private val STRING_PREFIX_PATTERN = Regex("^[rRbBcCuUlLfF$@]*#*$")
    private val SIMPLE_IDENTIFIER_PATTERN = Regex("^[A-Za-z_][A-Za-z0-9_]*$")
    private val LOG_CALL_PATTERN = Regex(
        "(?:^|\\.|::)(at(?:Trace|Debug|Info|Warn|Error)|Trace|Debug|Info|Warn|Warning|Error|Fatal|Panic)\\s*\\(",
    )
    private val WORD_PATTERN = Regex("\\p{L}{3,}")
    private val IDENTIFIER_PATTERN = Regex("[A-Za-z_][A-Za-z0-9_]*")
    private val WHITESPACE_PATTERN = Regex("\\s+")

    // Nodes at which the search for an enclosing call name stops.
    private val CALLER_BOUNDARY_NODE_TYPES = setOf(
        "block", "program", "source_file", "module", "statement_block",
        "compound_statement", "class_body", "function_body", "statement_list",
        "translation_unit", "declaration_list", "expression_statement",
    )

    private class Match(val template: LogTemplate?, val args: List<SyntaxNode>)

    fun extractTemplates(
        language: Language,
        source: ParsedSource,
    ): List<LogTemplate> {
        if (!language.code) return emptyList()

        val results = mutableListOf<LogTemplate>()
        // Depth-first walk with an explicit stack; children are pushed in
        // reverse so they are visited in source order.
        val stack = ArrayDeque<SyntaxNode>().also { it.addLast(source.root()) }

        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.isExtra() || node.nodeType() in ANNOTATION_NODE_TYPES) continue

            val match = matchLogCall(language, source, node)
            if (match != null) {
                match.template?.let { results.add(it) }
                for (arg in match.args.asReversed()) stack.addLast(arg)
                continue
            }

            var operands: List<SyntaxNode>? = null
            if (node.nodeType() in STRING_NODE_TYPES) {
                operands = listOf(node)
            } else if (isBinaryConcat(language, source, node)) {
                val parts = flattenOperands(language, source, node)
                if (parts.any { it.nodeType() in STRING_NODE_TYPES }) operands = parts
            }

            if (operands != null) {
                val template = buildTemplate(language, source, node, operands)
                if (template != null) results.add(template)

                if (node.nodeType() in STRING_NODE_TYPES) {
                    // The interpolations of a string whose template scores 10
                    // or more are not scanned.
                    if (template != null && TemplateMatcher.score(template.text, language) >= 10) continue
                    // The interpolations can contain templates of their own.
                    for (child in interpolationsOf(node).asReversed()) stack.addLast(child)
                } else {
                    // Push only the non-literal operands: `"len=" + a.size()`
                    // may hold a template inside the call.
                    for (part in operands.filter { it.nodeType() !in STRING_NODE_TYPES }.asReversed()) {
                        stack.addLast(part)
                    }
                }
                continue
            }

            for (i in node.children().indices.reversed()) {
                stack.addLast(node.children()[i])
            }
        }
        return results
    }

    private fun matchLogCall(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
    ): Match? {
        val methodNames = when (language) {
            Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX ->
                JAVASCRIPT_LOG_METHOD_NAMES
            Language.GO -> GO_PRINT_FUNCTIONS
            Language.PYTHON -> PYTHON_PRINT_FUNCTIONS
            else -> return null
        }
        if (node.nodeType() !in language.calls) return null

        val argsNode = node.childByFieldName("arguments") ?: node.firstChildOfType("arguments", "argument_list")
            ?: return null
        val args = argsNode.children().filter { c ->
            c.isNamed() && !c.isExtra() && c.nodeType() != "keyword_argument"
        }
        if (args.size < 2) return null

        val callName = extractCallName(source, node, args.first()) ?: return null
        if (callName.lowercase() !in methodNames) return null
        val first = args.first()
        if (first.nodeType() !in STRING_NODE_TYPES) return null
        // At least two string literal arguments are required.
        val stringArgCount = args.count { it.nodeType() in STRING_NODE_TYPES }
        if (stringArgCount < 2) return null
        // The arguments are joined into one message only when the first
        // literal has no placeholders of its own.
        val headLiteral = renderLiteral(language, source, first)
        if (TextAnalyzer.analyze(headLiteral, language).placeholders > 0) {
            return null
        }
        val text = args.joinToString(" ") { renderArgument(language, source, it) }.take(2000)
        val textOK = TextAnalyzer.fixedParts(text, language).any { WORD_PATTERN.containsMatchIn(it.text) }

        val template = if (textOK) {
            LogTemplate(lineOfStatement(language, node), text, callName)
        } else {
            null
        }
        return Match(template, args.filter { it.nodeType() !in STRING_NODE_TYPES })
    }

    private fun buildTemplate(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
        operands: List<SyntaxNode>,
    ): LogTemplate? {
        // Strings inside imports, package clauses and annotations are not
        // log messages.
        if (node.ancestors().any {
                it.nodeType().contains("import") || it.nodeType() == "package_clause" ||
                    it.nodeType() in ANNOTATION_NODE_TYPES
            }
        ) {
            return null
        }

        // A string literal that is the whole expression statement is skipped.
        val parent = node.parent()
        if (node.nodeType() in STRING_NODE_TYPES &&
            parent != null && parent.nodeType() == "expression_statement" && parent.children().size == 1
        ) {
            return null
        }
        // So is a Python string literal directly under a block or module.
        if (node.nodeType() in STRING_NODE_TYPES && language == Language.PYTHON &&
            (parent?.nodeType() == "block" || parent?.nodeType() == "module")
        ) {
            return null
        }

        // C++ stream chain: `LOG(INFO) << "start: " << path`. A leading log
        // macro or std::cout names the template and is dropped, as is a
        // trailing `<< std::endl`.
        var wrapFunction: String? = null
        var parts = operands
        if (language == Language.CPP && operands.size > 1 && isStreamOperator(source, node)) {
            val leftText = source.text(operands.first()).trim()
            val macroMatch = LOG_MACRO_PATTERN.find(leftText)
            when {
                macroMatch != null -> {
                    wrapFunction = macroMatch.groupValues[1].lowercase()
                    parts = parts.drop(1)
                }

                COUT_PATTERN.matches(leftText) -> {
                    wrapFunction = "println"
                    parts = parts.drop(1)
                }
            }
            if (parts.size > 1 &&
                source.text(parts.last()).trim().removePrefix("std::") == "endl"
            ) {
                parts = parts.dropLast(1)
            }
        }

        val text = parts.joinToString("") { renderPart(language, source, it) }.take(2000)
        // Require a real word in the fixed text.
        if (!TextAnalyzer.fixedParts(text, language).any { WORD_PATTERN.containsMatchIn(it.text) }) {
            return null
        }
        val line = lineOfStatement(language, node)
        return LogTemplate(line, text, wrapFunction ?: findCallerName(language, source, node))
    }

    /**
     * Line of the statement containing [node]: climbs until a statement-like
     * node, stopping below a block, function or type. When that statement
     * starts more than five lines before the node, the node's own line is
     * used.
     */
    private fun lineOfStatement(
        language: Language,
        node: SyntaxNode,
    ): Int {
        var climbed = node
        while (!isStatementKind(climbed.nodeType())) {
            val parent = climbed.parent() ?: break
            if (parent.nodeType() in BLOCK_NODE_TYPES || parent.nodeType() in FUNCTION_NODE_TYPES ||
                parent.nodeType() in language.functions || parent.nodeType() in language.types
            ) {
                break
            }
            climbed = parent
        }
        val startLine = climbed.startLine()
        return if (node.startLine() - startLine > 5) node.startLine() else startLine
    }

    /**
     * Name of the nearest enclosing call (within 12 levels) that starts
     * before [node] and is not a formatting helper; the first formatting
     * helper found is the fallback. The search stops at a statement, block,
     * function, type or lambda boundary.
     */
    private fun findCallerName(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
    ): String? {
        var climbed = node.parent()
        var depth = 0
        var fallback: String? = null
        while (climbed != null && depth < 12) {
            if (climbed.nodeType() in CALLER_BOUNDARY_NODE_TYPES || climbed.nodeType() in language.functions ||
                climbed.nodeType() in language.types || climbed.nodeType() in FUNCTION_NODE_TYPES
            ) {
                break
            }
            if ((
                    climbed.nodeType() in language.calls || climbed.nodeType().endsWith("call") ||
                        climbed.nodeType().endsWith("invocation") ||
                        climbed.nodeType().endsWith("call_expression")
                ) && node.startByte() > climbed.startByte()
            ) {
                val name = extractCallName(source, climbed, node)
                if (name != null) {
                    if (name.lowercase() !in FORMAT_METHOD_NAMES) return name
                    if (fallback == null) fallback = name
                }
            }
            climbed = climbed.parent()
            depth++
        }
        return fallback
    }

    private fun extractCallName(
        source: ParsedSource,
        call: SyntaxNode,
        arg: SyntaxNode,
    ): String? {
        // Source text between the call start and the argument start.
        val prefix = String(
            source.bytes(),
            call.startByte(),
            (arg.startByte() - call.startByte()).coerceAtLeast(0),
            Charsets.UTF_8,
        )
        var name = resolveCalleeName(source, call, arg)
        if (name == null) name = nameFromText(prefix)
        if (name != null && name.lowercase() in MESSAGE_FUNCTION_NAMES) {
            // Generic message helpers take the name of the last log-level
            // call in the prefix.
            LOG_CALL_PATTERN.findAll(prefix).lastOrNull()?.let { return it.groupValues[1] }
        }
        return name
    }

    /**
     * Structural callee name: the function, name, method, macro or type
     * field of the call node, else its first named child that ends before
     * the argument, reduced to its last identifier.
     */
    private fun resolveCalleeName(
        source: ParsedSource,
        call: SyntaxNode,
        arg: SyntaxNode,
    ): String? {
        val calleeNode = call.childByFieldName("function") ?: call.childByFieldName("name")
            ?: call.childByFieldName("method")
            ?: call.childByFieldName("macro") ?: call.childByFieldName("type")
            ?: call.children().firstOrNull { it.isNamed() && !it.isExtra() && it.endByte() <= arg.startByte() }
            ?: return null
        if (calleeNode.endByte() > arg.startByte()) return null
        return source.text(calleeNode).trim()
            .removePrefix("new ").trim()
            .substringAfterLast('.').substringAfterLast("::").substringAfterLast("->")
            .substringBefore('<').substringBefore('(')
            .substringBefore('{').substringBefore('!').trim()
            .removeSuffix("?")
            .takeIf { it.isNotEmpty() && it.length <= 100 && IDENTIFIER_PATTERN.matches(it) }
    }

    /**
     * Callee name taken from the text before the argument: the text up to
     * its last `(` or `{`, reduced to its last identifier.
     */
    private fun nameFromText(prefix: String): String? {
        val trimmed = prefix.trimEnd()
        val cut = maxOf(trimmed.lastIndexOf('('), trimmed.lastIndexOf('{'))
        return (if (cut > 0) trimmed.substring(0, cut) else trimmed)
            .substringBefore('!').trim()
            .substringAfterLast('.').substringAfterLast("::").substringAfterLast("->")
            .substringBefore('<').removePrefix("new ").trim()
            .removeSuffix("?")
            .takeIf { it.isNotEmpty() && it.length <= 100 && IDENTIFIER_PATTERN.matches(it) }
    }

    private fun isBinaryConcat(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
    ): Boolean {
        if (node.nodeType() !in BINARY_NODE_TYPES) return false
        val operator = operatorText(source, node) ?: return false
        if (operator in CONCAT_OPERATORS) return true
        // C++ streams build messages with <<.
        return language == Language.CPP && operator == "<<"
    }

    private fun isStreamOperator(
        source: ParsedSource,
        node: SyntaxNode,
    ): Boolean {
        return node.nodeType() in BINARY_NODE_TYPES && operatorText(source, node) == "<<"
    }

    private fun operatorText(
        source: ParsedSource,
        node: SyntaxNode,
    ): String? {
        // Dart names its operator node; it is read from the source text below.
        val operands = node.children().filter { !it.isExtra() && it.nodeType() != "additive_operator" }
        if (operands.size != 2) return null
        val between = node.children().filter {
            it.isExtra() && it.startByte() >= operands[0].endByte() && it.endByte() <= operands[1].startByte()
        }
        val text = if (between.isEmpty()) {
            source.slice(operands[0].endByte(), operands[1].startByte())
        } else {
            buildString {
                var cursor = operands[0].endByte()
                for (op in between) {
                    if (op.startByte() > cursor) append(source.slice(cursor, op.startByte()))
                    cursor = maxOf(cursor, op.endByte())
                }
                if (operands[1].startByte() > cursor) {
                    append(source.slice(cursor, operands[1].startByte()))
                }
            }
        }
        return text.trim()
    }

    private fun flattenOperands(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
    ): List<SyntaxNode> {
        if (!isBinaryConcat(language, source, node)) return listOf(node)
        return node.children().filter { !it.isExtra() && it.nodeType() != "additive_operator" }
            .flatMap { flattenOperands(language, source, it) }
    }

    /**
     * Render an interpolated string literal. The literal text between the
     * interpolations is unescaped unless the literal is raw; each
     * interpolation is copied together with its `$`, `${...}` or `#{...}`
     * delimiters, or replaced by "{}" when [isComplexSegment] holds.
     * Interpolations outside the literal's content are skipped.
     */
    private fun renderInterpolated(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
        parts: List<SyntaxNode>,
    ): String {
        val whole = source.text(node)
        val span = findLiteralBounds(language, whole)
            ?: return unquote(language, whole)
        val baseByte = node.startByte()
        val contentStart = baseByte + whole.substring(0, span.start).toByteArray().size
        val contentEnd = baseByte + whole.substring(0, span.end).toByteArray().size

        val result = StringBuilder(whole.length)
        var cursor = contentStart
        for (part in parts) {
            if (part.startByte() < cursor || part.endByte() > contentEnd) continue
            // Widen a segment that does not start with its sigil over a
            // `${`/`#{ ... }` or `$` right outside it.
            var start = part.startByte()
            var end = part.endByte()
            val segment = source.text(part)
            if (!segment.startsWith("$") && !segment.startsWith("{") &&
                !segment.startsWith("#") && !segment.startsWith("\\")
            ) {
                if (start - 2 >= cursor &&
                    source.slice(start - 2, start) in setOf("\${", "#{") &&
                    end + 1 <= contentEnd && source.slice(end, end + 1) == "}"
                ) {
                    start -= 2
                    end += 1
                } else if (start - 1 >= cursor && source.slice(start - 1, start) == "$") {
                    start -= 1
                }
            }
            if (start > cursor) {
                val literal = source.slice(cursor, start)
                result.append(
                    if (span.raw) literal else unescape(language, literal, tripleQuoted = span.tripleQuoted),
                )
            }
            val segmentText = source.slice(start, end)
            result.append(if (isComplexSegment(segmentText)) "{}" else segmentText)
            cursor = end
        }
        if (cursor < contentEnd) {
            val literal = source.slice(cursor, contentEnd)
            result.append(
                if (span.raw) literal else unescape(language, literal, tripleQuoted = span.tripleQuoted),
            )
        }
        return result.toString()
    }

    /**
     * True for an interpolated segment that is replaced by "{}": one that is
     * multi-line, longer than 80 characters, contains a quote, starts with
     * `\#`, or holds more than one `{`.
     */
    private fun isComplexSegment(segment: String): Boolean {
        if (segment.contains('\n') || segment.length > 80 ||
            segment.contains('"') || segment.contains('\'') ||
            segment.startsWith("\\#")
        ) {
            return true
        }
        return segment.indexOf('{').let { it >= 0 && segment.indexOf('{', it + 1) >= 0 }
    }

    /** Kotlin `.trimMargin()` reshapes the literal; strip the margin per line. */
    private fun applyTrimMargin(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
        text: String,
    ): String {
        if (language != Language.KOTLIN) return text
        val nav = node.parent() ?: return text
        if (nav.nodeType() != "navigation_expression" || nav.startByte() != node.startByte()) return text
        val call = nav.parent() ?: return text
        if (call.nodeType() != "call_expression" || call.startByte() != node.startByte()) return text
        val suffix = source.text(call).substring(source.text(node).length.coerceAtMost(source.text(call).length))
        if (!suffix.trimStart().startsWith(".trimMargin(")) return text
        val argText = call.firstChildOfType("call_suffix")?.descendants()
            ?.firstOrNull { it.nodeType() in STRING_NODE_TYPES }
            ?.let { unquote(language, source.text(it)) }
        val marginPrefix = argText ?: "|"
        if (marginPrefix.isEmpty()) return text
        return text.lines().joinToString("\n") { line ->
            val stripped = line.trimStart(' ', '\t')
            if (stripped.startsWith(marginPrefix)) stripped.substring(marginPrefix.length) else line
        }
    }

    fun renderLiteral(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
    ): String {
        // Adjacent string literal pieces concatenate implicitly. Each
        // non-literal piece becomes "{}", replacing a format specifier that
        // directly precedes it.
        if (node.nodeType() == "concatenated_string") {
            return buildString {
                for (piece in node.children()) {
                    if (piece.isExtra()) continue
                    if (piece.nodeType() in STRING_NODE_TYPES) {
                        append(renderLiteral(language, source, piece))
                    } else {
                        FORMAT_SPEC_PATTERN.find(this)?.let { setLength(it.range.first) }
                        append("{}")
                    }
                }
            }
        }
        val interpolated = interpolationsOf(node)
        val rendered = if (interpolated.isNotEmpty()) {
            renderInterpolated(language, source, node, interpolated)
        } else {
            unquote(language, source.text(node))
        }
        return applyTrimMargin(language, source, node, rendered)
    }

    private fun interpolationsOf(node: SyntaxNode): List<SyntaxNode> {
        val result = mutableListOf<SyntaxNode>()
        for (child in node.children()) {
            when (child.nodeType()) {
                in INTERPOLATION_NODE_TYPES -> result.add(child)
                "string_content", "line_string_content", "multi_line_string_content" -> {
                    for (grand in child.children()) {
                        if (grand.nodeType() in INTERPOLATION_NODE_TYPES) result.add(grand)
                    }
                }
            }
        }
        return result
    }

    /**
     * Character range of the content between the delimiters of a string
     * literal, with prefix (r/b/f/$/...), raw hashes (r#"..."#), and
     * triple/backtick delimiters stripped.
     */
    private class LiteralBounds(
        val start: Int,
        val end: Int,
        val raw: Boolean,
        val tripleQuoted: Boolean,
    )

    private fun findLiteralBounds(
        language: Language,
        source: String,
    ): LiteralBounds? {
        // C++ raw string literals: an optional u8/L/u/U prefix, then R"delim(...)delim".
        if (language == Language.CPP) {
            val rawStart = source.indexOf("R\"")
            if (rawStart in 0..2 && source.substring(0, rawStart).all { it in "u8LU" }) {
                val openParen = source.indexOf('(', rawStart + 2)
                if (openParen > 0) {
                    val delimiter = source.substring(rawStart + 2, openParen)
                    val closing = ")$delimiter\""
                    if (source.endsWith(closing) && source.length - closing.length >= openParen + 1) {
                        return LiteralBounds(openParen + 1, source.length - closing.length, raw = true, tripleQuoted = false)
                    }
                }
            }
        }
        val quoteStart = source.indexOfFirst { it == '"' || it == '\'' || it == '`' }
        if (quoteStart < 0) return null
        val prefix = source.substring(0, quoteStart)
        // Scala string interpolators (s"...", raw"...") put an identifier before the quote.
        val interpolatorPrefix = language == Language.SCALA && prefix.matches(SIMPLE_IDENTIFIER_PATTERN)
        if (!prefix.matches(STRING_PREFIX_PATTERN) && !interpolatorPrefix) return null
        val delimiterCharacter = source[quoteStart]
        val tripleQuoted = source.length >= quoteStart + 6 &&
            source.startsWith(delimiterCharacter.toString().repeat(3), quoteStart)
        val quoteLength = if (tripleQuoted) 3 else 1
        val rawHashes = prefix.count { it == '#' }
        val closingLength = quoteLength + rawHashes
        val closing = delimiterCharacter.toString().repeat(quoteLength) + "#".repeat(rawHashes)
        val contentEnd = if (
            source.length - closingLength >= quoteStart + quoteLength &&
            source.endsWith(closing)
        ) {
            source.length - closingLength
        } else {
            source.length
        }
        val rawPrefix = if (interpolatorPrefix) {
            prefix == "raw"
        } else {
            prefix.any { it == 'r' || it == 'R' || it == '@' }
        }
        // Raw hashes, Go backtick strings, and Kotlin/Scala triple-quoted
        // strings also keep escape-looking sequences literally.
        val raw = rawPrefix || rawHashes > 0 ||
            (delimiterCharacter == '`' && language == Language.GO) ||
            (tripleQuoted && (language == Language.KOTLIN || language == Language.SCALA))
        return LiteralBounds(quoteStart + quoteLength, contentEnd, raw, tripleQuoted)
    }

    /**
     * Strip the string delimiters and, for non-raw literals, unescape the
     * content. Raw literals (r"...", @"...", r#"..."#) keep backslashes.
     */
    fun unquote(
        language: Language,
        source: String,
    ): String {
        val span = findLiteralBounds(language, source) ?: return source
        val content = source.substring(span.start, span.end)
        return if (span.raw) content else unescape(language, content, tripleQuoted = span.tripleQuoted)
    }

    /**
     * Process the common escape sequences. `\$` stays escaped in languages
     * with `$` interpolation; `\s` becomes a space only in Java
     * triple-quoted literals.
     */
    private fun unescape(
        language: Language,
        content: String,
        tripleQuoted: Boolean,
    ): String {
        if (!content.contains('\\')) return content
        val keepDollar = language in DOLLAR_INTERPOLATION_LANGUAGES
        val result = StringBuilder(content.length)
        var i = 0
        while (i < content.length) {
            val c = content[i]
            if (c != '\\' || i + 1 >= content.length) {
                result.append(c)
                i++
                continue
            }
            val next = content[i + 1]
            when (next) {
                '"', '\'', '\\', '`' -> result.append(next)
                '$' -> if (keepDollar) result.append(c).append(next) else result.append(next)
                'n' -> result.append('\n')
                'r' -> result.append('\r')
                't' -> result.append('\t')
                's' -> if (tripleQuoted && language == Language.JAVA) result.append(' ') else result.append(c).append(next)
                '\n', '\r' -> {
                    // Line continuation: the line break is consumed, except in PHP.
                    val lineBreakLength = if (next == '\n') 2 else {
                        when {
                            i + 2 < content.length && content[i + 2] == '\n' -> 3
                            else -> -1
                        }
                    }
                    if (lineBreakLength >= 0 && language != Language.PHP) {
                        // Lua keeps the newline as a character;
                        // Rust and Swift continuations also swallow indentation.
                        if (language == Language.LUA) result.append('\n')
                        var skip = lineBreakLength
                        if (language == Language.RUST || language == Language.SWIFT) {
                            while (i + skip < content.length &&
                                (content[i + skip] == ' ' || content[i + skip] == '\t')
                            ) {
                                skip++
                            }
                        }
                        i += skip
                        continue
                    }
                    result.append(c).append(next)
                }
                'u' -> {
                    val hex = content.substring(i + 2, minOf(content.length, i + 6))
                    if (hex.length == 4 && hex.all { it.isLetterOrDigit() } && hex.toIntOrNull(16) != null) {
                        result.append(hex.toInt(16).toChar())
                        i += 6
                        continue
                    }
                    result.append(c).append(next)
                }
                else -> result.append(c).append(next)
            }
            i += 2
        }
        return result.toString()
    }

    private fun isStatementKind(nodeType: String): Boolean {
        return nodeType.endsWith("_statement") || nodeType.endsWith("_declaration") ||
            nodeType == "assignment" || nodeType == "short_var_declaration"
    }

    private fun renderArgument(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
    ): String {
        return if (node.nodeType() in STRING_NODE_TYPES) {
            renderLiteral(language, source, node)
        } else {
            normalizeExpression(source.text(node))
        }
    }

    // Sub-expression literals ("len: " in "len: " + a.size()) render the
    // same way as arguments.
    private fun renderPart(
        language: Language,
        source: ParsedSource,
        node: SyntaxNode,
    ): String {
        return if (node.nodeType() in STRING_NODE_TYPES) {
            renderLiteral(language, source, node)
        } else {
            normalizeExpression(source.text(node))
        }
    }

    // A non-literal expression becomes a `{expr}` placeholder with its
    // whitespace collapsed, or `{}` when it is long or contains braces.
    private fun normalizeExpression(text: String): String {
        val collapsed = text.replace(WHITESPACE_PATTERN, " ").trim()
        return if (collapsed.length <= 40 && '{' !in collapsed && '}' !in collapsed) "{$collapsed}" else "{}"
    }
}
