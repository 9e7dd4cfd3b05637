package com.cymelin.Hussain;

/**
 * Work the screens keep beside their cache binding; nothing is pending yet, so the field is null.
 */
class PendingLoad {
}
