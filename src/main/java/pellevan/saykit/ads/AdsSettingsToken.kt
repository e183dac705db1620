/*
 * Gson type token that keeps the full AdsSettings type for deserialization.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

class AdsSettingsToken: TypeToken<AdsSettings>()
