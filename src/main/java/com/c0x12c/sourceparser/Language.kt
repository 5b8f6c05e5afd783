/*
 * Maps each supported language to an optional tree-sitter grammar factory and to the grammar's
 * node-type names for calls, function definitions and type definitions. ParsedSource.parse runs
 * the factory on every parse and throws IllegalArgumentException naming the entry when the factory
 * is null, so GROOVY and VUE cannot be parsed. Entries that leave a set out get an empty one: DART
 * has no call types, BASH and LUA no type definitions, and the three markup entries none at all.
 * Main matches its first argument against entry names ignoring case, and its usage text lists the
 * entries in declaration order.
 */
package com.c0x12c.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterDart
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterHtml
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterLua
import org.treesitter.TreeSitterPhp
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterScala
import org.treesitter.TreeSitterSvelte
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

// The JavaScript grammars share their node types; TypeScript adds its own
// type definitions.
private val JAVASCRIPT_CALLS = setOf("call_expression", "new_expression")
/**
 * JAVASCRIPT, TYPESCRIPT and TSX share this set, so an edit here changes function detection for
 * all three.
 */
private val JAVASCRIPT_FUNCTIONS = setOf("function_declaration", "generator_function_declaration", "method_definition")
/**
 * TYPESCRIPT and TSX pass this set positionally as their types argument, while JAVASCRIPT declares
 * its own set holding only class_declaration.
 */
private val TYPESCRIPT_TYPES = setOf(
    "class_declaration", "abstract_class_declaration", "interface_declaration",
    "enum_declaration", "type_alias_declaration",
)

/**
 * A source language: the tree-sitter [grammar] that parses it (none for Vue
 * and Groovy), and the node types of that grammar for a call ([calls]), a
 * function or method definition ([functions]) and a type definition
 * ([types]). Markup languages are not [code].
 */
enum class Language(
    val grammar: (() -> TSLanguage)?,
    val calls: Set<String> = emptySet(),
    val functions: Set<String> = emptySet(),
    val types: Set<String> = emptySet(),
    val code: Boolean = true,
) {
    // Entry names are what users type on the command line and what a failed parse reports, so
    // renaming an entry changes both. Grammars are stored as constructor references, so no grammar
    // object is built until ParsedSource.parse calls the factory. The code flag defaults to true
    // and only HTML, VUE and SVELTE set it to false. TextAnalyzer selects its Swift pattern by
    // comparing against SWIFT.
    KOTLIN(
        ::TreeSitterKotlin,
        calls = setOf("call_expression"),
        functions = setOf("function_declaration", "secondary_constructor"),
        types = setOf("class_declaration", "object_declaration"),
    ),
    JAVA(
        ::TreeSitterJava,
        calls = setOf("method_invocation", "object_creation_expression"),
        functions = setOf("method_declaration", "constructor_declaration"),
        types = setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration"),
    ),
    SCALA(
        ::TreeSitterScala,
        calls = setOf("call_expression", "instance_expression"),
        functions = setOf("function_definition"),
        types = setOf("class_definition", "object_definition", "trait_definition"),
    ),
    GROOVY(null),
    JAVASCRIPT(
        ::TreeSitterJavascript,
        calls = JAVASCRIPT_CALLS,
        functions = JAVASCRIPT_FUNCTIONS,
        types = setOf("class_declaration"),
    ),
    TYPESCRIPT(::TreeSitterTypescript, JAVASCRIPT_CALLS, JAVASCRIPT_FUNCTIONS, TYPESCRIPT_TYPES),
    TSX(::TreeSitterTsx, JAVASCRIPT_CALLS, JAVASCRIPT_FUNCTIONS, TYPESCRIPT_TYPES),
    HTML(::TreeSitterHtml, code = false),
    VUE(null, code = false),
    SVELTE(::TreeSitterSvelte, code = false),
    PHP(
        ::TreeSitterPhp,
        calls = setOf(
            "function_call_expression", "member_call_expression",
            "scoped_call_expression", "object_creation_expression",
        ),
        functions = setOf("function_definition", "method_declaration"),
        types = setOf("class_declaration", "interface_declaration", "trait_declaration", "enum_declaration"),
    ),
    // Dart's grammar has no call node: a call is a name followed by a
    // selector holding the arguments.
    DART(
        ::TreeSitterDart,
        functions = setOf("function_signature", "method_signature", "constructor_signature"),
        types = setOf("class_definition", "mixin_declaration", "enum_declaration", "extension_declaration"),
    ),
    BASH(
        ::TreeSitterBash,
        calls = setOf("command"),
        functions = setOf("function_definition"),
    ),
    GO(
        ::TreeSitterGo,
        calls = setOf("call_expression"),
        functions = setOf("function_declaration", "method_declaration"),
        types = setOf("type_declaration"),
    ),
    PYTHON(
        ::TreeSitterPython,
        calls = setOf("call"),
        functions = setOf("function_definition"),
        types = setOf("class_definition"),
    ),
    CPP(
        ::TreeSitterCpp,
        calls = setOf("call_expression", "new_expression"),
        functions = setOf("function_definition"),
        types = setOf("class_specifier", "struct_specifier", "union_specifier", "enum_specifier"),
    ),
    LUA(
        ::TreeSitterLua,
        calls = setOf("call"),
        functions = setOf("function_definition_statement", "local_function_definition_statement", "function_definition"),
    ),
    RUST(
        ::TreeSitterRust,
        calls = setOf("call_expression", "macro_invocation"),
        functions = setOf("function_item"),
        types = setOf("struct_item", "enum_item", "union_item", "trait_item", "impl_item"),
    ),
    SWIFT(
        ::TreeSitterSwift,
        calls = setOf("call_expression"),
        functions = setOf("function_declaration", "init_declaration"),
        types = setOf("class_declaration", "protocol_declaration"),
    ),
}
