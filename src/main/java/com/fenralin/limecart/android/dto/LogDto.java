/*
 * Pairs a nullable numeric log id with an item's uuid.
 */
package com.fenralin.limecart.android.dto;

public class LogDto
{

    public Long id;

    public String itemUuid;

}
