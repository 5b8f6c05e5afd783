package app.logs

import org.treesitter.TSNode

/**
 * One node of a [ParsedSource]'s tree. [children] holds the named children
 * only, comments and other extras included: the extractor reads operators
 * from the source between two operands, never as nodes.
 */
class SyntaxNode(private val node: TSNode) {

    private val children by lazy {
        (0 until node.namedChildCount).map { SyntaxNode(node.getNamedChild(it)) }
    }

    fun nodeType(): String = node.type

    fun isNamed(): Boolean = node.isNamed

    fun isExtra(): Boolean = node.isExtra

    /** UTF-8 byte offset of the node's start. */
    fun startByte(): Int = node.startByte

    fun endByte(): Int = node.endByte

    /** 1-based line of the node's start. */
    fun startLine(): Int = node.startPoint.row + 1

    fun parent(): SyntaxNode? = wrap(node.parent)

    /** The parent, its parent, and so on up to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent()) { it.parent() }

    fun children(): List<SyntaxNode> = children

    fun childByFieldName(name: String): SyntaxNode? = wrap(node.getChildByFieldName(name))

    fun firstChildOfType(vararg types: String): SyntaxNode? = children.firstOrNull { it.nodeType() in types }

    /** Named descendants in source order. */
    fun descendants(): Sequence<SyntaxNode> =
        children.asSequence().flatMap { sequenceOf(it) + it.descendants() }

    private fun wrap(other: TSNode?): SyntaxNode? = other?.takeUnless { it.isNull }?.let { SyntaxNode(it) }
}
