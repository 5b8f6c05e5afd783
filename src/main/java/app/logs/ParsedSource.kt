package app.logs

import com.c0x12c.sourceparser.Language
import org.treesitter.TSInputEncoding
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
            val bytes = text.toByteArray(Charsets.UTF_8)
            // The reader hands tree-sitter the bytes from the offset it asks for.
            val buffer = ByteArray(maxOf(bytes.size, 1))
            val tree = parser.parse(buffer, null, { chunk, offset, _ ->
                val count = (bytes.size - offset).coerceIn(0, chunk.size)
                bytes.copyInto(chunk, 0, offset, offset + count)
                count
            }, TSInputEncoding.TSInputEncodingUTF8)
            return ParsedSource(bytes, tree)
        }
    }
}
