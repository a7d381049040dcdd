// Stand-in server: a command sender that prints what it is shown, with its operator status and permissions.
// The console is one; each player is one too.
package com.ixletro.standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class StandInSender implements CommandSender {
    final StandInServer server;
    private final String name;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    boolean op;

    StandInSender(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(Component message) { server.print("[" + name + "] " + StandInServer.plain(message)); }

    @Override
    public void sendActionBar(Component message) { server.print("[" + name + " action bar] " + StandInServer.plain(message)); }

    @Override
    public boolean isOp() { return op; }

    /** What an attachment set, the last one first; else the default that plugin.yml gives; else true for an op only. */
    @Override
    public boolean hasPermission(String node) {
        for (PermissionAttachment attachment : attachments.reversed()) {
            Boolean value = attachment.getPermissions().get(node);
            if (value != null) return value;
        }
        return switch (server.permissionDefault(node)) {
            case "true" -> true;
            case "false" -> false;
            default -> op;
        };
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(this);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) throw new IllegalArgumentException("not attached to " + name);
    }
}
