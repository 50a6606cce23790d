/*
 * Holds bounds, type and state as a value object. Construction rejects bounds where b() and a()
 * both return zero, and bounds where fields a and b are both non-zero. Equality, hashing and text
 * form all use the three properties.
 */
package m1

internal class HardwareFoldingFeature(val bounds: j1.b_2, val type: b_2, val state: b_2) {

    init {
        require(!(bounds.b() == 0 && bounds.a() == 0)) { "Bounds must be non zero" }
        // Passing this check means at least one of a and b is zero.
        require(!(bounds.a != 0 && bounds.b != 0)) {
            "Bounding rectangle must start at the top or left window edge for folding features"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HardwareFoldingFeature

        if (bounds != other.bounds) return false
        if (type != other.type) return false
        return state == other.state
    }

    /**
     * The hash combines the same three properties that equals compares, so equal features always
     * hash equally.
     */
    override fun hashCode(): Int {
        var result = bounds.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String {
        return HardwareFoldingFeature::class.java.simpleName + " { $bounds, type=$type, state=$state }"
    }
}
