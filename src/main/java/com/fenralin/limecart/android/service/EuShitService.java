/*
 * Gets and sets a two-state agreed or not-agreed status.
 */
package com.fenralin.limecart.android.service;

public
interface EuShitService
{

    void setStatus(Status status);

    Status getStatus();

    public
    static
    enum Status
    {
        NOT_AGREED,
        AGREED
    }

}
