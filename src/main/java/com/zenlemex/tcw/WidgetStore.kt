/*
 * Keeps widget state in one private SharedPreferences file: an AES-GCM encrypted session, a role
 * chosen per widget id under "role:<id>", and a JSON snapshot cached per role under
 * "snapshot:<roleId>". Public methods are synchronized on the object. Every write batches its
 * changes in one editor and commits it synchronously, so a role change and the removal of the
 * snapshot it orphans land together. Writers that take an expected session do nothing when the
 * stored one no longer matches. observe turns preference changes into fresh reads through
 * presentation.
 */
package com.zenlemex.tcw

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.json.JSONObject

internal object WidgetStore {
    private const val ROLE_PREFIX = "role:"
    private const val SNAPSHOT_PREFIX = "snapshot:"
    private const val SESSION = "session"
    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "zenlemex.widget.session"
    private const val CIPHER = "AES/GCM/NoPadding"
    private fun prefs(context: Context) =
        context.getSharedPreferences("role_widgets", Context.MODE_PRIVATE)

    /**
     * Reads the role of widget id and, only when a role is set, that role's snapshot. A widget
     * with no role yields a null roleId and a null snapshot, but it still carries the session
     * locale.
     */
    @Synchronized fun presentation(context: Context, id: Int) =
        role(context, id).let {
            WidgetPresentation(
                locale = session(context)?.locale,
                roleId = it,
                snapshot = it?.let { value -> snapshot(context, value) },
            )
        }

    /**
     * Emits the current presentation of [id] at once, then again whenever the session,
     * the role of [id] or any snapshot changes.
     */
    fun observe(context: Context, id: Int): Flow<WidgetPresentation> = callbackFlow {
        val preferences = prefs(context)
        // Filters keys so that role changes of other widgets do not wake this flow, while a change
        // to any snapshot does. A null key never matches.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == SESSION || key == ROLE_PREFIX + id || key?.startsWith(SNAPSHOT_PREFIX) == true)
                trySend(Unit)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Queues the first signal before any change happens, so a collector gets a presentation at
        // once.
        trySend(Unit)
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.conflate().map { presentation(context, id) }.flowOn(Dispatchers.IO)

    /**
     * Returns null only when no session is stored. The stored IV and ciphertext are decrypted with
     * the keystore key and parsed back into the four JSON fields that setSession writes.
     */
    @Synchronized fun session(context: Context): WidgetSession? {
        val value = prefs(context).getString(SESSION, null) ?: return null
        // Stored as "<iv>:<ciphertext>", both Base64 encoded
        val parts = value.split(':', limit = 2)
        val cipher = Cipher.getInstance(CIPHER)
        // The 128 is the GCM tag length in bits. Decryption uses the IV saved alongside the
        // ciphertext, because GCM needs the same IV that was used to encrypt.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)),
        )
        val plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP))
        return JSONObject(String(plain)).let {
            WidgetSession(
                it.getString("token"),
                it.getString("origin"),
                it.getString("locale"),
                it.getInt("userId"),
            )
        }
    }

    /**
     * Compares the new session with the decrypted current one and picks the cleanup. No stored
     * session, or a different account, clears all roles and snapshots. The same account with, say,
     * locale "en" changing to "de" clears only the snapshots and returns SCOPE_CHANGED. If only
     * the token differs, everything is kept and it returns TOKEN_CHANGED.
     */
    @Synchronized fun setSession(context: Context, updated: WidgetSession): WidgetSessionChange {
        val current = session(context)
        if (current == updated) return WidgetSessionChange.UNCHANGED
        val clearSelections = current == null || !current.sameAccount(updated)
        val sharedDataChanged = clearSelections || current.locale != updated.locale
        val data = JSONObject()
            .put("token", updated.token)
            .put("origin", updated.origin)
            .put("locale", updated.locale)
            .put("userId", updated.userId)
        val cipher = Cipher.getInstance(CIPHER)
        // No IV is passed, so the cipher creates a fresh one on init. It is read back from
        // cipher.iv and stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val payload = Base64.encodeToString(cipher.doFinal(data.toString().toByteArray()), Base64.NO_WRAP)
        val preferences = prefs(context)
        val edit = preferences.edit().putString(SESSION, "$iv:$payload")
        if (sharedDataChanged) clearSnapshots(preferences, edit)
        if (clearSelections) clearRoleSelections(preferences, edit)
        // The session and the cleared entries are written in one commit, so a failure leaves the
        // old state whole and then throws.
        if (!edit.commit()) throw IllegalStateException("Could not persist widget session")
        return if (sharedDataChanged) {
            WidgetSessionChange.SCOPE_CHANGED
        } else {
            WidgetSessionChange.TOKEN_CHANGED
        }
    }

    /**
     * Removes the session together with every role and snapshot key in one commit.
     */
    @Synchronized fun clearSession(context: Context) {
        val preferences = prefs(context)
        val edit = preferences.edit().remove(SESSION)
        clearRoleSelections(preferences, edit)
        clearSnapshots(preferences, edit)
        if (!edit.commit()) throw IllegalStateException("Could not clear widget session")
    }

    @Synchronized fun role(context: Context, id: Int): String? =
        prefs(context).getString(ROLE_PREFIX + id, null)

    /**
     * Refuses the change and returns false when there is no session or it belongs to another
     * account than expected.
     */
    @Synchronized fun selectRole(
        context: Context,
        id: Int,
        roleId: String,
        expected: WidgetSession,
    ): Boolean {
        val current = session(context) ?: return false
        if (!current.sameAccount(expected)) return false
        val preferences = prefs(context)
        val edit = preferences.edit().putString(ROLE_PREFIX + id, roleId)
        // The editor is not yet applied, so role() still returns the old role here. Example:
        // widgets 5 and 7 both use "a", and widget 5 switches to "b". role:7 still holds "a", so
        // snapshot:a is kept. Picking the role the widget already has keeps its snapshot too.
        removeUnusedSnapshot(preferences, edit, id, role(context, id)?.takeIf { it != roleId })
        if (!edit.commit()) throw IllegalStateException("Could not save widget role")
        return true
    }

    @Synchronized fun remove(context: Context, id: Int) {
        val preferences = prefs(context)
        val edit = preferences.edit().remove(ROLE_PREFIX + id)
        // As in selectRole, the old role is read before the removal is committed. Its snapshot is
        // dropped only if no other widget still uses it.
        removeUnusedSnapshot(preferences, edit, id, role(context, id))
        if (!edit.commit()) throw IllegalStateException("Could not remove widget role")
    }

    @Synchronized
    fun snapshot(context: Context, roleId: String): WidgetSnapshot? =
        prefs(context).getString(SNAPSHOT_PREFIX + roleId, null)?.let {
            val source = JSONObject(it)
            WidgetSnapshot(
                source.getJSONObject("payload"),
                source.getLong("syncedAt"),
            )
        }

    @Synchronized
    fun saveSnapshot(
        context: Context,
        expected: WidgetSession,
        roleId: String,
        payload: JSONObject,
    ): Boolean {
        val preferences = prefs(context)
        // The stored session must equal the expected one exactly, token included, so a sync
        // started with an older session cannot write.
        if (session(context) != expected) return false
        // A snapshot is stored only while at least one widget has roleId selected, so no snapshot
        // is saved for a role that nothing shows.
        if (preferences.all.none { (key, value) ->
                key.startsWith(ROLE_PREFIX) && value == roleId
            }) return false
        val value = JSONObject()
            .put("payload", payload)
            .put("syncedAt", System.currentTimeMillis())
            .toString()
        if (!preferences.edit().putString(SNAPSHOT_PREFIX + roleId, value).commit()) {
            throw IllegalStateException("Could not save widget snapshot")
        }
        return true
    }

    private fun removeUnusedSnapshot(
        prefs: SharedPreferences,
        edit: SharedPreferences.Editor,
        id: Int,
        roleId: String?,
    ) {
        if (roleId == null) return
        // Any other widget's key holding the same roleId keeps the snapshot. Widget id's own key
        // is skipped because its entry is being replaced or removed.
        val stillUsed = prefs.all.any { (key, value) ->
            key.startsWith(ROLE_PREFIX) && key != ROLE_PREFIX + id && value == roleId
        }
        if (!stillUsed) edit.remove(SNAPSHOT_PREFIX + roleId)
    }

    private fun clearRoleSelections(
        prefs: SharedPreferences,
        edit: SharedPreferences.Editor,
    ) {
        // Keys are read from the committed state and the removals are queued on the caller's
        // editor. Nothing is written until the caller commits.
        prefs.all.keys.filter { it.startsWith(ROLE_PREFIX) }.forEach(edit::remove)
    }

    private fun clearSnapshots(
        prefs: SharedPreferences,
        edit: SharedPreferences.Editor,
    ) {
        prefs.all.keys.filter { it.startsWith(SNAPSHOT_PREFIX) }.forEach(edit::remove)
    }

    /**
     * Loads the keystore and returns the existing AES key under KEY_ALIAS. Only on first use does
     * it generate one, limited to GCM with no padding for encrypt and decrypt, so every session
     * uses the same key.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        store.getKey(KEY_ALIAS, null)?.let { return it as SecretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }
}
