// Stand-in for the app's sync server: users, states, families and photos, all in memory.
package app.flora.stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/** A request that fails with an HTTP status and an error body. */
class ApiException(val status: Int, val code: String, message: String) : Exception(message)

@Serializable
data class AuthReply(val id: String, val name: String, val token: String)

@Serializable
data class MeReply(val id: String, val name: String)

@Serializable
data class StateReply(val revision: Long, val updatedAt: Long, val data: JsonObject)

@Serializable
data class PushReply(val revision: Long, val updatedAt: Long)

@Serializable
data class FamilyMember(val userId: String, val name: String, val email: String, val role: String)

@Serializable
data class FamilyInvite(val id: String, val email: String, val invitedByName: String, val createdAtMillis: Long)

@Serializable
data class FamilyInfo(
    val id: String,
    val name: String,
    val ownerUserId: String,
    val members: List<FamilyMember>,
    val invites: List<FamilyInvite>,
    val revision: Long,
    val updatedAt: Long,
    val state: JsonObject,
)

@Serializable
data class IncomingFamilyInvite(
    val id: String,
    val familyId: String,
    val familyName: String,
    val invitedByName: String,
    val createdAtMillis: Long,
)

@Serializable
data class FamilyReply(val family: FamilyInfo?, val incomingInvites: List<IncomingFamilyInvite>)

class User(val id: String, val email: String, val name: String, val salt: ByteArray, val hash: ByteArray) {
    var state: StateReply? = null
    val photos = HashMap<String, ByteArray>()
}

private class Family(val id: String, val name: String, var ownerUserId: String, var updatedAt: Long) {
    val memberIds = mutableListOf<String>()
    val invites = mutableListOf<FamilyInvite>()
    var revision = 0L
    var state = buildJsonObject {
        putJsonArray("plants") {}
        putJsonArray("plans") {}
        putJsonArray("journal") {}
    }
}

/** All server data. Every public method holds the one lock: this instance. */
class Store {
    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val families = LinkedHashMap<String, Family>()
    private val random = SecureRandom()

    @Synchronized
    fun register(email: String, password: String, name: String): AuthReply {
        val mail = email.trim()
        if ('@' !in mail) throw ApiException(400, "invalid_email", "Email must contain '@'")
        if (password.length < 8) throw ApiException(400, "weak_password", "Password needs at least 8 characters")
        if (users.values.any { it.email.equals(mail, ignoreCase = true) }) {
            throw ApiException(409, "email_taken", "Email is already registered")
        }
        val salt = ByteArray(16).also(random::nextBytes)
        val shownName = name.trim().ifEmpty { mail.substringBefore('@') }
        val user = User(UUID.randomUUID().toString(), mail, shownName, salt, hash(salt, password))
        users[user.id] = user
        return AuthReply(user.id, user.name, newToken(user))
    }

    @Synchronized
    fun login(email: String, password: String): AuthReply {
        val user = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
        if (user == null || !MessageDigest.isEqual(user.hash, hash(user.salt, password))) {
            throw ApiException(401, "invalid_credentials", "Wrong email or password")
        }
        return AuthReply(user.id, user.name, newToken(user))
    }

    @Synchronized
    fun userByToken(token: String?): User =
        token?.let(tokens::get)?.let(users::get)
            ?: throw ApiException(401, "unauthorized", "Missing or unknown token")

    @Synchronized
    fun state(user: User): StateReply =
        user.state ?: throw ApiException(404, "not_found", "Nothing pushed yet")

    @Synchronized
    fun pushState(user: User, baseRevision: Long, data: JsonObject, force: Boolean): PushReply {
        val current = user.state?.revision ?: 0L
        checkRevision(current, baseRevision, force)
        val next = StateReply(current + 1, System.currentTimeMillis(), data)
        user.state = next
        return PushReply(next.revision, next.updatedAt)
    }

    @Synchronized
    fun family(user: User): FamilyReply = familyReply(user)

    @Synchronized
    fun createFamily(user: User, name: String): FamilyReply {
        if (name.isBlank()) throw ApiException(400, "invalid_name", "Family name is blank")
        if (familyOf(user) != null) throw ApiException(409, "conflict", "Already in a family")
        val family = Family(UUID.randomUUID().toString(), name.trim(), user.id, System.currentTimeMillis())
        family.memberIds += user.id
        families[family.id] = family
        return familyReply(user)
    }

    @Synchronized
    fun invite(user: User, email: String): FamilyReply {
        val family = familyOf(user) ?: throw noFamily()
        val mail = email.trim()
        if ('@' !in mail) throw ApiException(400, "invalid_email", "Email must contain '@'")
        if (family.memberIds.any { users.getValue(it).email.equals(mail, ignoreCase = true) }) {
            throw ApiException(409, "conflict", "Already a member")
        }
        // A second invite to the same email keeps the first one.
        if (family.invites.none { it.email.equals(mail, ignoreCase = true) }) {
            family.invites += FamilyInvite(UUID.randomUUID().toString(), mail, user.name, System.currentTimeMillis())
        }
        return familyReply(user)
    }

    @Synchronized
    fun cancelInvite(user: User, inviteId: String) {
        val family = familyOf(user) ?: throw noFamily()
        if (!family.invites.removeIf { it.id == inviteId }) throw ApiException(404, "not_found", "No such invite")
    }

    @Synchronized
    fun acceptInvite(user: User, inviteId: String): FamilyReply {
        val family = families.values.firstOrNull { family -> family.invites.any { it.id == inviteId } }
            ?: throw ApiException(404, "not_found", "No such invite")
        val invite = family.invites.first { it.id == inviteId }
        if (!invite.email.equals(user.email, ignoreCase = true)) {
            throw ApiException(403, "forbidden", "The invite is for another email")
        }
        val current = familyOf(user)
        if (current != null && current !== family) throw ApiException(409, "conflict", "Already in another family")
        family.invites.remove(invite)
        if (current == null) family.memberIds += user.id
        return familyReply(user)
    }

    @Synchronized
    fun leaveFamily(user: User) {
        val family = familyOf(user) ?: throw noFamily()
        family.memberIds.remove(user.id)
        when {
            family.memberIds.isEmpty() -> families.remove(family.id)
            family.ownerUserId == user.id -> family.ownerUserId = family.memberIds.first()
        }
    }

    @Synchronized
    fun pushFamilyState(user: User, baseRevision: Long, data: JsonObject, force: Boolean): PushReply {
        val family = familyOf(user) ?: throw noFamily()
        checkRevision(family.revision, baseRevision, force)
        family.revision += 1
        family.updatedAt = System.currentTimeMillis()
        family.state = data
        return PushReply(family.revision, family.updatedAt)
    }

    @Synchronized
    fun putPhoto(user: User, fileName: String, bytes: ByteArray) {
        user.photos[fileName] = bytes
    }

    @Synchronized
    fun photo(user: User, fileName: String): ByteArray =
        user.photos[fileName] ?: throw ApiException(404, "not_found", "No such photo")

    private fun newToken(user: User): String {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        tokens[token] = user.id
        return token
    }

    private fun hash(salt: ByteArray, password: String): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        return digest.digest(password.toByteArray())
    }

    private fun checkRevision(current: Long, baseRevision: Long, force: Boolean) {
        if (!force && baseRevision != current) {
            throw ApiException(409, "conflict", "Base revision $baseRevision, current revision $current")
        }
    }

    private fun familyOf(user: User): Family? = families.values.firstOrNull { user.id in it.memberIds }

    private fun noFamily() = ApiException(404, "not_found", "Not in a family")

    private fun familyReply(user: User): FamilyReply {
        val incoming = families.values.flatMap { family ->
            family.invites
                .filter { it.email.equals(user.email, ignoreCase = true) }
                .map { IncomingFamilyInvite(it.id, family.id, family.name, it.invitedByName, it.createdAtMillis) }
        }
        return FamilyReply(familyOf(user)?.let(::familyInfo), incoming)
    }

    private fun familyInfo(family: Family): FamilyInfo {
        val members = family.memberIds.map { id ->
            val member = users.getValue(id)
            FamilyMember(id, member.name, member.email, if (id == family.ownerUserId) "owner" else "member")
        }
        return FamilyInfo(
            family.id, family.name, family.ownerUserId, members, family.invites.toList(),
            family.revision, family.updatedAt, family.state,
        )
    }
}
