/*
 * Lists three change kinds by name only, with no codes attached.
 */
package com.lanberix.streamline.core.model;

public enum KeepInformationType
{
    DELETE,
    ADD,
    CONNECT
}
