/*
 * Holds the remote config and keeps it up to date. Gson maps the server's JSON into the plain
 * classes below. RemoteConfigStore keeps the current RemoteConfig in a volatile field and persists
 * it as one file per app version name. load adopts that file, update fetches from BackendClient,
 * writes the text to the file and swaps in the parsed result, and requestMigration seeds an empty
 * version from another version's file. Readers only ever see a whole RemoteConfig reference, so
 * each swap replaces all of the config at once.
 */
package pellevan.saykit.ads

import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import pellevan.saykit.SayKitRemoteConfigUpdatedCallback
import java.io.File
import java.io.IOException
import java.net.URLEncoder

/**
 * Each field starts at its initializer, and Gson sets only the keys that are present, so an absent
 * key keeps its default. Int flags here are read through IntBool.isTrue, where only 1 counts as
 * on.
 */
@Suppress("PropertyName")
class Runtime {
    val timestamp: Int = 0
    val vip_expire_at: Int = 0
    val disable_ad_overlap_check: Int = 0
    val debug: Boolean? = null
    val debug_mediation: Boolean = false
    val disable_no_fill_events: Boolean = false
    val disable_interstitial_lost: Boolean = false
    val max_disable_adapter_key: String = ""
    val disable_max_cache: Int = 0
    val disable_max_banner_cache: Int = 0
    val waterfall_check: Int = 0
    val gdpr_enabled: Int = 0
    val placements_enabled: Int = 0
    val rewarded_count_requests: Int = 0
    val segment: String = ""
    val min_version_code: Int = 0
    val milestones_enabled: Int = 0
    /**
     * Read through LevelMilestones.completedEveryLevels; an absent key gives an empty list.
     */
    val level_completed_every: List<Int> = emptyList()
    val level_attempt_every: List<Int> = emptyList()
    val live_updates_enabled: Int = 0
    val live_placement_type: String = ""
    val live_placement_id: String = ""
}

/**
 * Built only on the first read of RemoteConfig.ads_settings, from the raw ads_settings tree.
 */
@Suppress("PropertyName")
class AdsSettings {
    val maxsdk_key: String = ""
    val banner_id: String? = null
    val banner_ids: ArrayList<String>? = null
    val banner_leader_id: String? = null
    val banner_leader_ids: ArrayList<String>? = null
    val interstitial_id: String? = null
    val interstitial_ids: ArrayList<String>? = null
    val rewarded_id: String? = null
    val rewarded_ids: ArrayList<String>? = null
    val native_ids: List<String>? = null
    val amazon_aps_enabled: Boolean = false
    val amazon_aps_app_id: String? = null
    val amazon_aps_banner_leader_slot_id: String? = null
    val amazon_aps_banner_slot_id: String? = null
    val amazon_aps_inter_slot_id: String? = null
    val amazon_aps_rewarded_slot_id: String? = null
    val disabled_networks: String = ""
    val tiktok_id: String? = null
    val tiktok_appId: String? = null
    val banner_floor_type: Int = 0
    val banner_floor_coef: Float = 0f
    val banner_floors: List<Float>? = null
    val native_floors: List<Float>? = null
    val native_max_cost: Int = 0
    val native_refresh_timeout: Int = 0
    val native_refresh_min_timeout: Int = 0
    val banner_refresh_timeout: Int = 0
}

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor, and Gson keeps the
 * defaults for keys that are absent. The same holds for the small classes below.
 */
class SettingsItem(val key: String = "", val value: String = "")

class GameMessage(val key: String = "", val text: Map<String, String> = emptyMap())

class GdprConfig(val published: Boolean = false, val gdprTimestamp: Int = 0)

class AdsPlace(val name: String = "", val group: String = "", val status: String = "")

@Suppress("PropertyName")
class AdsGroup(val name: String = "", val show_popup: Int = 0, val interval: Int = 0)

class CatalogueEntry(val name: String = "", val url: String = "")

@Suppress("PropertyName")
class RemoteConfig {
    val runtime: Runtime = Runtime()
    val game_messages: List<GameMessage> = emptyList()
    val gdpr: GdprConfig = GdprConfig()
    val ads_places: List<AdsPlace> = emptyList()
    val ads_groups: List<AdsGroup> = emptyList()
    val catalogue: List<CatalogueEntry> = emptyList()

    /**
     * Kept as a raw tree so that its mapping into AdsSettings waits until ads_settings is first
     * read.
     */
    @SerializedName("ads_settings")
    private val adsSettingsJson: JsonElement? = null

    @SerializedName("game_settings")
    private val gameSettingsJsonTree: JsonElement? = null

    /**
     * Transient keeps this cache out of Gson parsing and output; null means not yet built.
     */
    @Transient
    private var adsSettings: AdsSettings? = null

    /**
     * On the first read this parses the raw tree with AdsSettingsToken. When the tree is absent it
     * uses a default AdsSettings instead. Either result is cached, so later reads return the same
     * instance.
     */
    val ads_settings: AdsSettings
        get() = adsSettings ?: (adsSettingsJson?.let { newGson().fromJson(it, AdsSettingsToken()) } ?: AdsSettings())
            .also { adsSettings = it }

    /** The game's settings list as JSON text. */
    val gameSettingsJson: String
        get() {
            // An absent game_settings tree becomes an empty list, so the text is "[]". The list is
            // parsed again on every read and is not cached.
            val items = gameSettingsJsonTree?.let { newGson().fromJson(it, SettingsItemListToken()) } ?: emptyList()
            return newGson().toJson(items, SettingsItemListToken().type)
        }
}

interface RemoteConfigManager {
    val config: RemoteConfig
    suspend fun requestMigration(sourceVersion: String?)
}

/** Holds the remote config: the stored file of this app version, replaced by each fetch. */
object RemoteConfigStore : RemoteConfigManager {
    /**
     * Volatile, so a config swapped in on one thread is seen by readers on others. Only load and
     * update in this object assign it.
     */
    @Volatile
    override var config: RemoteConfig = RemoteConfig()
        private set
    var lastUpdateRequestTime = 0
    var updatedCallback: SayKitRemoteConfigUpdatedCallback? = null

    val gdprEnabled: Boolean get() = IntBool.isTrue(config.runtime.gdpr_enabled)
    val placementsEnabled: Boolean get() = IntBool.isTrue(config.runtime.placements_enabled)

    /**
     * For example, version name "2.3" maps to saykit_config_2.3.json in dir.
     */
    fun configFile(dir: File, versionName: String) = File(dir, "saykit_config_$versionName.json")

    /**
     * Resolved again on every access from the path provider and the current app version name.
     */
    private val file: File
        get() = configFile(ServiceLocator.pathProvider.value.dir, ServiceLocator.appInfo.value.version.name)

    private val logger get() = ServiceLocator.logger.value

    /** Adopts the stored config of this app version, if there is one. */
    fun load() {
        val stored = file
        // With no stored file, the current config is left as it is.
        if (!stored.exists()) return
        try {
            config = newGson().fromJson(stored.readText(), RemoteConfig::class.java)
        } catch (e: JsonParseException) {
            logger.warning("[RemoteConfig][load] ${e.message}")
        }
    }

    /** Fetches the config, writes it to the file and swaps it in; false when the fetch or the parse failed. */
    suspend fun update(): Boolean {
        // Returns false without fetching until BackendClient.config has been set; initIfNeeded
        // sets it before calling update.
        val backend = BackendClient.config ?: return false
        val version = ServiceLocator.appInfo.value.version.name
        val started = ServiceLocator.currentDuration.value.value
        return try {
            val text = BackendClient.get(
                "/config?app=" + URLEncoder.encode(backend.appKey, "UTF-8") + "&version=" + URLEncoder.encode(version, "UTF-8")
            )
            (ServiceLocator.storage.value as LocalStorageImpl).ping =
                (ServiceLocator.currentDuration.value.value - started).inWholeMilliseconds.toInt()
            // Parsing comes before writing, so a malformed reply never overwrites the stored file.
            // If writing throws an IOException, the config is not swapped and the result is false.
            val parsed = newGson().fromJson(text, RemoteConfig::class.java)
            file.writeText(text)
            config = parsed
            logger.log("[RemoteConfig][update] timestamp=${parsed.runtime.timestamp}")
            // The callback fires only after a fetch that succeeded.
            updatedCallback?.onRemoteConfigUpdated()
            true
        } catch (e: IOException) {
            logger.warning("[RemoteConfig][update] ${e.message}")
            false
        } catch (e: JsonParseException) {
            logger.warning("[RemoteConfig][update] ${e.message}")
            false
        }
    }

    /** Adopts the stored config of another app version, only while this version has none. */
    override suspend fun requestMigration(sourceVersion: String?) {
        // An existing file for this version is never replaced; a null source also returns at once.
        if (sourceVersion == null || file.exists()) return
        val source = configFile(ServiceLocator.pathProvider.value.dir, sourceVersion)
        if (!source.exists()) return
        // copyTo does not overwrite by default; the check above makes sure the target is absent.
        source.copyTo(file)
        load()
        // Fires after load even when load only logged a parse error.
        updatedCallback?.onRemoteConfigUpdated()
    }
}

typealias RemoteConfigHolder = RemoteConfigStore

/** Config flags stored as Int: 1 is on. */
object IntBool {
    /**
     * Only exactly 1 is true; 2 or -1 read as false.
     */
    fun isTrue(value: Int): Boolean = value == 1
}

fun Boolean?.isTrue(): Boolean = IsTrueMapper().apply(this)

fun Boolean.toBoolean(): Boolean = BooleanIdentity().asBoolean(this)
