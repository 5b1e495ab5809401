package com.dralera.background_downloader

internal fun parseApplyTransferRatePolicyArguments(
    arguments: Any?
): ApplyTransferRatePolicyArguments {
    val values = exactScalarMap(
        arguments,
        setOf(
            "accountId",
            "accountGeneration",
            "revision",
            "uploadBytesPerSecond",
            "downloadBytesPerSecond"
        )
    )
    val scope = TransferRateScope(
        accountId = requiredString(values, "accountId"),
        accountGeneration = requiredLong(values, "accountGeneration")
    )
    val snapshot = NativeRatePolicySnapshot.active(
        scope = scope,
        revision = requiredLong(values, "revision"),
        upload = nullableLong(values, "uploadBytesPerSecond"),
        download = nullableLong(values, "downloadBytesPerSecond")
    )
    return ApplyTransferRatePolicyArguments(snapshot)
}

internal fun parseRevokeTransferRatePolicyArguments(
    arguments: Any?
): RevokeTransferRatePolicyArguments {
    val values = exactScalarMap(
        arguments,
        setOf("accountId", "accountGeneration", "revision")
    )
    val scope = TransferRateScope(
        accountId = requiredString(values, "accountId"),
        accountGeneration = requiredLong(values, "accountGeneration")
    )
    val revision = requiredLong(values, "revision")
    // Rejects negative revisions here, before the revoke arguments are built.
    require(revision >= 0L) { "revision must not be negative" }
    return RevokeTransferRatePolicyArguments(
        scope = scope,
        revision = revision
    )
}

private fun exactScalarMap(arguments: Any?, expectedKeys: Set<String>): Map<*, *> {
    require(arguments is Map<*, *>) { "transfer rate policy arguments must be a map" }
    // Key set must match exactly: a missing or extra key fails, so a nullable rate must still be
    // sent explicitly as null.
    require(arguments.keys == expectedKeys) {
        "transfer rate policy arguments must contain exactly $expectedKeys"
    }
    // Nested maps or lists are rejected here, before any typed read.
    require(
        arguments.values.all { value ->
            value == null || value is String || value is Number
        }
    ) { "transfer rate policy arguments must contain only scalar values" }
    return arguments
}

private fun requiredString(values: Map<*, *>, key: String): String {
    return values[key] as? String
        ?: throw IllegalArgumentException("$key must be a string")
}

/**
 * Only integral boxed types are accepted; a Double such as 5.0 is rejected even though it is
 * whole.
 */
private fun requiredLong(values: Map<*, *>, key: String): Long {
    return when (val value = values[key]) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("$key must be an integer")
    }
}

private fun nullableLong(values: Map<*, *>, key: String): Long? {
    // A null value returns null, while any non-null value must pass the integer check.
    if (values[key] == null) return null
    return requiredLong(values, key)
}
