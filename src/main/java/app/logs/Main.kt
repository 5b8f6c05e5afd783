/*
 * Takes a language name and a file path, parses the file's text with that language's grammar, and
 * prints each extracted log template as line, function and text separated by tabs, leaving the
 * function column empty when it is null.
 */
package app.logs

import com.c0x12c.sourceparser.Language
import java.io.File
import kotlin.system.exitProcess

/**
 * Prints the log templates of one file, a line each:
 * `line<TAB>function<TAB>text`.
 */
fun main(args: Array<String>) {
    // A missing first argument matches no entry and leads to the usage message.
    val language = Language.entries.firstOrNull { it.name.equals(args.getOrNull(0), ignoreCase = true) }
    if (language == null || args.size < 2) {
        System.err.println("usage: LANGUAGE FILE (LANGUAGE is one of ${Language.entries.joinToString(" ")})")
        exitProcess(2)
    }
    val source = ParsedSource.parse(language, File(args[1]).readText())
    for (template in LogTemplateExtractor.extractTemplates(language, source)) {
        println("${template.line}\t${template.function.orEmpty()}\t${template.text}")
    }
}
