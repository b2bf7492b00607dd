/*
 * IOException subclass carrying a numeric code alongside its message.
 */
package ru.synelia.community

import java.io.IOException

class CommunityError(
    val code: Int,
    message: String,
) : IOException(message)
