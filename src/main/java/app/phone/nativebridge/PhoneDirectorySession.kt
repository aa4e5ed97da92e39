/*
 * Keeps one contact directory's state between a host that stages raw row and control payloads and
 * a renderer that shows the projected list. Staged payloads are checked against the highest
 * protocol-2 context seen so far; finishProps then decodes and commits them, and schedule hands a
 * work token to the worker. The worker's result passes to render.submit, then to afterLayout, and
 * only after both does the gate report content and actions as ready. Each token joins the
 * committed context with query, work and lifetime generations, and every callback drops a result
 * whose token is no longer desired. The expected order is stage rows and controls, call
 * finishProps, and be attached.
 */
package app.phone.nativebridge

internal class PhoneDirectorySession(
    private val decodeRows: (Map<String, Any?>) -> List<DirectoryContactValue>,
    private val decodeControls: (Map<String, Any?>) -> DirectoryControlValue,
    private val worker: (DirectoryWork, (DirectoryResult) -> Unit) -> Unit,
    private val render: DirectoryRenderPort,
    val counters: DirectoryCounters = DirectoryCounters(),
) {
    /**
     * For row payloads controlsSequence stays 0; only control headers read a real one.
     */
    private data class Header(val context: DirectoryContext, val controlsSequence: Long = 0)

    companion object {
        // Actions that must name a row present in the committed rows.
        private val rowActions = setOf("select", "favorite")

        /**
         * Accepts only non-negative whole numbers up to 2^53-1. NaN fails the comparisons and
         * infinity fails the abs check. For example, 3.0 gives 3, 2.5 gives null and -1 gives
         * null. A Long of 9007199254740993 converts to the double 9007199254740992.0, which is
         * above the limit and gives null.
         */
        fun safeInteger(value: Any?): Long? = (value as? Number)?.toDouble()?.takeIf {
            kotlin.math.abs(it) <= Double.MAX_VALUE && it >= 0 && it <= 9007199254740991.0 && it == kotlin.math.floor(it)
        }?.toLong()

        /**
         * Reuses work.ordered when the worker already sorted it. Otherwise it folds each
         * searchText and sorts by name with a default-locale collator. A non-empty query gives one
         * "Search results" section, left out when nothing matches. Without a query, rows are
         * grouped by first letter in sorted order, with "#" moved last. For example, query "Jose"
         * folds to "jose" and matches a searchText of "José", which was folded to "jose".
         */
        fun project(work: DirectoryWork, counters: DirectoryCounters): DirectoryResult {
            val ordered = work.ordered ?: run {
                counters.add("sortJobs")
                val collator = java.text.Collator.getInstance(java.util.Locale.getDefault())
                work.rows.map { it.copy(searchText = fold(it.searchText)) }.sortedWith { left, right -> collator.compare(left.name, right.name) }
            }
            counters.add("filterJobs")
            val needle = fold(work.query)
            val selected = ordered.filter { DirectoryFilter.matches(work.filter, it) && (needle.isEmpty() || it.searchText.contains(needle)) }
            val sections = mutableListOf<DirectorySectionValue>()
            if (needle.isNotEmpty()) {
                if (selected.isNotEmpty()) sections += DirectorySectionValue("Search results", selected)
            } else {
                val grouped = linkedMapOf<String, MutableList<DirectoryContactValue>>()
                for (value in selected) grouped.getOrPut(sectionLetter(value)) { mutableListOf() }.add(value)
                grouped.filter { it.key != "#" }.forEach { sections += DirectorySectionValue(it.key, it.value) }
                grouped["#"]?.let { sections += DirectorySectionValue("#", it) }
            }
            return DirectoryResult(work.token, ordered, sections, selected.size)
        }

        /**
         * Reads a whole code point, so a surrogate-pair letter stays intact. Blank names and names
         * that start with a non-letter go under "#", and "émile" goes under "É".
         */
        private fun sectionLetter(row: DirectoryContactValue): String {
            val name = row.name.trim()
            return if (name.isEmpty() || !Character.isLetter(name.codePointAt(0))) "#" else String(Character.toChars(name.codePointAt(0))).uppercase(java.util.Locale.getDefault())
        }

        /**
         * Decomposes to NFD, strips combining marks and lowercases, so "Ñandú" becomes "nandu".
         */
        private fun fold(value: String): String =
            java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(java.util.Locale.getDefault())
    }

    private var rows: List<DirectoryContactValue> = emptyList()
    /**
     * Sorted rows cached from the last worker result; cleared when the committed context changes
     * so the next projection sorts again.
     */
    private var ordered: List<DirectoryContactValue>? = null
    // Committed context; null until finishProps accepts a revision.
    private var context: DirectoryContext? = null
    private var controls: DirectoryControlValue? = null
    private var query: String = ""
    private var filter: String = "all"
    /**
     * Bumped whenever the query or filter changes or is reset; it is part of each token and
     * decides whether the list scrolls back to the start.
     */
    private var queryGeneration = 0L
    // Bumped on every invalidation; part of each work token.
    private var workGeneration = 0L
    /**
     * Bumped on each attach or detach, so tokens from an earlier attachment never match.
     */
    private var lifetimeGeneration = 0L
    /**
     * Counted on activation changes and only reported in diagnostics.
     */
    private var activationOrdinal = 0L
    /**
     * Token of the work in flight; null after any invalidation.
     */
    private var desired: DirectoryWorkToken? = null
    /**
     * Context and query generation of the last placement that scrolled to the start.
     */
    private var placedContext: DirectoryContext? = null
    private var placedQueryGeneration = -1L
    private var rawSnapshot: Map<String, Any?>? = null
    private var rawControls: Map<String, Any?>? = null
    /**
     * Rows handed over already decoded; when set, finishProps uses them instead of calling
     * decodeRows.
     */
    private var stagedOwnedRows: List<DirectoryContactValue>? = null
    private var decodedContext: DirectoryContext? = null
    private var controlHeader: Header? = null
    /**
     * These stand in for acceptedSequence and controlsSequence in protocol-1 headers, which carry
     * neither.
     */
    private var legacyRowsSequence = 0L
    private var legacyControlsSequence = 0L
    /**
     * Set once any payload includes protocolVersion; only latch writes it, so later headerless
     * payloads are refused for the rest of the session.
     */
    private var strict = false
    private var attached = false
    private var committed = false
    private var laidOut = false
    private var snapshotDirty = false
    private var controlsDirty = false
    /**
     * High-water marks that only protocol-2 headers raise; clearRows(true) resets them.
     */
    private var highestContext: DirectoryContext? = null
    private var highestRows: Header? = null
    private var highestControls: Header? = null

    fun stageSnapshot(raw: Map<String, Any?>) {
        counters.add("snapshotSetters")
        stageRowRevision(raw, null)
    }

    fun stageOwnedRows(owned: DirectoryOwnedRows) = stageRowRevision(owned.receipt.fields(), owned.rows)

    /**
     * The legacy sequence is bumped before header() runs, so a protocol-1 header carries the new
     * value. invalidate then drops any work in flight.
     */
    private fun stageRowRevision(raw: Map<String, Any?>, owned: List<DirectoryContactValue>?) {
        stagedOwnedRows = owned
        rawSnapshot = raw.toMap()
        snapshotDirty = true
        legacyRowsSequence += 1
        latch(raw)
        observeHighest(header(raw, false), false)
        invalidate()
    }

    fun stageControls(raw: Map<String, Any?>) {
        counters.add("controlsSetters")
        rawControls = raw.toMap(); controlsDirty = true; legacyControlsSequence += 1; latch(raw)
        val candidate = header(raw, true)
        observeHighest(candidate, true)
        // A controls update for the committed context keeps the in-flight work and only
        // re-evaluates the gate, which stays closed while controlsDirty is set.
        if (candidate != null && candidate.context == context) updateGate() else invalidate()
    }

    private fun latch(raw: Map<String, Any?>) { if (raw.containsKey("protocolVersion")) strict = true }

    private fun sameActivation(a: DirectoryContext, b: DirectoryContext) =
        a.protocolVersion == b.protocolVersion && a.scope == b.scope && a.activationEpoch == b.activationEpoch

    /**
     * True when nothing has been seen yet, when the sequence is strictly newer, or when the
     * context equals the highest exactly.
     */
    fun admitsRowContext(value: DirectoryContext): Boolean {
        val highest = highestContext ?: return true
        return value.acceptedSequence > highest.acceptedSequence || value == highest
    }

    /**
     * Ignores an older sequence, and also the same sequence with a different scope or epoch. A
     * newer sequence from another activation resets search and filter. The per-kind mark is then
     * kept unless the incoming one is from the same activation and not newer. For example, with
     * highest controls at 3, an incoming 4 replaces it and an incoming 3 is ignored.
     */
    private fun observeHighest(value: Header?, control: Boolean) {
        if (value == null || value.context.protocolVersion != 2) return
        highestContext?.let { current ->
            if (value.context.acceptedSequence < current.acceptedSequence ||
                (value.context.acceptedSequence == current.acceptedSequence && value.context != current)
            ) return
        }
        if (highestContext == null || value.context.acceptedSequence > highestContext!!.acceptedSequence) {
            if (highestContext == null || !sameActivation(highestContext!!, value.context)) {
                query = ""; filter = "all"; queryGeneration += 1
            }
            highestContext = value.context
        }
        val existing = if (control) highestControls else highestRows
        val incoming = if (control) value.controlsSequence else value.context.acceptedSequence
        val current = if (control) existing?.controlsSequence else existing?.context?.acceptedSequence
        if (existing != null && sameActivation(value.context, existing.context) && incoming <= current!!) return
        if (control) highestControls = value else highestRows = value
    }

    /**
     * Returns null on any malformed field, and callers treat that as a refusal. A headerless
     * payload becomes a protocol-1 context with an empty epoch, but only while strict is off.
     * Control headers also need controlsSequence and boolean displayReady and ready.
     */
    private fun header(raw: Map<String, Any?>, control: Boolean): Header? {
        val scope = raw["scope"] as? String ?: return null
        if (scope.isEmpty()) return null
        if (!raw.containsKey("protocolVersion")) {
            if (strict) return null
            return Header(DirectoryContext(1, scope, "", legacyRowsSequence), legacyControlsSequence)
        }
        val version = safeInteger(raw["protocolVersion"])
        if (version != 2L) return null
        val epoch = raw["activationEpoch"] as? String ?: return null
        if (epoch.isEmpty()) return null
        val accepted = safeInteger(raw["acceptedSequence"]) ?: return null
        val controlsSequence = if (control) safeInteger(raw["controlsSequence"]) ?: return null else 0L
        if (control && (raw["displayReady"] !is Boolean || raw["ready"] !is Boolean)) return null
        return Header(DirectoryContext(2, scope, epoch, accepted), controlsSequence)
    }

    /**
     * Built from the staged raw controls, not the committed ones. It returns a context only when
     * those controls are the newest seen and their displayReady is true.
     */
    fun rowAdmissionContext(): DirectoryContext? {
        val headerValue = header(rawControls ?: return null, true) ?: return null
        val highest = highestControls ?: return null
        return if (headerValue.context.protocolVersion == 2 && headerValue.context == highestContext &&
            sameActivation(headerValue.context, highest.context) &&
            headerValue.controlsSequence == highest.controlsSequence &&
            rawControls?.get("displayReady") == true
        ) headerValue.context else null
    }

    /**
     * Non-null only when nothing is pending and the staged controls still agree with the committed
     * context.
     */
    fun sharedControlContext(): DirectoryContext? =
        context?.takeIf { it.protocolVersion == 2 && !snapshotDirty && !controlsDirty && controls?.shared == true &&
            controls?.displayReady == true && rowAdmissionContext() == it }

    fun currentDisplayControlContext(): DirectoryContext? =
        context?.takeIf { it.protocolVersion == 2 && !snapshotDirty && !controlsDirty &&
            controls?.displayReady == true && rowAdmissionContext() == it }

    /**
     * Passing true also forgets the high-water marks and the search state, but strict stays set.
     */
    fun clearRows(clearControls: Boolean = false) {
        rawSnapshot = null; stagedOwnedRows = null
        if (clearControls) {
            rawControls = null; highestContext = null; highestRows = null; highestControls = null; query = ""; filter = "all"; queryGeneration += 1
        }
        rows = emptyList(); ordered = null; decodedContext = null; context = null; controls = null; controlHeader = null
        snapshotDirty = true; controlsDirty = true; invalidate()
    }

    fun searchState(): Pair<String, Boolean> = query to (filter == "favorites")
    fun filterState(): String = filter
    fun setSearch(value: String, favorites: Boolean) = setSearch(value, DirectoryFilter.of(favorites))
    /**
     * An invalid filter falls back to "all". If the folded query and the filter are unchanged, for
     * example "José" becomes "Jose", only the text is stored. No generation bump or reschedule
     * happens.
     */
    fun setSearch(value: String, nextFilter: String) {
        val nextQuery = value.trim()
        val validFilter = if (DirectoryFilter.valid(nextFilter)) nextFilter else "all"
        if (fold(query) == fold(nextQuery) && filter == validFilter) { query = nextQuery; return }
        query = nextQuery; filter = validFilter; queryGeneration += 1; schedule()
    }

    fun setAttached(value: Boolean) {
        if (attached == value) return
        attached = value; lifetimeGeneration += 1; invalidate()
        if (value) schedule()
    }

    /**
     * The new workGeneration makes every earlier token unequal to any later one, and clearing
     * committed and laidOut closes the gate at once.
     */
    private fun invalidate() { workGeneration += 1; desired = null; committed = false; laidOut = false; updateGate() }

    /**
     * Comparing whole tokens checks all generations; the context check also catches a commit that
     * changed context.
     */
    private fun current(token: DirectoryWorkToken) = attached && token == desired && token.context == context

    /**
     * Each call invalidates first, so it gets a fresh workGeneration. It sends no work while
     * detached, dirty or uncommitted. The result is checked again after each async step, and also
     * after scrollToStart, since the renderer may change state there. The list scrolls only when
     * there are matches and the activation or query generation differs from the last placement. A
     * result with zero matches clears the placement, so the next non-empty one scrolls.
     */
    private fun schedule() {
        invalidate()
        val ready = context ?: return
        if (!attached || snapshotDirty || controlsDirty) return
        val token = DirectoryWorkToken(ready, queryGeneration, workGeneration, lifetimeGeneration)
        desired = token; management()
        worker(DirectoryWork(token, rows, ordered, query, filter == "favorites", filter)) onResult@{ result ->
            if (!current(result.token)) { counters.add("staleDrops"); return@onResult }
            // Storing the worker's sorted rows lets the next projection skip sorting.
            ordered = result.ordered; counters.add("contactSubmissions")
            render.submit(result) {
                if (!current(result.token)) { counters.add("staleDrops"); return@submit }
                if (result.matchingCount == 0) placedContext = null
                else if (placedContext == null || !sameActivation(placedContext!!, result.token.context) || placedQueryGeneration != result.token.queryGeneration) {
                    placedContext = result.token.context; placedQueryGeneration = result.token.queryGeneration; render.scrollToStart()
                    if (!current(result.token)) { counters.add("staleDrops"); return@submit }
                }
                committed = true; counters.add("contactCommits")
                render.afterLayout { if (!current(result.token)) { counters.add("staleDrops"); return@afterLayout }; laidOut = true; updateGate() }
            }
        }
    }

    private fun contentReady() =
        attached && !snapshotDirty && !controlsDirty && committed && laidOut && desired?.context == context && context != null && controls?.displayReady == true

    /**
     * Needs a desired token, committed controls and their header; the binding is for the "new"
     * action.
     */
    private fun management() {
        val token = desired ?: return
        val currentControls = controls ?: return
        val controlsSequence = controlHeader?.controlsSequence ?: return
        counters.add("managementUpdates")
        render.management(currentControls, DirectoryBinding(token, "new", controlsSequence = controlsSequence))
    }

    /**
     * The three flags are content shown, actions allowed and input accepted.
     */
    private fun updateGate() {
        val content = contentReady()
        render.gate(content, content && controls?.ready == true, attached && !snapshotDirty && !controlsDirty && context != null && controls?.displayReady == true)
    }

    /**
     * Row actions must name an id in the committed rows. Other actions must carry the committed
     * controlsSequence. Import needs import available and not running, and restore needs legacy
     * names. Any refusal counts as a stale drop and returns null. Protocol-2 requests also echo
     * the activation fields and the query generation.
     */
    fun request(binding: DirectoryBinding): Map<String, Any>? {
        val ready = binding.action in setOf("select", "favorite", "new", "duplicates", "import", "restore")
        val accepted = ready && current(binding.token) && !snapshotDirty && !controlsDirty && committed &&
            laidOut && controls?.displayReady == true && controls?.ready == true &&
            (binding.action !in rowActions || rows.any { it.id == binding.id }) &&
            (binding.action in rowActions || binding.controlsSequence == controlHeader?.controlsSequence) &&
            (binding.action != "import" || (controls?.importAvailable == true && controls?.importing != true)) &&
            (binding.action != "restore" || !controls?.legacyNames.isNullOrEmpty())
        if (!accepted) { counters.add("staleDrops"); return null }
        val context = binding.token.context
        return buildMap {
            put("scope", context.scope); put("action", binding.action)
            binding.id?.let { put("id", it) }
            if (context.protocolVersion == 2) {
                put("protocolVersion", 2); put("activationEpoch", context.activationEpoch)
                put("acceptedSequence", context.acceptedSequence); put("queryGeneration", binding.token.queryGeneration)
                binding.controlsSequence?.let { put("controlsSequence", it) }
            }
        }
    }

    /**
     * On a key clash, the state values on the right replace the counter entries.
     */
    fun diagnostics(): Map<String, Any> = counters.snapshot() + mapOf(
        "strictProtocol" to strict, "attached" to attached, "snapshotDirty" to snapshotDirty,
        "controlsDirty" to controlsDirty, "committed" to committed, "laidOut" to laidOut,
        "inputReady" to (attached && !snapshotDirty && !controlsDirty && context != null && controls?.displayReady == true),
        "protocolVersion" to (context?.protocolVersion ?: 0), "scope" to (context?.scope ?: ""),
        "activationEpoch" to (context?.activationEpoch ?: ""), "acceptedSequence" to (context?.acceptedSequence ?: -1L),
        "controlsSequence" to (controlHeader?.controlsSequence ?: -1L), "rowCount" to rows.size,
        "workGeneration" to workGeneration, "importing" to (controls?.importing == true),
        "lifetimeGeneration" to lifetimeGeneration, "activationOrdinal" to activationOrdinal,
        "queryGeneration" to queryGeneration, "filter" to filter, "contentReady" to contentReady(), "actionReady" to (contentReady() && controls?.ready == true),
    )

    // Decodes and deep-copies the staged payloads, then commits or rejects the revision.
    fun finishProps() {
        // Both staged payloads must parse and name the same context. A protocol-2 context must
        // equal the highest seen and must not be older than the row or controls marks of its
        // activation.
        val snapshot = rawSnapshot ?: return rejected()
        val propsControls = rawControls ?: return rejected()
        val snapshotHeader = header(snapshot, false) ?: return rejected()
        val controlsHeader = header(propsControls, true) ?: return rejected()
        if (snapshotHeader.context != controlsHeader.context) return rejected()
        val context = snapshotHeader.context
        if (context.protocolVersion == 2 && context != highestContext) return rejected()
        highestRows?.takeIf { sameActivation(it.context, context) && context.acceptedSequence < it.context.acceptedSequence }?.let { return rejected() }
        highestControls?.takeIf { sameActivation(it.context, context) && controlsHeader.controlsSequence < it.controlsSequence }?.let { return rejected() }
        // Rows are decoded again only when a new row revision was staged or nothing was ever
        // decoded. Owned rows skip decoding and the id checks.
        val decodeSnapshot = snapshotDirty || decodedContext == null
        val (newRows, newControls) = try {
            val nextRows = if (!decodeSnapshot) rows else stagedOwnedRows ?: run {
                counters.add("snapshotDecodes")
                decodeRows(snapshot).map { it.copy() }.also {
                    // A blank or repeated id makes require throw, and the catch below turns that
                    // into a refusal.
                    require(it.all { value -> value.id.isNotEmpty() } && it.map { value -> value.id }.toSet().size == it.size)
                    counters.add("decodedRows", it.size.toLong())
                    counters.add("rowUtf8Bytes", it.sumOf { value -> (value.id.toByteArray().size + value.name.toByteArray().size + value.detail.toByteArray().size + value.searchText.toByteArray().size).toLong() })
                }
            }
            val nextControls = if (!controlsDirty && controls != null) controls!! else {
                counters.add("controlsDecodes")
                decodeControls(propsControls).let { it.copy(legacyNames = it.legacyNames.toList()) }
            }
            nextRows to nextControls
        } catch (_: Exception) { return rejected() }
        // Under protocol 2, rows already committed for a context cannot change; a redelivery with
        // different rows is refused. The next check does the same for controls with an equal
        // controlsSequence.
        if (context.protocolVersion == 2 && decodedContext == context && newRows != rows) return rejected()
        if (context.protocolVersion == 2 &&
            controlHeader?.let { sameActivation(it.context, context) && it.controlsSequence == controlsHeader.controlsSequence } == true &&
            controls != newControls) return rejected()
        val activationChanged = this.context?.let { !sameActivation(it, context) } ?: true
        val contextChanged = decodeSnapshot || context != this.context
        if (activationChanged) {
            // Only protocol 1 resets search here; protocol 2 already reset it in observeHighest.
            if (context.protocolVersion == 1) { query = ""; filter = "all"; queryGeneration += 1 }
            activationOrdinal += 1
        }
        if (contextChanged) ordered = null
        rows = newRows; decodedContext = context; controls = newControls; controlHeader = controlsHeader
        this.context = context; snapshotDirty = false; controlsDirty = false
        // When only controls changed and work is still in flight, it refreshes the management
        // binding and the gate without restarting the projection.
        if (!contextChanged && desired != null) { management(); updateGate() } else schedule()
    }

    /**
     * Invalidating also closes the gate, so a display from before the refused revision no longer
     * reports ready.
     */
    private fun rejected() { invalidate(); counters.add("staleDrops") }
}
