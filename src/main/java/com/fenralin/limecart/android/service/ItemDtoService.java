/*
 * Contract for looking up, listing, suggesting, creating and updating items, where listing,
 * suggestions and creation take a ListDto.
 */
package com.fenralin.limecart.android.service;

import com.fenralin.limecart.android.dto.ItemDto;
import com.fenralin.limecart.android.dto.ListDto;

import java.util.List;

public
interface ItemDtoService
{

    ItemDto get(String uuid);

    List<ItemDto> getList(ListDto list);

    List<String> getSuggestedList(ListDto list, String input);

    ItemDto create(ListDto list, ItemDto item);

    ItemDto update(ItemDto item);
}
