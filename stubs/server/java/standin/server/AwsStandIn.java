// Stand-in for Amazon Cognito Identity (plain sign-in: GetId, GetCredentialsForIdentity; signatures not
// checked) and Amazon DynamoDB (UpdateItem, DeleteItem, Query on tables keyed userId + Id),
// reached through StandInServer by the X-Amz-Target header.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AwsStandIn {

    private static final String HASH = "userId", RANGE = "Id";
    private static final Map<String, JsonObject> items = new LinkedHashMap<>();

    /** Copies of the stored DynamoDB items (attribute → {"S"|"N": value}) of every table. */
    public static synchronized List<JsonObject> items() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject item : items.values()) copy.add(item.deepCopy());
        return copy;
    }

    public static synchronized void clear() {
        items.clear();
    }

    static synchronized String call(String target, JsonObject in) {
        JsonObject out = new JsonObject();
        switch (target.substring(target.indexOf('.') + 1)) {
            case "GetId":
                out.addProperty("IdentityId", "us-east-1:" + UUID.randomUUID());
                return out.toString();
            case "GetCredentialsForIdentity": {
                JsonObject credentials = new JsonObject();
                credentials.addProperty("AccessKeyId", "STANDIN" + UUID.randomUUID().toString().substring(0, 8));
                credentials.addProperty("SecretKey", UUID.randomUUID().toString());
                credentials.addProperty("SessionToken", UUID.randomUUID().toString());
                credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                out.add("IdentityId", in.get("IdentityId"));
                out.add("Credentials", credentials);
                return out.toString();
            }
            case "UpdateItem": {
                // Attributes is always the whole item here, where DynamoDB returns none unless
                // ReturnValues asks, and any update carrying a Value, ADD or DELETE included, is
                // applied as a put.
                JsonObject item = items.computeIfAbsent(key(in, in.getAsJsonObject("Key")), k -> in.getAsJsonObject("Key").deepCopy());
                for (Map.Entry<String, JsonElement> update : in.getAsJsonObject("AttributeUpdates").entrySet()) {
                    JsonObject u = update.getValue().getAsJsonObject();
                    if (u.has("Value")) item.add(update.getKey(), u.get("Value"));
                    else item.remove(update.getKey());
                }
                out.add("Attributes", item);
                return out.toString();
            }
            case "DeleteItem":
                items.remove(key(in, in.getAsJsonObject("Key")));
                return out.toString();
            case "Query": {
                // Only the userId condition counts: a condition on Id is ignored, and items come
                // in insertion order, not sorted by Id.
                String hash = in.getAsJsonObject("KeyConditions").getAsJsonObject(HASH).getAsJsonArray("AttributeValueList").get(0).toString();
                JsonArray found = new JsonArray();
                for (Map.Entry<String, JsonObject> item : items.entrySet()) {
                    if (item.getKey().startsWith(in.get("TableName").getAsString() + "|" + hash + "|")) found.add(item.getValue());
                }
                out.add("Items", found);
                out.addProperty("Count", found.size());
                out.addProperty("ScannedCount", found.size());
                return out.toString();
            }
            default:
                throw new IllegalArgumentException("unknown AWS target " + target);
        }
    }

    private static String key(JsonObject in, JsonObject item) {
        return in.get("TableName").getAsString() + "|" + item.get(HASH) + "|" + item.get(RANGE);
    }
}
