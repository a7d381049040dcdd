// Stand-in for the Paper API: a world, known here by its folder.
package org.bukkit;

import java.io.File;

public interface World {
    File getWorldFolder();
}
