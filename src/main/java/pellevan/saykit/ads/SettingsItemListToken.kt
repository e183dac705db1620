/*
 * Gson type token for List<SettingsItem>, which keeps the element type when a JSON array is
 * deserialized.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

class SettingsItemListToken: TypeToken<List<SettingsItem>>()
