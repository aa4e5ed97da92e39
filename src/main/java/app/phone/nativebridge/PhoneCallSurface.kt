package app.phone.nativebridge

/**
 * Validated call state parsed from a raw map.
 */
data class PhoneCallSurface(
    val callId: String,
    val requestId: String?,
    val callerName: String,
    val callerInitials: String,
    val lineLabel: String?,
    val accountLabel: String?,
    /** Who handles the call: "owner" or "assistant". */
    val handledBy: String,
    val stage: Int,
    val summary: String?,
    val detail: String?,
    val startedAt: Long,
    val actions: List<String>,
    val quote: String? = null,
    val turns: List<Turn> = emptyList(),
    /** Palette index from 0 to 7, or null. */
    val avatarTone: Int? = null,
    val unknownCaller: Boolean = false,
    val lineKind: String? = null,
    val accountId: String? = null,
    val accountInitial: String? = null,
    val accountTone: Int? = null,
    val groupLabel: String? = null,
    val replies: List<String> = emptyList(),
    val outcome: String? = null,
    val outcomeBy: String? = null,
    val notNow: String? = null,
    val transcriptCount: Int? = null,
) {
    /**
     * Indexes STAGE_NAMES by stage, so stage must be 0 to 3 or this getter throws; parse only
     * produces values in that range.
     */
    val stageName get() = STAGE_NAMES[stage]
    val done get() = stage == DONE
    /**
     * True only when there is a requestId and the filtered actions include "join"; a "takeover"
     * action alone does not count.
     */
    val asksToJoin get() = requestId != null && actions.contains("join")

    /**
     * Fixed actions get fixed labels. Any other string has "reply:" stripped and is read as an
     * index into replies, and a missing or non-numeric index falls back to "Reply". For example,
     * with replies ["Yes", "Call back"], "reply:1" gives "Call back" and "reply:2" gives "Reply".
     */
    fun label(action: String): String = when (action) {
        "notNow" -> "Not now"
        "listen" -> "Listen"
        "join", "takeover" -> "Join"
        else -> replies.getOrNull(action.removePrefix("reply:").toIntOrNull() ?: -1) ?: "Reply"
    }

    companion object {
        const val ASSISTANT_ANSWERING = "Assistant answering"
        /**
         * Stage values are positions in STAGE_KEYS and STAGE_NAMES: answered is 0, asked 1,
         * needsYou 2, done 3.
         */
        const val ASKED = 1
        const val NEEDS_YOU = 2
        const val DONE = 3
        /**
         * The order here defines the stage number, and STAGE_NAMES must stay parallel to it.
         */
        val STAGE_KEYS = listOf("answered", "asked", "needsYou", "done")
        /**
         * Whitelist for the actions list; only two reply actions exist because parse keeps at most
         * two replies.
         */
        val ACTIONS = listOf("notNow", "listen", "join", "takeover", "reply:0", "reply:1")
        /**
         * A lineKind outside this set is stored as null.
         */
        val LINE_KINDS = setOf("work", "personal", "public", "travel", "other")
        val STAGE_NAMES = listOf("Answered", "Asked", "Needs you", "Done")

        /**
         * Fails only when callId, callerName, stage or startedAt is unusable. Every other field
         * that is missing or malformed becomes null, false or empty instead of failing.
         */
        fun parse(raw: Map<String, Any?>): PhoneCallSurface {
            // Non-string or blank values give null; otherwise the value is trimmed, then cut to
            // max characters.
            fun parseText(key: String, max: Int = 160) =
                (raw[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }?.take(max)

            // callId is capped at 200 characters and callerName at 80.
            val callId = parseText("callId", 200)
            val callerName = parseText("callerName", 80)
            // The raw stage is compared with each key, so a non-string or unknown value gives -1
            // and triggers the error below.
            val stage = STAGE_KEYS.indexOfFirst { key -> key == raw["stage"] }
            // Any Number is accepted; toLong drops a fractional part.
            val startedAt = (raw["startedAt"] as? Number)?.toLong()
            if (callId == null || callerName == null || stage < 0 || startedAt == null) {
                throw PhoneNativeException("INVALID_ARGUMENT", "The call surface is incomplete.")
            }
            // Built before the actions because the reply-action filter depends on how many replies
            // survive: non-strings and blanks are dropped, each is cut to 40 characters, and only
            // the first two are kept.
            val replies = (raw["replies"] as? List<*>).orEmpty()
                .filterIsInstance<String>().map { it.trim().take(40) }
                .filter { it.isNotEmpty() }.take(2)
            // If callerInitials is absent, the uppercased first character of callerName is used.
            // Any handledBy other than "owner" becomes "assistant".
            return PhoneCallSurface(
                callId = callId,
                requestId = parseText("requestId", 200),
                callerName = callerName,
                callerInitials = parseText("callerInitials", 2)
                    ?: callerName.take(1).uppercase(),
                lineLabel = parseText("lineLabel", 40),
                accountLabel = parseText("accountLabel", 40),
                handledBy = if (raw["handledBy"] == "owner") "owner" else "assistant",
                stage = stage,
                summary = parseText("summary"),
                detail = parseText("detail"),
                startedAt = startedAt,
                actions = (raw["actions"] as? List<*>).orEmpty().filterIsInstance<String>()
                    .filter {
                        // The membership check runs first, so toInt only sees "0" or "1". A reply
                        // action is kept only if its reply exists: with one reply, "reply:0" stays
                        // and "reply:1" is dropped.
                        it in ACTIONS && (
                            !it.startsWith("reply:") || it.removePrefix("reply:").toInt() < replies.size
                        )
                    },
                quote = parseText("quote", 200),
                turns = (raw["turns"] as? List<*>).orEmpty().mapNotNull { item ->
                    val turn = item as? Map<*, *> ?: return@mapNotNull null
                    // A turn is skipped if it is not a map, has blank text or has an unrecognised
                    // speaker. After filtering, takeLast keeps the last three valid turns.
                    val text = (turn["text"] as? String)?.trim()
                        ?.takeIf { it.isNotEmpty() }?.take(160)
                        ?: return@mapNotNull null
                    // An invalid time only nulls at and keeps the turn; "12:05" and "105:30" pass,
                    // "1:5" does not.
                    val at = (turn["at"] as? String)?.takeIf { it.matches(Regex("^\\d{1,3}:\\d{2}$")) }
                    val speaker = when (turn["speaker"]) {
                        "caller" -> Speaker.CALLER
                        "assistant" -> Speaker.ASSISTANT
                        "owner" -> Speaker.OWNER
                        "unknown" -> Speaker.UNKNOWN
                        else -> return@mapNotNull null
                    }
                    // The speaker is passed explicitly so OWNER and UNKNOWN survive. Without it
                    // the default would turn every non-caller into ASSISTANT.
                    Turn(
                        speaker == Speaker.CALLER, text, at,
                        (turn["speakerDisplayName"] as? String)?.trim()
                            ?.takeIf { it.isNotEmpty() }?.take(80),
                        speaker
                    )
                }.takeLast(3),
                avatarTone = (raw["avatarTone"] as? Number)?.toInt()?.takeIf { it in 0..7 },
                unknownCaller = raw["unknownCaller"] == true,
                lineKind = (raw["lineKind"] as? String)?.takeIf { it in LINE_KINDS },
                accountId = parseText("accountId", 200),
                accountInitial = parseText("accountInitial", 2),
                accountTone = parseColor(raw["accountTone"] as? String),
                groupLabel = parseText("groupLabel", 40),
                replies = replies,
                outcome = parseText("outcome"),
                outcomeBy = (raw["outcomeBy"] as? String)
                    ?.takeIf { it == "assistant" || it == "caller" || it == "owner" },
                notNow = parseText("notNow", 80),
                transcriptCount = (raw["transcriptCount"] as? Number)?.toInt()?.takeIf { it > 0 },
            )
        }

        /** Parses "#RRGGBB" into an opaque ARGB color, or null. */
        fun parseColor(value: String?): Int? = value
            ?.takeIf { it.matches(Regex("^#[0-9a-fA-F]{6}$")) }
            ?.let { (it.substring(1).toLong(16) or 0xFF000000L).toInt() }

        /**
         * Returns one color per stage key, four in all. For stage 2 the result is assistant,
         * assistant, needsYou, track. For stage 1 it is assistant, assistant, track, track. For
         * stage 3 all four are assistant.
         */
        fun segmentColors(
            stage: Int,
            assistant: Int,
            needsYou: Int,
            track: Int,
        ) = STAGE_KEYS.indices.map { index ->
            when {
                // Segments past the current stage show the track color.
                index > stage -> track
                // Only the current needs-you segment uses the waiting color.
                index == NEEDS_YOU && stage == NEEDS_YOU -> needsYou
                else -> assistant
            }
        }
    }

    enum class Speaker { CALLER, OWNER, ASSISTANT, UNKNOWN }

    /**
     * caller and speaker both encode the caller case. When speaker is omitted it is derived from
     * caller, giving only CALLER or ASSISTANT.
     */
    data class Turn(
        val caller: Boolean,
        val text: String,
        val at: String? = null,
        val speakerDisplayName: String? = null,
        val speaker: Speaker = if (caller) Speaker.CALLER else Speaker.ASSISTANT,
    )
}
