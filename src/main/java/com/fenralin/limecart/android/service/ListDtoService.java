/*
 * Contract for list lookup and storage plus a current selection. Listeners get a no-argument
 * onListSelected call and must read the new choice through getSelected.
 */
package com.fenralin.limecart.android.service;

import com.fenralin.limecart.android.dto.ListDto;

import java.util.List;

public
interface ListDtoService
{

    ListDto get(String listKey);

    List<ListDto> getList();

    ListDto create(ListDto list);

    ListDto update(ListDto list);

    void select(ListDto list);

    ListDto getSelected();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    public
    static
    interface Listener
    {
        void onListSelected();
    }
}
