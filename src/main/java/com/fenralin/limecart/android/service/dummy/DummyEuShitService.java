/*
 * In-memory singleton holding the status in a plain field. It starts at NOT_AGREED when the class
 * loads and changes only through setStatus.
 */
package com.fenralin.limecart.android.service.dummy;

import com.fenralin.limecart.android.service.EuShitService;

public
class DummyEuShitService implements EuShitService
{

    public static final EuShitService INSTANCE = new DummyEuShitService();

    private Status status;

    private DummyEuShitService()
    {
        status = Status.NOT_AGREED;
    }

    @Override
    public void setStatus(Status status)
    {
        this.status = status;
    }

    @Override
    public Status getStatus()
    {
        return status;
    }
}
