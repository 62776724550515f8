/*
 * Declares no members and extends no other interface, so it only names a type.
 */
package com.lanberix.streamline.core.controller;

public interface ExtendedHashStateProvider {
}
