/*
 * Exercises the extractor end to end: each case parses a snippet with ParsedSource, extracts
 * LogTemplate values, and compares their line, rendered text and function name. Other cases check
 * single-literal rendering through renderLiteral and unquote, TextAnalyzer's per-language
 * placeholder counts, and main's tab-separated output. Expected strings are Kotlin literals, so an
 * escaped dollar in the test source is a plain dollar at run time, and a tripled backslash before
 * a dollar is a backslash followed by a dollar.
 */
package app.logs

import com.c0x12c.logindexer.LogTemplate
import com.c0x12c.sourceparser.Language
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LogTemplateExtractorTest {

    /**
     * Parses and extracts with the same language, as main does, so a failure here can come from
     * either step.
     */
    private fun extract(
        language: Language,
        code: String,
    ): List<LogTemplate> = LogTemplateExtractor.extractTemplates(language, ParsedSource.parse(language, code))

    @Test
    fun `log and print calls join their arguments into one message`() {
        // Expects the method name log rather than the receiver console, with literal and variable
        // arguments joined by single spaces and the variable shown in braces.
        assertEquals(
            listOf(LogTemplate(2, "Loaded {count} items", "log")),
            extract(Language.JAVASCRIPT, "function f() {\n  console.log(\"Loaded\", count, \"items\");\n}\n"),
        )
        assertEquals(
            listOf(LogTemplate(4, "Hello {name} world", "Println")),
            extract(Language.GO, "package main\n\nfunc main() {\n\tfmt.Println(\"Hello\", name, \"world\")\n}\n"),
        )
        assertEquals(
            listOf(LogTemplate(2, "Saved {n} rows to disk", "print")),
            extract(Language.PYTHON, "def f(n):\n    print(\"Saved\", n, \"rows to disk\")\n"),
        )
        // A first literal with a placeholder of its own is a template alone.
        assertEquals(
            listOf(LogTemplate(1, "Got %d rows", "log")),
            extract(Language.JAVASCRIPT, "console.log(\"Got %d rows\", n, \"ok\");\n"),
        )
    }

    /**
     * 'é' is one UTF-16 char but two UTF-8 bytes, and the emoji is two chars but four bytes, so by
     * the logger call the char and byte offsets differ by 3.
     */
    @Test
    fun `string literals are named after the call around them`() {
        // The non-ASCII text before the call checks that byte offsets are UTF-8.
        assertEquals(
            listOf(LogTemplate(3, "User \$id logged in", "info")),
            extract(Language.KOTLIN, "fun f() {\n    val s = 'é' + \"\uD83D\uDE00\"\n    logger.info(\"User \$id logged in\")\n}\n"),
        )
        // The literal sits inside String.format, yet the expected name is warn, taken from the
        // logging call around the formatter.
        assertEquals(
            listOf(LogTemplate(3, "Saved %d rows", "warn")),
            extract(Language.JAVA, "class A {\n    void f() {\n        log.warn(String.format(\"Saved %d rows\", n));\n    }\n}\n"),
        )
        // In a chained builder the expected name is Info, not the Msgf call that holds the
        // literal.
        assertEquals(
            listOf(LogTemplate(4, "Started %s", "Info")),
            extract(Language.GO, "package main\n\nfunc main() {\n\tlog.Info().Msgf(\"Started %s\", name)\n}\n"),
        )
    }

    @Test
    fun `concatenations render their operands in order`() {
        // A non-literal operand is copied as its source text inside braces, so a method call
        // appears as {f.getName()}.
        assertEquals(
            listOf(LogTemplate(3, "Opened {f.getName()} for reading", "info")),
            extract(
                Language.JAVA,
                "class A {\n    void f() {\n        log.info(\"Opened \" + f.getName() + \" for reading\");\n    }\n}\n",
            ),
        )
        // PHP's dot operator joins the operands, and the variable keeps its dollar inside the
        // braces.
        assertEquals(
            listOf(LogTemplate(3, "Opened {\$path} now", "error_log")),
            extract(Language.PHP, "<?php\nfunction f(\$path) {\n    error_log(\"Opened \" . \$path . \" now\");\n}\n"),
        )
        // A literal outside any call or function gets a null function name.
        assertEquals(
            listOf(LogTemplate(1, "Loaded {count} items", null)),
            extract(Language.LUA, "local msg = \"Loaded \" .. count .. \" items\"\n"),
        )
        // Dart's operator is a named node between the operands.
        assertEquals(
            listOf(LogTemplate(1, "Saved {count} rows", null)),
            extract(Language.DART, "final msg = \"Saved \" + count + \" rows\";\n"),
        )
    }

    @Test
    fun `C++ stream chains take the name of their log macro or stream`() {
        // LOG(INFO) is expected to yield the name info and std::cout the name println; std::endl
        // adds nothing to the text.
        assertEquals(
            listOf(
                LogTemplate(2, "Opening file {path}", "info"),
                LogTemplate(3, "Done loading", "println"),
            ),
            extract(
                Language.CPP,
                "void f() {\n    LOG(INFO) << \"Opening file \" << path;\n" +
                    "    std::cout << \"Done loading\" << std::endl;\n}\n",
            ),
        )
    }

    @Test
    fun `literals render with the rules of their language`() {
        // Renders the first literal-like node found, without running the extractor's filtering.
        fun render(
            language: Language,
            code: String,
        ): String {
            val source = ParsedSource.parse(language, code)
            // descendants yields a parent before its children, so for a concatenated_string the
            // whole concatenation is picked, not its first part.
            val literal = source.root().descendants().first {
                it.nodeType() in setOf("string", "string_literal", "raw_string_literal", "concatenated_string")
            }
            return LogTemplateExtractor.renderLiteral(language, source, literal)
        }
        // Escapes are decoded to a real tab and newline, while the $path interpolation stays as
        // text.
        assertEquals("Path:\t\$path\n", render(Language.KOTLIN, "val s = \"Path:\\t\$path\\n\""))
        // An escaped dollar keeps its backslash, matching the lookbehind in TextAnalyzer's dollar
        // pattern.
        assertEquals("cost \\\$5 for \$user", render(Language.KOTLIN, "val s = \"cost \\\$5 for \$user\""))
        assertEquals("no \\n escape", render(Language.KOTLIN, "val s = \"\"\"no \\n escape\"\"\""))
        // The margin is stripped because the literal is expected as trimMargin would return it.
        assertEquals("First\nSecond", render(Language.KOTLIN, "val s = \"\"\"|First\n    |Second\"\"\".trimMargin()"))
        assertEquals("raw \\n stays", render(Language.PYTHON, "s = r\"raw \\n stays\""))
        // Adjacent Python strings join across the comment between them, and the f-string braces
        // stay as they are.
        assertEquals("one two {x}three", render(Language.PYTHON, "s = (\"one \"  # why\n     f\"two {x}\" 'three')"))
        assertEquals("raw \"quoted\" text", render(Language.RUST, "let s = r#\"raw \"quoted\" text\"#;"))
        // A backslash-newline drops the line break and the next line's leading spaces.
        assertEquals("multi line", render(Language.RUST, "let s = \"multi \\\n      line\";"))
        assertEquals("a \"b\" c", render(Language.CPP, "auto s = R\"x(a \"b\" c)x\";"))
        // The "%" literal followed by the PRIu64 macro renders as one {} placeholder.
        assertEquals("Wrote {} bytes", render(Language.CPP, "auto s = \"Wrote \" \"%\" PRIu64 \" bytes\";"))
        assertEquals("tab\there é", LogTemplateExtractor.unquote(Language.JAVA, "\"tab\\there \\u00e9\""))
        assertEquals("hello there", LogTemplateExtractor.unquote(Language.JAVA, "\"\"\"hello\\sthere\"\"\""))
        // JavaScript keeps the backslash before a dollar, whereas the Python case below drops it.
        assertEquals("a \\\$b", LogTemplateExtractor.unquote(Language.JAVASCRIPT, "\"a \\\$b\""))
        assertEquals("a \$b", LogTemplateExtractor.unquote(Language.PYTHON, "\"a \\\$b\""))
    }

    @Test
    fun `strings in imports, annotations and docstrings are skipped`() {
        // The import path "fmt" is a string too, but only the Println argument is expected.
        assertEquals(
            listOf(LogTemplate(6, "Starting the server", "Println")),
            extract(
                Language.GO,
                "package main\n\nimport \"fmt\"\n\nfunc main() {\n\tfmt.Println(\"Starting the server\")\n}\n",
            ),
        )
        assertEquals(
            emptyList(),
            extract(Language.JAVA, "@SuppressWarnings(\"unchecked stuff\")\nclass A {}\n"),
        )
        // A docstring gives no template even though it is an ordinary string literal.
        assertEquals(
            emptyList(),
            extract(Language.PYTHON, "def f():\n    \"\"\"Returns nothing at all.\"\"\"\n    return None\n"),
        )
    }

    @Test
    fun `a template without a word of three letters is dropped`() {
        // The fixed words "id" and "ok" have two letters each, so nothing is reported.
        assertEquals(emptyList(), extract(Language.JAVASCRIPT, "log.info(\"id: \" + id + \" ok\");\n"))
    }

    @Test
    fun `the interpolations of a specific template are not scanned`() {
        // "Loaded" and "done" score 10: the nested literal stays inside.
        assertEquals(
            listOf(LogTemplate(1, "Loaded {} done", "info")),
            extract(Language.KOTLIN, "logger.info(\"Loaded \${names.joinToString(\"with commas\")} done\")\n"),
        )
        // "Got" scores 3: the nested literal is a template of its own, named
        // past the formatting helper around it.
        assertEquals(
            listOf(
                LogTemplate(1, "Got {}", "info"),
                LogTemplate(1, "with commas", "info"),
            ),
            extract(Language.KOTLIN, "logger.info(\"Got \${names.joinToString(\"with commas\")}\")\n"),
        )
    }

    @Test
    fun `markup languages give no templates and languages without a grammar do not parse`() {
        // HTML parses, but markup is not code and yields no templates.
        assertEquals(emptyList(), extract(Language.HTML, "<p>Hello world text</p>\n"))
        // VUE has no grammar, so the requireNotNull in ParsedSource.parse throws
        // IllegalArgumentException.
        val error = assertFailsWith<IllegalArgumentException> { ParsedSource.parse(Language.VUE, "<template/>") }
        assertTrue("VUE" in error.message.orEmpty())
    }

    @Test
    fun `placeholders are counted per language`() {
        // %% is skipped; %-5.2f (flag, width and precision), %1$s (positional), {} and {:?} count,
        // giving 4.
        assertEquals(4, TextAnalyzer.analyze("100%% of %-5.2f and %1\$s, {} {:?}", Language.RUST).placeholders)
        // The backslashed dollar and "$5" do not match, while $user and ${a.b} do, giving 2.
        assertEquals(2, TextAnalyzer.analyze("cost \\\$5 for \$user in \${a.b}", Language.KOTLIN).placeholders)
        // Python is expected to use a pattern without the dollar form, so "$user" stays fixed
        // text.
        assertEquals(0, TextAnalyzer.analyze("cost \$user", Language.PYTHON).placeholders)
        // The Swift pattern allows one level of nested parentheses, so \(name(x)) is a single
        // placeholder.
        assertEquals(
            listOf("Hi ", " there"),
            TextAnalyzer.fixedParts("Hi \\(name(x)) there", Language.SWIFT).map { it.text },
        )
    }

    @Test
    fun `main prints the templates of a file`() {
        // The .py suffix plays no part in choosing the language; the "python" argument selects it.
        val file = File.createTempFile("sample", ".py").apply {
            deleteOnExit()
            writeText("def f(x):\n    print(\"Hello\", name, \"world\")\n    s = \"no function here\"\n")
        }
        val output = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush and UTF-8 make the captured bytes complete and decodable with the same charset
        // below.
        System.setOut(PrintStream(output, true, Charsets.UTF_8))
        try {
            main(arrayOf("python", file.path))
        } finally {
            // Restores the real stdout even if main throws, so later tests print normally.
            System.setOut(stdout)
        }
        // The third line has two adjacent tabs because its literal lies outside any call, so the
        // function is null and prints as empty.
        assertEquals("2\tprint\tHello {name} world\n3\t\tno function here\n", output.toString(Charsets.UTF_8))
    }
}
