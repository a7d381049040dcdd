// Stand-in for the Paper API: permissions that a plug-in sets on a permissible until the attachment is removed.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionAttachment {
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Permissible permissible) { this.permissible = permissible; }

    public Map<String, Boolean> getPermissions() { return permissions; }

    public void setPermission(String name, boolean value) { permissions.put(name, value); }

    public boolean remove() {
        try {
            permissible.removeAttachment(this);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
