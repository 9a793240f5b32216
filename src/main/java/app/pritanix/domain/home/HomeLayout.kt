package app.pritanix.domain.home

/** Dimensões da grelha de cada página da Home (colunas × linhas). */
const val HOME_COLUMNS = 2
const val HOME_ROWS = 4

/**
 * Ordem de exibição da Home, pura. Se [partnerId] está em [ordered], é retirado
 * e reinserido antes da posição [partnerSlot].
 *
 * [partnerSlot] é contado em relação a [ordered] já SEM o par e limitado ao
 * tamanho dessa lista. Null = início.
 */
fun homeOrder(
    ordered: List<String>,
    partnerId: String?,
    partnerSlot: Int?,
): List<String> {
    if (partnerId == null || partnerId !in ordered) return ordered
    val rest = ordered.filter { it != partnerId }
    // A null slot means the start, and the slot is clamped to the list without the partner. For
    // example, [a,b,c] with partner b and slot 5 gives rest [a,c], at=2, then [a,c,b].
    val at = (partnerSlot ?: 0).coerceIn(0, rest.size)
    return rest.take(at) + partnerId + rest.drop(at)
}

/**
 * Empacota os tiles em páginas de [HOME_ROWS] linhas × [HOME_COLUMNS] colunas:
 *  1. Pins (mais recentes primeiro) na célula pedida ou na livre mais próxima,
 *     avançando de página se não couber.
 *  2. Spots dos tiles ainda não colocados ([first] antes dos demais), da mesma forma.
 *  3. Restantes no primeiro encaixe livre, em ordem de leitura.
 * Por fim as páginas usadas são renumeradas sem lacunas.
 */
fun packHome(
    ids: List<String>,
    sizes: Map<String, TileSize>,
    pins: Map<String, TilePin> = emptyMap(),
    spots: Map<String, TileSpot> = emptyMap(),
    first: String? = null,
): List<TilePlacement> {
    val grids = mutableMapOf<Int, Array<BooleanArray>>()
    fun grid(p: Int) = grids.getOrPut(p) { Array(HOME_ROWS) { BooleanArray(HOME_COLUMNS) } }

    fun fits(p: Int, s: TileSize, c: Int, r: Int): Boolean {
        if (c < 0 || r < 0 || c + s.columns > HOME_COLUMNS || r + s.rows > HOME_ROWS) return false
        val g = grid(p)
        return (r until r + s.rows).all { rr -> (c until c + s.columns).all { cc -> !g[rr][cc] } }
    }

    fun take(p: Int, s: TileSize, c: Int, r: Int) {
        val g = grid(p)
        for (rr in r until r + s.rows) for (cc in c until c + s.columns) g[rr][cc] = true
    }

    val placed = mutableMapOf<String, TilePlacement>()
    val present = ids.toSet()

    // Célula pedida (limitada à grelha) ou a livre mais próxima; senão a página seguinte.
    fun placeNearest(p0: Int, s: TileSize, c0: Int, r0: Int): Pair<Int, Pair<Int, Int>> {
        // The clamp keeps the whole tile inside the grid. A tile wider or taller than the grid
        // makes the range empty, and coerceIn throws.
        val c = c0.coerceIn(0, HOME_COLUMNS - s.columns)
        val r = r0.coerceIn(0, HOME_ROWS - s.rows)
        var p = p0.coerceAtLeast(0)
        // This loop ends because a tile that fits the grid always fits a fresh, empty page.
        while (true) {
            val free = when {
                fits(p, s, c, r) -> c to r
                else -> nearestFree(p, s, c, r, ::fits)
            }
            if (free != null) return p to free
            p++
        }
    }

    fun add(id: String, p: Int, c: Int, r: Int, s: TileSize) {
        take(p, s, c, r); placed[id] = TilePlacement(id, p, c, r, s)
    }

    // 1) Pins: o mais recente primeiro, empate pelo id.
    pins.entries
        .filter { it.key in present }
        .sortedWith(compareByDescending<Map.Entry<String, TilePin>> { it.value.pinnedAt }.thenBy { it.key })
        .forEach { (id, pin) ->
            val desiredSize = sizes[id] ?: TileSize.ONE_BY_ONE
            val (homePage, cell) = placeNearest(pin.page, desiredSize, pin.column, pin.row)
            add(id, homePage, cell.first, cell.second, desiredSize)
        }

    // 2) Spots ainda não colocados: [first] antes, depois por página, linha, coluna e id.
    spots.entries
        .filter { it.key in present && it.key !in placed }
        .sortedWith(
            compareBy<Map.Entry<String, TileSpot>>(
                { it.key != first },
                { it.value.page },
                { it.value.row },
                { it.value.column },
                { it.key },
            ),
        )
        .forEach { (id, spot) ->
            val desiredSize = sizes[id] ?: TileSize.ONE_BY_ONE
            val (homePage, cell) = placeNearest(spot.page, desiredSize, spot.column, spot.row)
            add(id, homePage, cell.first, cell.second, desiredSize)
        }

    // 3) Restantes: primeiro encaixe livre em ordem de leitura, a partir da célula
    //    seguinte ao último colocado; página nova quando não cabe mais.
    var page = 0
    var minIdx = 0
    for (id in ids) {
        if (id in placed) continue
        val size = sizes[id] ?: TileSize.ONE_BY_ONE
        while (true) {
            // Cells are numbered in reading order as idx = row*HOME_COLUMNS + column, so idx 5 is
            // column 1, row 2. Cells before minIdx are never revisited on this page, so earlier
            // holes stay empty.
            val idx = (minIdx until HOME_COLUMNS * HOME_ROWS).firstOrNull {
                fits(page, size, it % HOME_COLUMNS, it / HOME_COLUMNS)
            }
            if (idx != null) {
                add(id, page, idx % HOME_COLUMNS, idx / HOME_COLUMNS, size)
                minIdx = idx + 1
                break
            }
            // Starting again from page 0 also fills free cells left on pages that pins and spots
            // already used.
            page++; minIdx = 0
        }
    }

    // Renumera as páginas usadas para ficarem CONSECUTIVAS (sem lacunas).
    val used = placed.values.map { it.page }.distinct().sorted()
    // Pages are renumbered in their original order. For example, used pages [0,3] become 0 and 1.
    val remap = used.withIndex().associate { (i, p) -> p to i }
    // The result follows the order of ids and omits nothing.
    return ids.mapNotNull { id -> placed[id]?.let { it.copy(page = remap.getValue(it.page)) } }
}

/** Célula livre mais próxima do alvo na página [page]. Distância desempatada por
 *  linha e por coluna → determinístico. */
private fun nearestFree(
    page: Int,
    size: TileSize,
    column: Int,
    row: Int,
    fits: (Int, TileSize, Int, Int) -> Boolean,
): Pair<Int, Int>? =
    (0 until HOME_ROWS).flatMap { rr -> (0 until HOME_COLUMNS).map { cc -> cc to rr } }
        .filter { (cc, rr) -> fits(page, size, cc, rr) }
        .minWithOrNull(compareBy({ (cc, rr) -> (cc - column) * (cc - column) + (rr - row) * (rr - row) }, { it.second }, { it.first }))

/**
 * O settle da Home: completa os tamanhos automáticos, empacota com [packHome] e
 * grava em spots a posição resolvida de cada tile. [first] é empacotado antes
 * dos demais spots.
 */
fun settleHome(
    ids: List<String>,
    choices: HomeLayoutChoices,
    partnerId: String? = null,
    first: String? = null,
): HomeSettlement {
    if (ids.isEmpty()) return HomeSettlement(emptyList(), choices.spots, choices.autoSizes)
    val auto = choices.autoSizes.toMutableMap()
    val spots = choices.spots.toMutableMap()

    // The partner defaults to 2×2 only before any spot or automatic size exists.
    val freshCouple = choices.spots.isEmpty() && choices.autoSizes.isEmpty()
    val coldStart = ids.size <= 2 && ids.none { it in choices.sizes || it in choices.pins }

    if (coldStart) {
        // Até dois tiles sem tamanho nem pin escolhidos: um só ocupa a página inteira
        // (2×4); dois dividem-na em 2×2, um em cima do outro.
        val coupleOrder = ids.withIndex().sortedWith(
            compareBy(
                { it.value !in choices.spots },
                { choices.spots[it.value]?.let { s -> s.page * 10000 + s.row * 100 + s.column } },
                { -it.index },
            ),
        ).map { it.value }
        if (coupleOrder.size == 1) {
            auto[coupleOrder[0]] = TileSize.TWO_BY_FOUR
            spots[coupleOrder[0]] = TileSpot(0, 0, 0)
        } else {
            auto[coupleOrder[0]] = TileSize.TWO_BY_TWO
            spots[coupleOrder[0]] = TileSpot(0, 0, 0)
            auto[coupleOrder[1]] = TileSize.TWO_BY_TWO
            // TileSpot takes (page, column, row), so this puts the second tile at row 2, below the
            // first.
            spots[coupleOrder[1]] = TileSpot(0, 0, 2)
        }
    } else {
        // Automatic sizes already stored are kept, so settling again doesn't resize them.
        ids.filter { it !in choices.sizes && it !in auto }.forEach { id ->
            auto[id] = if (freshCouple && id == partnerId) TileSize.TWO_BY_TWO else TileSize.ONE_BY_ONE
        }
    }
    // An explicit size always overrides an automatic one.
    val sizes = ids.associateWith { id -> choices.sizes[id] ?: auto[id] ?: TileSize.ONE_BY_ONE }
    val present = ids.toSet()
    val pins = choices.pins
    val placements = packHome(ids, sizes, pins, spots.filterKeys { it in present }, first)
    // Persiste a posição resolvida pelo pack como spot de cada tile.
    placements.forEach { placement ->
        spots[placement.id] = TileSpot(placement.page, placement.column, placement.row)
    }
    return HomeSettlement(placements, spots, auto)
}

/** Aplica o novo tamanho e posição de [id] (no pin, se houver; senão no spot) e
 *  refaz o settle com [id] à frente. */
fun resizedHome(
    ids: List<String>,
    choices: HomeLayoutChoices,
    partnerId: String?,
    id: String,
    size: TileSize,
    page: Int,
    column: Int,
    row: Int,
    now: Long,
): Pair<HomeLayoutChoices, HomeSettlement> {
    // A pinned tile takes the new pinnedAt, so it becomes the first pin to be placed. An unpinned
    // tile gets a spot instead.
    val next = choices.copy(
        sizes = choices.sizes + (id to size),
        pins = if (id in choices.pins) choices.pins + (id to TilePin(page, column, row, now))
               else choices.pins,
        spots = if (id !in choices.pins) choices.spots + (id to TileSpot(page, column, row))
                else choices.spots,
    )
    // Passing id as first places its spot before any other spot it might collide with.
    val settlement = settleHome(ids, next, partnerId, id)
    return next.copy(spots = settlement.spots, autoSizes = settlement.autoSizes) to settlement
}
