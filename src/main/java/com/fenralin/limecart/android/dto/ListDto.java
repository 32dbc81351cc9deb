/*
 * Mutable list record; generateKey returns a fresh random UUID string for use as the key.
 */
package com.fenralin.limecart.android.dto;

import java.util.UUID;

import org.joda.time.DateTime;

public class ListDto
{

    public String key;

    public DateTime created;

    public DateTime deleted;

    public long latestPullId;

    public long latestPushId;

    public String name;

    public static
    String generateKey()
    {
        return UUID.randomUUID().toString();
    }

}
