/*
 * Merges a local and a server copy by record id without dropping records. For plants, plans and
 * wishlist in AppData, the local record wins on a shared id and remote only adds new ids. Journals
 * are unioned, keep the first copy of each id, and are sorted by creation time. Other AppData
 * fields keep their local values.
 */
package app.flora.sync

import app.flora.data.AppData
import app.flora.data.FamilyState

fun mergeAppData(local: AppData, remote: AppData): AppData {
    val plants = local.plants + remote.plants.filter { r -> local.plants.none { it.id == r.id } }
    val plans = local.plans + remote.plans.filter { r -> local.plans.none { it.id == r.id } }
    val journal = (local.journal + remote.journal)
        .distinctBy { it.id }
        .sortedBy { it.createdAtMillis }
    val wishlist = local.wishlist + remote.wishlist.filter { r -> local.wishlist.none { it.id == r.id } }
    val locations = (local.locations + remote.locations).distinct()
    return local.copy(
        plants = plants,
        plans = plans,
        journal = journal,
        wishlist = wishlist,
        locations = locations,
    )
}

fun mergeFamilyState(local: FamilyState, remote: FamilyState): FamilyState {
    val plants = local.plants + remote.plants.filter { r -> local.plants.none { it.id == r.id } }
    // Family plans are the exception: the remote version of a shared id wins, and local-only plans
    // are appended.
    val plans = remote.plans + local.plans.filter { l -> remote.plans.none { it.id == l.id } }
    val journal = (local.journal + remote.journal)
        .distinctBy { it.id }
        .sortedBy { it.createdAtMillis }
    return FamilyState(plants = plants, plans = plans, journal = journal)
}
