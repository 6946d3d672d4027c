/*
 * Collects game entries for one manager, dropping the manager's own game and entries of other
 * types as they are added, and precomputes each kept entry's two name lines.
 */
package com.garnobex.lavabubble.ads;

import java.util.ArrayList;

public class GameEntryList {
    private ArrayList<GameEntry> entries;
	final MoreGamesManager owner;

    public GameEntryList(MoreGamesManager owner) {
        this.owner = owner;
        this.entries = new ArrayList<GameEntry>();
    }

    public int entryCount() {
        return this.entries.size();
    }

    public GameEntry getEntry(int index) {
        return this.entries.get(index);
    }

    public void addEntry(GameEntry gameEntry) {
        // An ownType of "any" accepts every type; splitting here gives lines to entries parsed
        // from XML and read back from storage alike.
        if (!gameEntry.id.equals(this.owner.ownId) && (gameEntry.type.equals(this.owner.ownType) || this.owner.ownType.equals("any"))) {
            gameEntry.splitNameLines();
            this.entries.add(gameEntry);
        }
    }
}
