package app.phone.nativebridge

/**
 * Keeps only entries whose value is a Number, narrowing each through Long to Int so that large
 * ARGB values wrap to negative ints. A null map yields an empty map.
 */
fun Map<String, Any?>?.resolvedRoleColors() =
    orEmpty().mapNotNull { (role, color) ->
        (color as? Number)?.let { role to it.toLong().toInt() }
    }.toMap()

@JvmName("resolvedRoleColorsOf")
fun resolvedRoleColors(value: Map<String, Any?>?) = value.resolvedRoleColors()
