// Stand-in for the Paper API: something that happens on the server and is sent to the listeners.
package org.bukkit.event;

public abstract class Event {
}
