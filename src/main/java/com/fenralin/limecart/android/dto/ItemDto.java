/*
 * Plain item record with org.json conversion: parse reads each field from a JSONObject and json
 * writes it back. Timestamps travel as Joda ISO text, so parse(item.json()) restores the same
 * values.
 */
package com.fenralin.limecart.android.dto;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDto
{

    public String uuid;

    public Long position;

    public String name;

    public DateTime created;

    public DateTime deleted;

    public JSONObject json() throws JSONException
    {
        return json(this);
    }

    static
    public ItemDto parse(JSONObject json) throws JSONException
    {
        ItemDto dto = new ItemDto();
        // org.json's isNull is true for a missing key as well as JSON null, so an object holding
        // only uuid and name yields null position and timestamps.
        dto.uuid = json.isNull("uuid") ? null : json.getString("uuid");
        dto.position = json.isNull("position") ? null : json.getLong("position");
        dto.name = json.isNull("name") ? null : json.getString("name");
        dto.created = json.isNull("created") ? null : DateTime.parse(json.getString("created"));
        dto.deleted = json.isNull("deleted") ? null : DateTime.parse(json.getString("deleted"));
        return dto;
    }

    static
    public JSONObject json(ItemDto item) throws JSONException
    {
        // org.json drops a key put with a null value, so null fields are left out rather than
        // written as JSON null.
        return new JSONObject()
                        .put("uuid", item.uuid)
                        .put("position", item.position)
                        .put("name", item.name)
                        .put("created", null == item.created ? null : item.created.toString())
                        .put("deleted", null == item.deleted ? null : item.deleted.toString());
    }

}
