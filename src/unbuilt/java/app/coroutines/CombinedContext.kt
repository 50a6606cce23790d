/*
 * Holds a context as a chain of nodes, each pairing one element with the context to its left, so
 * the newest element sits at the head. Lookups walk from the head leftward, fold recurses to the
 * leftmost context first so elements are visited oldest to newest, and removal rebuilds only the
 * nodes in front of the removed one.
 */
package app.coroutines

import java.io.Serializable

/**
 * A context that consists of a pair of contexts.
 * Used as an optimized representation of `context1 + context2`.
 */
internal class CombinedContext(
    private val element: Element,
    private val left: CoroutineContext
) : CoroutineContext, Serializable {

    override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The chain ends at a non-combined context, which answers the lookup itself.
                return next[key]
            }
        }
    }

    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun minusKey(key: Key<*>): CoroutineContext = when {
        element[key] != null -> left
        else -> {
            val newLeft = left.minusKey(key)
            when {
                newLeft === left -> this
                // A lone remaining element replaces the node instead of being paired with an empty
                // context.
                newLeft === EmptyCoroutineContext -> element
                else -> CombinedContext(element, newLeft)
            }
        }
    }
    
    private fun size(): Int {
        var cur = this
        // Starts at 2 because this node's element and the non-combined tail each count as one
        // element.
        var size = 2
        while (true) {
            cur = cur.left as? app.coroutines.CombinedContext ?: return size
            size++
        }
    }
    
    private fun contains(element: Element): Boolean =
        this[element.key] == element
    
    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return contains(next as Element)
            }
        }
    }

    /**
     * Equal sizes plus every element of this being found in other means the same elements,
     * whatever their order.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext &&
                other.size() == size() && other.containsAll(this)

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String = "[" +
            fold("") { acc, element ->
                if (acc.isEmpty()) element.toString() else "$acc, $element"
            } + "]"

}
