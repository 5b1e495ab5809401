/*
 * Tracks the current operation id, binding generation and texture id; closing is one-way and also
 * clears the texture.
 */
package uz.shs.better_player_plus

/**
 * Keeps Dart operation ids monotonic and rejects stale media bindings.
 */
internal class OwnerNativeVideoWindowIdentity(
    initialOperationId: Long,
    initialBindingGeneration: Long,
    initialTextureId: Long?
) {
    var operationId: Long = initialOperationId
        private set
    var bindingGeneration: Long = initialBindingGeneration
        private set
    var textureId: Long? = initialTextureId
        private set
    var closed: Boolean = false
        private set

    /**
     * An equal id is accepted, so repeating the current operation still passes.
     */
    fun acceptsOperation(candidate: Long): Boolean = !closed && candidate >= operationId

    fun advanceOperation(candidate: Long): Boolean {
        if (!acceptsOperation(candidate)) return false
        operationId = candidate
        return true
    }

    /**
     * With operation 5, generation 3 and texture 7: (5,3,7) is accepted, (5,3,8) is rejected,
     * (5,4,null) is accepted, and any other operation id is rejected.
     */
    fun acceptsBinding(operation: Long, generation: Long, texture: Long?): Boolean {
        if (closed || operation != operationId || generation < bindingGeneration) {
            return false
        }
        return generation > bindingGeneration || texture == textureId
    }

    fun bind(operation: Long, generation: Long, texture: Long?): Boolean {
        if (!acceptsBinding(operation, generation, texture)) return false
        bindingGeneration = generation
        textureId = texture
        return true
    }

    /**
     * Clears the texture only if it still equals `expected`, so a texture released after a rebind
     * leaves the new one in place.
     */
    fun releaseTexture(expected: Long): Boolean {
        if (closed || textureId != expected) return false
        textureId = null
        return true
    }

    /**
     * Returns true only on the first call; later calls change nothing.
     */
    fun close(): Boolean {
        if (closed) return false
        closed = true
        textureId = null
        return true
    }
}
