/*
 * Captures the List<DeviceSettings> type so Gson can deserialize a JSON array into it.
 */
package app.dorbevo.handlers;

import com.google.gson.reflect.TypeToken;

public final class StoreListType extends TypeToken<java.util.List<DeviceSettings>> {
}
