/*
 * In-memory list store that creates four unnamed lists at construction and selects the first.
 * select swaps the current list and notifies every registered listener.
 */
package com.fenralin.limecart.android.service.dummy;

import com.fenralin.limecart.android.dto.ListDto;
import com.fenralin.limecart.android.service.ListDtoService;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public
class DummyListDtoService implements ListDtoService
{

    public static final ListDtoService INSTANCE = new DummyListDtoService();

    private final Set<Listener> listeners;

    private final List<ListDto> lists;

    private ListDto selected;


    private
    DummyListDtoService()
    {
        // Both collections are assigned before the create calls below, because create adds to
        // lists.
        listeners = new HashSet<>();
        lists = new LinkedList<>();
        for (int i = 0; i < 4; ++i) {
            create(new ListDto());
        }
        selected = lists.get(0);
    }

    @Override
    public ListDto create(ListDto listDto)
    {
        listDto.key = UUID.randomUUID().toString();
        if ((null == listDto.name) || listDto.name.isEmpty()) {
            // A null or empty name becomes the key's first eight characters; for example, key
            // "3f2a9c1e-..." gives name "3f2a9c1e".
            listDto.name = listDto.key.substring(0, 8);
        }
        lists.add(listDto);
        return listDto;
    }

    @Override
    public ListDto update(ListDto listDto)
    {
        return listDto;
    }

    @Override
    public ListDto get(String listKey)
    {
        // Unlike getList, this also finds deleted lists. An unknown or null key returns null.
        for (ListDto list: lists) {
            if (list.key.equals(listKey)) {
                return list;
            }
        }
        return null;
    }

    @Override
    public List<ListDto> getList()
    {
        List<ListDto> result = new LinkedList<>();
        for (ListDto list: lists) {
            if (list.deleted == null) {
                result.add(list);
            }
        }

        return result;
    }

    @Override
    public void select(ListDto list)
    {
        // The argument is not checked against the stored lists. Listeners must not add or remove
        // listeners from inside onListSelected, because the HashSet is being iterated.
        selected = list;

        for (Listener l: listeners) {
            l.onListSelected();
        }
    }

    @Override
    public ListDto getSelected()
    {
        return selected;
    }

    @Override
    public void addListener(Listener l)
    {
        // Set semantics: adding the same listener twice registers it once.
        listeners.add(l);
    }

    @Override
    public void removeListener(Listener l)
    {
        listeners.remove(l);
    }

}
