// Stand-in for the Paper API: what holds permissions: its operator status and the attachments that plug-ins give it.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible {
    boolean isOp();

    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    /** Throws IllegalArgumentException when the attachment is not one of this permissible's. */
    void removeAttachment(PermissionAttachment attachment);
}
