/*
 * In-memory item store seeded with fourteen named items, plus a fixed suggestion list. Every
 * method that takes a ListDto ignores it, so all lists see the same items. get and getList hand
 * out the stored objects themselves, so a caller's edits to them show up at once.
 */
package com.fenralin.limecart.android.service.dummy;

import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.service.ItemDtoService;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public
class DummyItemDtoService implements ItemDtoService
{
    public static final ItemDtoService INSTANCE = new DummyItemDtoService();

    private final List<ItemDto> itemList;

    private DummyItemDtoService()
    {
        try {
            // Copying into a LinkedList is needed because Arrays.asList is fixed-size and create
            // must add to this list. Each seed gets a random uuid and a name; parse leaves
            // position, created and deleted null because those keys are absent.
            itemList = new LinkedList<>(
                Arrays.asList(
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "bread")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "milk")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "sugar")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "flour")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "water")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "beer")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "wine")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "whisky")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "gin")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "ice cream")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "some fancy box of interesting chocolate thingies")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "onion")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "potato")),
                    ItemDto.parse(new JSONObject().put("uuid", UUID.randomUUID().toString()).put("name", "tomato"))
                )
            );
        }
        catch (JSONException e) {
            // JSONException is checked, so it is wrapped here to let the static INSTANCE
            // initializer call this constructor without a throws clause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public ItemDto create(ListDto list, ItemDto item)
    {
        // Any uuid the caller set is replaced. The same object is stored and returned, so the
        // caller's reference now carries the new uuid.
        item.uuid = UUID.randomUUID().toString();
        itemList.add(item);
        return item;
    }

    @Override
    public ItemDto get(String uuid)
    {
        // Linear scan. A null or unknown uuid returns null, and items with a deleted timestamp are
        // still found here.
        for (ItemDto i: itemList) {
            if (i.uuid.equals(uuid)) {
                return i;
            }
        }
        return null;
    }

    @Override
    public ItemDto update(ItemDto dto)
    {
        return dto;
    }

    @Override
    public List<ItemDto> getList(ListDto list)
    {
        List<ItemDto> result = new LinkedList<>();
        for (ItemDto i: itemList) {
            // Only items without a deleted timestamp are kept, in insertion order. They go into a
            // new list that the caller may change freely.
            if (i.deleted == null) {
                result.add(i);
            }
        }
        return result;
    }

    @Override
    public List<String> getSuggestedList(ListDto list, String input)
    {
        List<String> suggested = Arrays.asList(
                "bread from history",
                "milk from history",
                "sugar from history",
                "flour from history",
                "water from history",
                "beer from history",
                "wine from history",
                "whisky from history",
                "gin from history",
                "ice cream from history",
                "some fancy box of interesting chocolate thingies from history",
                "onion from history",
                "potato from history",
                "tomato from history"
        );

        // Input must not be null. Empty input returns the fixed-size list itself, so callers must
        // not add to or remove from that result.
        if (input.isEmpty()) {
            return suggested;
        }

        // Naive substring-based history search with case insensitivity.
        List<String> filtered = new LinkedList<>();
        // For example, input "ICE" lowercases to "ice" and keeps only "ice cream from history".
        for (String s: suggested) {
            if (s.toLowerCase().contains(input.toLowerCase())) {
                filtered.add(s);
            }
        }

        return filtered;
    }
}
