package app.logs

import com.c0x12c.sourceparser.Language
import org.treesitter.TSParser
import org.treesitter.TSTree

/**
 * A source text parsed with tree-sitter, as UTF-8. The tree is held here so
 * that it lives as long as the nodes read from it.
 */
class ParsedSource private constructor(
    private val bytes: ByteArray,
    private val tree: TSTree,
) {

    fun root(): SyntaxNode = SyntaxNode(tree.rootNode)

    fun bytes(): ByteArray = bytes

    fun text(node: SyntaxNode): String = slice(node.startByte(), node.endByte())

    fun slice(
        startByte: Int,
        endByte: Int,
    ): String = String(bytes, startByte, endByte - startByte, Charsets.UTF_8)

    companion object {

        fun parse(
            language: Language,
            text: String,
        ): ParsedSource {
            val grammar = requireNotNull(language.grammar) { "No tree-sitter grammar for $language" }
            val parser = TSParser()
            parser.setLanguage(grammar())
            return ParsedSource(text.toByteArray(Charsets.UTF_8), parser.parseString(null, text))
        }
    }
}
